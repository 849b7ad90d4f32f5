/*
 * Registers in-server game tests for the mod's foundation: tag defaults, creative tab contents
 * under a toggled dart, the loot-table redirect, the /fwip command tree's permissions and tab
 * completion, the behaviour of the dart subcommands, the arena and gallery builders, the debug
 * overlay data and en_us text coverage. register() hands each check to FwipGameTests.test as a
 * lambda that receives the test's GameTestHelper. Command tests wrap a Capture in a
 * CommandSourceStack, run text through the server's own dispatcher, then read the returned int and
 * the captured translation keys. The broad checks collect failures into a list and assert once, so
 * one run names every problem. Tests whose effects unfold over ticks finish with succeedWhen
 * rather than succeed.
 */
package com.milelor.fwip.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;
import com.milelor.fwip.command.DartTestCommands;
import com.milelor.fwip.command.DebugOverlaySync;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageItems;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.loot.FwipLoot;
import com.milelor.fwip.network.payload.DebugOverlayPayload;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipTabs;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The foundation: data-driven tags, creative tab contents, the injected chest tables,
 * the /fwip commands and their tab completion.
 */
final class FoundationTests {

    /**
     * No instances are made; everything here is static and reached through register().
     */
    private FoundationTests() {}

    /** Collects what a CommandSourceStack prints, so assertions can read the lang keys back. */
    static final class Capture implements CommandSource {
        /**
         * Every message sent to this source, in arrival order. The permission test builds two
         * stacks on one Capture, so output from several sources and several commands piles up in
         * the same list.
         */
        final List<Component> messages = new ArrayList<>();

        @Override public void sendSystemMessage(Component message) { messages.add(message); }
        /**
         * Both acceptance flags are true, so command feedback of either kind reaches
         * sendSystemMessage and can be checked, instead of being dropped by the stack.
         */
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        /**
         * False keeps the stack from echoing success feedback to the server's other operators.
         */
        @Override public boolean shouldInformAdmins() { return false; }

        /** Whether any captured message is a translatable with the given key. */
        boolean has(String key) {
            // Looks only at each message's top-level contents, so a translatable nested as an
            // argument or sibling of another component is not found. An empty capture returns
            // false.
            for (Component c : messages) {
                if (c.getContents() instanceof TranslatableContents t && t.getKey().equals(key)) {
                    return true;
                }
            }
            return false;
        }

        /** The captured translatable keys (plain text otherwise), for failure messages. */
        String keys() {
            // Joins in arrival order with ", ". For example, a translatable followed by a literal
            // gives "fwip.command.pull.instant, some text". Non-translatable messages contribute
            // their rendered string.
            return messages.stream()
                    .map(c -> c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString())
                    .collect(Collectors.joining(", "));
        }
    }

    /** A command source with the given permissions that captures output. */
    private static CommandSourceStack source(GameTestHelper h, Capture cap, Vec3 rel, PermissionSet perms) {
        // Every source built here lives in the test's own level and on its server.
        ServerLevel level = h.getLevel();
        // absoluteVec turns the structure-relative position into world coordinates. The rotation
        // is zero, and the server is passed so the stack can run and report commands.
        return new CommandSourceStack(cap, h.absoluteVec(rel), Vec2.ZERO, level, perms,
                Component.literal("fwip-gametest"), level.getServer());
    }

    /**
     * An operator source at a fixed spot inside the test structure. The permission test builds its
     * unprivileged source at the same spot, so the two stacks differ only in their permission set.
     */
    private static CommandSourceStack op(GameTestHelper h, Capture cap) {
        return source(h, cap, new Vec3(8.5, 1, 2.5), LevelBasedPermissionSet.GAMEMASTER);
    }

    private static CommandDispatcher<CommandSourceStack> dispatcher(GameTestHelper h) {
        // Uses the server's live dispatcher, so the tests exercise the same command tree that
        // players get.
        return h.getLevel().getServer().getCommands().getDispatcher();
    }

    /**
     * Returns the command's int result. A CommandSyntaxException, for parse or permission
     * failures, is rethrown unchecked with the command text and fails the test. A test that
     * expects such a failure must call the dispatcher itself.
     */
    private static int run(GameTestHelper h, CommandSourceStack src, String command) {
        try {
            return dispatcher(h).execute(command, src);
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException("/" + command + " failed: " + e.getMessage(), e);
        }
    }

    private static Set<String> suggestions(GameTestHelper h, CommandSourceStack src, String input) {
        CommandDispatcher<CommandSourceStack> d = dispatcher(h);
        // Parses the input, then asks for completions at its end. join blocks until the future
        // completes. Callers end the input with a space, so the completions are for the next,
        // still empty argument. Only the suggestion texts are kept, as an unordered set.
        Suggestions s = d.getCompletionSuggestions(d.parse(input, src)).join();
        return s.getList().stream().map(Suggestion::getText).collect(Collectors.toSet());
    }

    /**
     * Each FwipGameTests.test call registers one named test. Its lambda receives the
     * GameTestHelper and must end by calling succeed or succeedWhen, or by throwing through a
     * failed assertion.
     */
    static void register() {
        // --- data-driven tags -----------------------------------------------------------------

        FwipGameTests.test("core/tags_defaults", helper -> {
            // Failures pile up here and are asserted once at the end, so a single run lists every
            // missing tag entry instead of stopping at the first.
            List<String> bad = new ArrayList<>();

            // fwip:dart_boss covers the vanilla bosses and every #c:bosses member.
            for (EntityType<?> t : List.of(EntityTypes.ENDER_DRAGON, EntityTypes.WITHER,
                    EntityTypes.ELDER_GUARDIAN, EntityTypes.WARDEN)) {
                // builtInRegistryHolder().is reads the tag bindings loaded from data, so this
                // checks the shipped tag files, not a list in code.
                if (!t.builtInRegistryHolder().is(FwipTags.DART_BOSS)) {
                    bad.add("fwip:dart_boss lacks " + t.getDescriptionId());
                }
            }
            TagKey<EntityType<?>> bosses =
                    TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("c", "bosses"));
            // getTagOrEmpty yields nothing when no c:bosses tag is loaded, and the loop then
            // checks nothing. Any member it does hold must also be in fwip:dart_boss.
            for (Holder<EntityType<?>> t : BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(bosses)) {
                if (!t.is(FwipTags.DART_BOSS)) {
                    bad.add("fwip:dart_boss lacks #c:bosses member " + t.getRegisteredName());
                }
            }

            // fwip:pulls_darts — the villager and illager defaults, plus the warden.
            for (EntityType<?> t : List.of(EntityTypes.VILLAGER, EntityTypes.PILLAGER,
                    EntityTypes.VINDICATOR, EntityTypes.EVOKER, EntityTypes.ILLUSIONER,
                    EntityTypes.WARDEN)) {
                if (!t.builtInRegistryHolder().is(FwipTags.PULLS_DARTS)) {
                    bad.add("fwip:pulls_darts lacks " + t.getDescriptionId());
                }
            }

            // fwip:dart_control_immune ships empty.
            if (BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(FwipTags.DART_CONTROL_IMMUNE).iterator().hasNext()) {
                // The emptiness check probes only the first element, so any member at all fails
                // it.
                bad.add("fwip:dart_control_immune is not empty by default");
            }

            // fwip:amber_capturable — a zombie is in, a boss is not.
            if (!EntityTypes.ZOMBIE.builtInRegistryHolder().is(FwipTags.AMBER_CAPTURABLE)) {
                // One member and one non-member are sampled: the zombie must be in the tag and the
                // wither must not.
                bad.add("fwip:amber_capturable lacks zombie");
            }
            if (EntityTypes.WITHER.builtInRegistryHolder().is(FwipTags.AMBER_CAPTURABLE)) {
                bad.add("fwip:amber_capturable has a boss");
            }

            // fwip:dart_never_target holds armor stands.
            if (!EntityTypes.ARMOR_STAND.builtInRegistryHolder().is(FwipTags.DART_NEVER_TARGET)) {
                bad.add("fwip:dart_never_target lacks armor stands");
            }

            // The world blocklists all hold bedrock.
            for (TagKey<Block> tag : List.of(FwipTags.DART_PHASE_BLOCKED, FwipTags.PLANET_EXCLUDED,
                    FwipTags.SEAM_EXCLUDED, FwipTags.MOONWALK_EXCLUDED)) {
                // Checked on the block's default state, which answers tag membership for the
                // block.
                if (!Blocks.BEDROCK.defaultBlockState().is(tag)) {
                    bad.add(tag.location() + " lacks bedrock");
                }
            }
            // ...and obsidian and reinforced deepslate block dart phasing.
            for (Block b : List.of(Blocks.OBSIDIAN, Blocks.REINFORCED_DEEPSLATE)) {
                if (!b.defaultBlockState().is(FwipTags.DART_PHASE_BLOCKED)) {
                    bad.add("fwip:dart_phase_blocked lacks " + b.getDescriptionId());
                }
            }

            // c:tools/ranged_weapon — every blowgun tier.
            for (BlowgunTier tier : BlowgunTier.values()) {
                // Iterates the tier enum, so a newly added tier must also be added to
                // c:tools/ranged_weapon or this fails.
                if (!new ItemStack(FwipItems.blowgun(tier)).is(FwipTags.RANGED_WEAPONS)) {
                    bad.add("c:tools/ranged_weapon lacks the " + tier.path() + " blowgun");
                }
            }
            // fwip:darts — every registered dart.
            for (DartType t : DartBehaviors.registeredTypes()) {
                // Iterates every registered dart type, so adding a dart without tagging it fails
                // here.
                if (!new ItemStack(FwipItems.dart(t)).is(FwipTags.DARTS)) {
                    bad.add("fwip:darts lacks " + t.path());
                }
            }

            // fwip:arena_mobs ships with content (the /fwip dart arena pen).
            if (!BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(DartTestCommands.ARENA_MOBS).iterator().hasNext()) {
                // Unlike the control-immune tag, this one must have at least one member, because
                // the arena test spawns from it.
                bad.add("fwip:arena_mobs is empty");
            }

            // A single assertion that throws with the whole list when anything is missing.
            helper.assertTrue(bad.isEmpty(), "tag defaults (SPEC F1.4): " + bad);
            helper.succeed();
        });

        // --- creative tab ---------------------------------------------------------------------

        FwipGameTests.test("core/creative_tab_contents", helper -> {
            ServerLevel level = helper.getLevel();
            // buildContents has to run after each toggle. Without it, contains would test the list
            // built under the previous setting.
            CreativeModeTab tab = FwipTabs.MAIN.get();
            // true allows operator-only entries. The feature flags and registries come from the
            // test level.
            CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(
                    level.enabledFeatures(), true, level.registryAccess());

            DartBehavior stage = DartBehaviors.get(DartTypes.STAGE_FRIGHT);
            // The toggle's value before the test. The finally block puts it back.
            boolean was = stage.enabled.on();
            List<String> bad = new ArrayList<>();
            try {
                // Runs the whole check twice, first with stage fright on and then off. The golden
                // tomato must appear in the first pass only.
                for (boolean on : new boolean[]{true, false}) {
                    stage.enabled.setTyped(on);
                    tab.buildContents(params);

                    // Every blowgun tier.
                    for (BlowgunTier t : BlowgunTier.values()) {
                        if (!tab.contains(new ItemStack(FwipItems.blowgun(t)))) {
                            bad.add(t.path() + " blowgun");
                        }
                    }
                    // Pouch, barbing kit, whistle.
                    for (Item tool : List.of(FwipItems.DART_POUCH.get(), FwipItems.BARBING_KIT.get(),
                            FwipItems.DART_WHISTLE.get())) {
                        if (!tab.contains(new ItemStack(tool))) {
                            bad.add(BuiltInRegistries.ITEM.getKey(tool).getPath());
                        }
                    }
                    // Darts: every enabled one, plain and barbed; a disabled one in none.
                    for (DartType t : DartBehaviors.registeredTypes()) {
                        // The expectation comes from DartBehaviors.isEnabled for each type, so it
                        // follows every dart's current toggle, not just stage fright's. In the off
                        // pass, stage fright's own dart must be absent.
                        boolean enabled = DartBehaviors.isEnabled(t);
                        if (tab.contains(new ItemStack(FwipItems.dart(t))) != enabled) {
                            bad.add(t.path() + (enabled ? " missing" : " shown while disabled"));
                        }
                        // Barbed stacks come from DartItem.barb on a plain dart stack. They are
                        // required only for enabled darts; a disabled dart's barbed form is not
                        // checked.
                        if (enabled && !tab.contains(DartItem.barb(new ItemStack(FwipItems.dart(t))))) {
                            bad.add("barbed " + t.path());
                        }
                    }
                    // An absurd dart's own items follow its toggle too.
                    if (tab.contains(new ItemStack(StageItems.GOLDEN_TOMATO.get())) != on) {
                        // Ties a dart's companion item to that dart's toggle: present in the on
                        // pass, absent in the off pass.
                        bad.add("golden tomato with stage fright " + (on ? "on" : "off"));
                    }
                }
            } finally {
                // Restores the original toggle and rebuilds the tab even when an assertion throws,
                // so later tests see the tab as configured.
                stage.enabled.setTyped(was);
                tab.buildContents(params);
            }
            helper.assertTrue(bad.isEmpty(), "creative tab (F3.1): " + bad);
            helper.succeed();
        });

        // --- injected chest loot is data ------------------------------------------------------

        FwipGameTests.test("core/loot_inject_tables_are_data", helper -> {
            // The server's reloadable registries, which hold the loot tables loaded from data.
            ReloadableServerRegistries.Holder loot = helper.getLevel().getServer().reloadableRegistries();
            List<String> bad = new ArrayList<>();

            // A vanilla structure chest redirects to the mirrored fwip/inject table, which the
            // datapack actually provides (a missing table resolves to LootTable.EMPTY).
            for (String vanilla : List.of("chests/jungle_temple", "chests/pillager_outpost")) {
                ResourceKey<LootTable> key =
                        ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(vanilla));
                // For example, minecraft:chests/jungle_temple must map to
                // fwip:inject/chests/jungle_temple. The vanilla namespace is dropped from the
                // path.
                ResourceKey<LootTable> inject = FwipLoot.injectTableFor(key);
                if (!inject.identifier().equals(Identifier.fromNamespaceAndPath("fwip", "inject/" + vanilla))) {
                    bad.add(vanilla + " -> " + inject.identifier());
                }
                // Identity comparison against the shared empty table, which is what a lookup of an
                // unknown key returns.
                if (loot.getLootTable(inject) == LootTable.EMPTY) {
                    bad.add("missing " + inject.identifier());
                }
            }
            // Modded chests mirror too.
            ResourceKey<LootTable> modded =
                    FwipLoot.injectTableFor(ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("othermod", "chests/tower")));
            // Only the path is compared. A non-vanilla key keeps its namespace as a path segment:
            // othermod:chests/tower becomes inject/othermod/chests/tower. No table has to exist
            // for this key.
            if (!modded.identifier().getPath().equals("inject/othermod/chests/tower")) {
                bad.add("modded table maps to " + modded.identifier());
            }

            helper.assertTrue(bad.isEmpty(), "loot inject tables: " + bad);
            helper.succeed();
        });

        // --- /fwip command tree + tab completion ----------------------------------------------

        FwipGameTests.test("core/commands_permission_level_2", helper -> {
            Capture cap = new Capture();
            CommandSourceStack op = op(helper, cap);
            // Same spot and same capture as the operator source, but with
            // LevelBasedPermissionSet.ALL instead of GAMEMASTER. Any difference in canUse
            // therefore comes from the permission requirement alone.
            CommandSourceStack anyone = source(helper, cap, new Vec3(8.5, 1, 2.5), LevelBasedPermissionSet.ALL);

            // /fwip itself opens to everyone — config is the player's own screen;
            // every other subcommand, and each one under config, needs permission level 2.
            CommandNode<CommandSourceStack> root = dispatcher(helper).getRoot().getChild("fwip");
            // getChild returns null when /fwip is not registered. assertTrue throws in that case,
            // so root is non-null from here on.
            helper.assertTrue(root != null && root.canUse(anyone), "/fwip is missing or not open to everyone (config opens the player's own screen)");
            Set<String> children = root.getChildren().stream().map(CommandNode::getName).collect(Collectors.toSet());
            // These children must exist. Extra children are allowed, but they still go through the
            // permission check below.
            for (String need : List.of("config", "dart", "blowgun", "pouch", "debug", "compat", "ledger")) {
                helper.assertTrue(children.contains(need), "/fwip " + need + " is missing (has " + children + ")");
            }
            List<String> bad = new ArrayList<>();
            // Every child, listed or not, must refuse the unprivileged source and accept the
            // operator.
            for (CommandNode<CommandSourceStack> child : root.getChildren()) {
                if (child.getName().equals("config")) {
                    // Everyone reaches the config screen; each subcommand inside still demands
                    // operator rights.
                    if (!child.canUse(anyone)) bad.add("/fwip config (open screen) needs no permission");
                    // Each config subcommand, such as get or reset, must refuse the unprivileged
                    // source and accept the operator, even though the node above it is open.
                    for (CommandNode<CommandSourceStack> sub : child.getChildren()) {
                        if (sub.canUse(anyone) || !sub.canUse(op)) {
                            bad.add("/fwip config " + sub.getName() + " must need permission 2");
                        }
                    }
                    // Skips the general rule, which would otherwise flag the deliberately open
                    // config node.
                    continue;
                }
                if (child.canUse(anyone) || !child.canUse(op)) {
                    bad.add("/fwip " + child.getName() + " must need permission 2");
                }
            }
            // Every dart subcommand is present.
            Set<String> dart = root.getChild("dart").getChildren().stream().map(CommandNode::getName).collect(Collectors.toSet());
            // dart was asserted present above, so this getChild lookup is non-null. Each required
            // subcommand that is missing adds its own entry.
            for (String need : List.of("give", "fire", "hit", "block", "stuck", "drops", "pull",
                    "barbed", "effect", "link", "trigger", "boss", "arena", "gallery", "recipes")) {
                if (!dart.contains(need)) bad.add("/fwip dart " + need + " is missing");
            }
            helper.assertTrue(bad.isEmpty(), "F1.5 permissions / 8.x commands: " + bad);
            helper.succeed();
        });

        FwipGameTests.test("core/commands_tab_complete_every_id", helper -> {
            Capture cap = new Capture();
            CommandSourceStack op = op(helper, cap);
            List<String> bad = new ArrayList<>();
            // Sorted, so the first missing id found for a command is the alphabetically first, and
            // failure text is stable between runs.
            Set<String> darts = DartBehaviors.registeredTypes().stream().map(DartType::path).collect(Collectors.toCollection(TreeSet::new));

            // Every subcommand that takes a dart type completes to every registered id.
            for (String cmd : List.of("fwip dart hit ", "fwip dart fire ", "fwip dart block ",
                    "fwip dart effect ", "fwip dart arena ", "fwip dart drops simulate ",
                    "fwip dart give @a ", "fwip dart stuck add @s ", "fwip dart pull test minecraft:villager ")) {
                // Each command text stops just before its dart-type argument: after give's target,
                // after stuck add's target, and after pull test's mob id.
                Set<String> got = suggestions(helper, op, cmd);
                // Stops at the first missing id for each command, which keeps the failure list to
                // at most one entry per command.
                for (String d : darts) if (!got.contains(d)) { bad.add("'" + cmd + "' does not suggest " + d); break; }
            }
            // The other argument completions.
            if (!suggestions(helper, op, "fwip dart give @a ").contains("all")) bad.add("give does not suggest all");
            Set<String> triggers = suggestions(helper, op, "fwip dart trigger @s ");
            // Only these named triggers are required; extra suggestions are allowed.
            for (String t : List.of("ember", "spore", "rewind", "swap", "debt", "matryoshka", "pinata")) {
                if (!triggers.contains(t)) bad.add("trigger does not suggest " + t);
            }
            // plain_dart fills the type slot, so the completions here are body-part names. These
            // are compared by their serialized names.
            Set<String> parts = suggestions(helper, op, "fwip dart stuck add @s plain_dart ");
            for (BodyPart p : BodyPart.values()) {
                if (!parts.contains(p.getSerializedName())) bad.add("stuck add does not suggest part " + p.getSerializedName());
            }
            // Every tier's path must be offered after give's target.
            Set<String> tiers = suggestions(helper, op, "fwip blowgun give @a ");
            for (BlowgunTier t : BlowgunTier.values()) {
                if (!tiers.contains(t.path())) bad.add("blowgun give does not suggest " + t.path());
            }
            // The full dotted key must be offered. Short keys are accepted by the command but are
            // tested separately.
            if (!suggestions(helper, op, "fwip config get ").contains("general.absurdDarts")) {
                bad.add("config get does not suggest its keys");
            }
            if (!suggestions(helper, op, "fwip config reset ").contains("all")) bad.add("config reset does not suggest all");
            // pull test's mob suggestions are live registry ids.
            Set<String> mobs = suggestions(helper, op, "fwip dart pull test ");
            // Accepts either the namespaced or the bare id, whichever form the suggestion provider
            // produces.
            if (!mobs.contains("minecraft:villager") && !mobs.contains("villager")) bad.add("pull test does not suggest mob types");

            helper.assertTrue(bad.isEmpty(), "tab completion (F1.5): " + bad);
            helper.succeed();
        });

        // --- the pull verbs -------------------------------------------------------------------

        FwipGameTests.test("core/command_pull_all_instant", helper -> {
            // A fixed seed is set before the command, as in the other tests that check results at
            // once.
            DartTestKit.seed(3);
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, false);
            // Two plain darts, on the body and the left arm, placed directly instead of fired.
            StuckDarts.add(v, DartTypes.PLAIN, false, StuckDarts.pointOnPart(v, BodyPart.BODY),
                    new float[]{180, 0}, BodyPart.BODY, null);
            StuckDarts.add(v, DartTypes.PLAIN, false, StuckDarts.pointOnPart(v, BodyPart.LEFT_ARM),
                    new float[]{180, 0}, BodyPart.LEFT_ARM, null);

            Capture cap = new Capture();
            // 1 is the command's success result. On refusal, the captured keys go into the failure
            // message.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart pull " + v.getStringUUID() + " all instant") == 1,
                    "pull all instant refused: " + cap.keys());
            // Instant pulls finish inside the command, so the count is checked at once with no
            // waiting.
            DartTestKit.assertStuck(helper, v, 0);
            helper.assertTrue(cap.has("fwip.command.pull.instant"), "no instant message: " + cap.keys());
            helper.succeed();
        });

        FwipGameTests.test("core/command_pull_newest_only", helper -> {
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 8, 8, false);
            for (BodyPart p : List.of(BodyPart.BODY, BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM)) {
                StuckDarts.add(z, DartTypes.PLAIN, false, StuckDarts.pointOnPart(z, p),
                        new float[]{180, 0}, p, null);
            }
            // The newest dart's serial (the predicate accepts any dart), read before the pull so
            // the dart can be looked up afterwards.
            int newest = StuckDarts.newest(z, d -> true).serial();

            Capture cap = new Capture();
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart pull " + z.getStringUUID() + " newest") == 1,
                    "pull newest refused: " + cap.keys());
            // Only the newest is pulled, and the pull is still in flight now.
            helper.assertTrue(PullManager.isBusy(z), "a zombie made to pull is not pulling");
            // succeedWhen reruns the block each tick until it passes without throwing, or the test
            // times out. It passes only once the pull has ended with 2 of the 3 darts left and the
            // newest serial gone.
            helper.succeedWhen(() -> {
                helper.assertTrue(!PullManager.isBusy(z), "still pulling");
                DartTestKit.assertStuck(helper, z, 2);
                helper.assertTrue(StuckDarts.bySerial(z, newest) == null,
                        "the newest dart was not the one pulled");
            });
        });

        FwipGameTests.test("core/command_pull_all_animated", helper -> {
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 8, 8, false);
            for (BodyPart p : List.of(BodyPart.BODY, BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM)) {
                StuckDarts.add(z, DartTypes.PLAIN, false, StuckDarts.pointOnPart(z, p),
                        new float[]{180, 0}, p, null);
            }
            Capture cap = new Capture();
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart pull " + z.getStringUUID() + " all") == 1,
                    "pull all refused: " + cap.keys());
            // Without instant the pull is animated. It passes once the pull has ended and all
            // three darts are out.
            helper.succeedWhen(() -> {
                helper.assertTrue(!PullManager.isBusy(z), "still pulling");
                DartTestKit.assertStuck(helper, z, 0);
            });
        });

        FwipGameTests.test("core/command_barbed_fail_instant", helper -> {
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, false);
            // Added barbed (third argument true), the only difference from the plain darts in the
            // pull tests.
            StuckDart d = StuckDarts.add(v, DartTypes.PLAIN, true, StuckDarts.pointOnPart(v, BodyPart.BODY),
                    new float[]{180, 0}, BodyPart.BODY, null);
            // Health before the tug, compared afterwards to prove the failed pull still dealt
            // damage.
            float before = v.getHealth();

            Capture cap = new Capture();
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart barbed fail " + v.getStringUUID() + " instant") == 1,
                    "barbed fail refused: " + cap.keys());
            // The dart stays in with its pull refused, and the tug still hurts.
            StuckDart now = StuckDarts.bySerial(v, d.serial());
            helper.assertTrue(now != null && now.pullRefused(), "the barbed dart came out or was not refused");
            helper.assertTrue(v.getHealth() < before, "the failed tug did no damage");
            helper.succeed();
        });

        FwipGameTests.test("core/command_barbed_fail_animated", helper -> {
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 8, 8, false);
            StuckDart d = StuckDarts.add(z, DartTypes.PLAIN, true, StuckDarts.pointOnPart(z, BodyPart.BODY),
                    new float[]{180, 0}, BodyPart.BODY, null);
            Capture cap = new Capture();
            // Without instant the tug runs over ticks, so right after the command the mob must be
            // busy.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart barbed fail " + z.getStringUUID()) == 1,
                    "barbed fail refused: " + cap.keys());
            helper.assertTrue(PullManager.isBusy(z), "no tug started");
            // Passes once the tug has ended with the dart still in and marked refused. Earlier
            // ticks fail the refused or busy checks and are retried.
            helper.succeedWhen(() -> {
                StuckDart now = StuckDarts.bySerial(z, d.serial());
                helper.assertTrue(now != null, "the barbed dart came out");
                helper.assertTrue(now.pullRefused(), "the tug has not failed yet");
                helper.assertTrue(!PullManager.isBusy(z), "still tugging");
            });
        });

        // --- pull test ------------------------------------------------------------------------

        FwipGameTests.test("core/command_pull_test_instant", helper -> {
            DartTestKit.seed(4);
            Capture cap = new Capture();
            // Villager, plain dart, false for the barbed argument, and instant, so every step must
            // have reported by the time the command returns.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart pull test minecraft:villager plain_dart false instant") == 1,
                    "pull test refused: " + cap.keys());
            // Spawned, torn out, dropped or snapped — all reported at once.
            for (String k : List.of("fwip.command.pull_test.spawned", "fwip.command.pull_test.smart",
                    "fwip.command.pull_test.torn_out", "fwip.command.pull_test.done")) {
                // Each of these four keys must be among the captured messages.
                helper.assertTrue(cap.has(k), "pull test did not report " + k + ": " + cap.keys());
            }
            // The drop or snap step may go either way; one of its two keys must appear.
            helper.assertTrue(cap.has("fwip.command.pull_test.intact") || cap.has("fwip.command.pull_test.snapped"),
                    "no drop/snap step: " + cap.keys());
            // A mob of the type was spawned, and nothing is left stuck in it.
            List<Villager> spawned = helper.getLevel().getEntitiesOfClass(Villager.class,
                    new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).expandTowards(16, 8, 16));
            // The search box is the single block at the structure origin stretched 16 east, 8 up
            // and 16 south. Only villagers on that side of the origin are found.
            helper.assertTrue(!spawned.isEmpty(), "no villager spawned in front of the source");
            // Every villager found must be free of darts, so any villager in the box still
            // carrying darts fails the test.
            for (Villager v : spawned) DartTestKit.assertStuck(helper, v, 0);
            helper.succeed();
        });

        FwipGameTests.test("core/command_pull_test_live", helper -> {
            DartTestKit.seed(5);
            Capture cap = new Capture();
            // Pillager with no barbed or instant argument, so the pull plays out live over ticks.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart pull test minecraft:pillager plain_dart") == 1,
                    "pull test refused: " + cap.keys());
            // The pull runs live; wait until every step has reported.
            helper.succeedWhen(() -> {
                // All four keys must have been captured. Earlier ticks fail on a missing key and
                // are retried.
                for (String k : List.of("fwip.command.pull_test.react", "fwip.command.pull_test.reach",
                        "fwip.command.pull_test.torn_out", "fwip.command.pull_test.done")) {
                    helper.assertTrue(cap.has(k), "pull test has not reported " + k + " yet: " + cap.keys());
                }
            });
        });

        FwipGameTests.test("core/command_pull_test_barbed", helper -> {
            Capture cap = new Capture();
            // true is the barbed argument. The expected steps are the tug, the failed barbed pull
            // and the end report.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart pull test minecraft:vindicator plain_dart true") == 1,
                    "pull test refused: " + cap.keys());
            helper.succeedWhen(() -> {
                for (String k : List.of("fwip.command.pull_test.tug", "fwip.command.pull_test.barbed_failed",
                        "fwip.command.pull_test.done")) {
                    helper.assertTrue(cap.has(k), "barbed pull test has not reported " + k + " yet: " + cap.keys());
                }
            });
        });

        // --- drops simulate -------------------------------------------------------------------

        FwipGameTests.test("core/command_drops_simulate", helper -> {
            DartTestKit.seed(6);
            Capture cap = new Capture();
            // 1000 simulated deaths by default; plain darts drop at about 60%, barbed at about 25%.
            int plain = run(helper, op(helper, cap), "fwip dart drops simulate plain_dart");
            int barbed = run(helper, op(helper, cap), "fwip dart drops simulate plain_dart true");
            // The extra 50 sets the number of simulated deaths, so the drop count can be at most
            // 50.
            int custom = run(helper, op(helper, cap), "fwip dart drops simulate plain_dart false 50");
            helper.assertTrue(plain > 520 && plain < 680, "60% over 1000 simulated deaths gave " + plain);
            helper.assertTrue(barbed > 180 && barbed < 320, "25% over 1000 simulated deaths gave " + barbed);
            helper.assertTrue(custom <= 50, "50 simulated deaths gave " + custom);
            helper.succeed();
        });

        // --- dart recipes check / effect list|clear -------------------------------------------

        FwipGameTests.test("core/command_recipes_check", helper -> {
            Capture cap = new Capture();
            // Any result other than 1 fails, listing the captured keys.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart recipes check") == 1,
                    "recipes check failed: " + cap.keys());
            helper.succeed();
        });

        FwipGameTests.test("core/command_effect_list_clear", helper -> {
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 8, 8, false);
            Capture cap = new Capture();

            // Apply the frost dart's effect, then /fwip dart effect list finds it.
            run(helper, op(helper, cap), "fwip dart effect frost_dart " + z.getStringUUID() + " 100 2");
            // The apply command's result is not checked. The list result is what proves it, and it
            // must be at least 1 here.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart effect list " + z.getStringUUID()) >= 1,
                    "effect list found no Fwip effect: " + cap.keys());
            // Besides the count, list must print at least one effect line.
            helper.assertTrue(cap.has("fwip.command.effect.line"), "effect list printed no effect line");

            // clear removes every Fwip effect; list then finds none.
            run(helper, op(helper, cap), "fwip dart effect clear " + z.getStringUUID());
            // After clear, the same list must return 0.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart effect list " + z.getStringUUID()) == 0,
                    "effect clear left a Fwip effect");
            helper.succeed();
        });

        // --- shooting a live mob with an instant dart sends it to its trigger -----------------

        FwipGameTests.test("core/command_hit_instant_triggers", helper -> {
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 8, 8, false);
            Capture cap = new Capture();
            // Ember dart, not barbed, instant. The trigger message is awaited with succeedWhen
            // because it may come on a later tick than the hit.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart hit ember_dart " + z.getStringUUID() + " false instant") == 1,
                    "hit refused: " + cap.keys());
            // The ember dart triggers right away on the hit.
            helper.succeedWhen(() -> helper.assertTrue(cap.has("fwip.command.instant.triggered"),
                    "the ember did not trigger at once: " + cap.keys()));
        });

        // --- dart boss check ------------------------------------------------------------------

        FwipGameTests.test("core/command_boss_check", helper -> {
            Warden w = DartTestKit.mob(helper, EntityTypes.WARDEN, 8, 8, false);
            Capture cap = new Capture();
            // The Warden is one of the types the tags test requires in fwip:dart_boss. A result
            // other than 1 means it was not recognized as a boss.
            helper.assertTrue(run(helper, op(helper, cap), "fwip dart boss check " + w.getStringUUID()) == 1,
                    "the Warden is not a dart boss");
            // Both the blocked line and the boss line must be printed.
            helper.assertTrue(cap.has("fwip.command.boss.line.blocked") && cap.has("fwip.command.boss.line.boss"),
                    "boss check lines: " + cap.keys());
            helper.succeed();
        });

        // --- config short keys ----------------------------------------------------------------

        FwipGameTests.test("core/command_config_short_key", helper -> {
            Capture cap = new Capture();
            CommandSourceStack op = op(helper, cap);
            // The short key absurdDarts must resolve to the full general.absurdDarts.
            helper.assertTrue(run(helper, op, "fwip config get absurdDarts") == 1, "the spec's short key absurdDarts is not accepted");
            helper.assertTrue(run(helper, op, "fwip config get general.absurdDarts") == 1, "the full key is not accepted");
            boolean threw = false;
            try {
                // Calls the dispatcher directly so the CommandSyntaxException can be caught here.
                // run would turn it into an IllegalStateException instead.
                dispatcher(helper).execute("fwip config get duration", op);
            } catch (CommandSyntaxException e) {
                threw = true;
            }
            // duration must be refused as ambiguous.
            helper.assertTrue(threw, "an ambiguous short key was accepted");
            helper.succeed();
        });

        // --- /fwip dart arena -----------------------------------------------------------------

        FwipGameTests.test("core/command_arena_builds_pen", helper -> {
            // The pen's center, converted from structure-relative to world coordinates for the
            // builder.
            BlockPos center = helper.absolutePos(new BlockPos(8, 1, 8));
            List<net.minecraft.world.entity.LivingEntity> mobs =
                    DartTestCommands.buildArena(helper.getLevel(), center, Direction.SOUTH);
            // One of each fwip:arena_mobs type, capped at 15.
            int expected = 0;
            // Counts tag members by iterating. A missing or empty tag gives 0.
            for (Holder<EntityType<?>> ignored : BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(DartTestCommands.ARENA_MOBS)) {
                expected++;
            }
            // For example, 20 tagged types must give 15 mobs, and 7 types must give 7.
            helper.assertTrue(mobs.size() == Math.min(15, expected), "arena spawned " + mobs.size() + " of " + expected + " mobs");
            // The pen: an oak fence square of radius 6, stone bricks inside the south fence,
            // a smooth-stone floor, water and a copper block.
            int r = 6;
            // Positions are structure-relative around (8,1,8) with radius 6, so the south-east
            // fence corner is at (14,1,14).
            helper.assertBlockPresent(Blocks.OAK_FENCE, new BlockPos(8 + r, 1, 8 + r));
            // The north end faces the builder — a gate in the fence there.
            helper.assertTrue(helper.getBlockState(new BlockPos(8, 1, 8 - r)).getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock, "no gate toward the builder");
            // (8,2,13) is one block inside the south fence line at z = 14, one level above the
            // fence row.
            helper.assertBlockPresent(Blocks.STONE_BRICKS, new BlockPos(8, 2, 8 + r - 1));
            helper.assertBlockPresent(Blocks.SMOOTH_STONE, new BlockPos(8, 0, 8));
            // (5,0,5) is at floor level, so the water is set into the floor.
            helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 0, 5));
            // The unweathered copper variant must stand at (12,1,4).
            helper.assertTrue(helper.getBlockState(new BlockPos(12, 1, 4))
                    .is(Blocks.COPPER_BLOCK.weathering().pick(net.minecraft.world.level.block.WeatheringCopper.WeatherState.UNAFFECTED)), "no copper block");
            // The spawned mobs are discarded so they do not outlive the test.
            for (net.minecraft.world.entity.LivingEntity m : mobs) m.discard();
            helper.succeed();
        });

        // --- /fwip dart gallery ---------------------------------------------------------------

        FwipGameTests.test("core/command_gallery_builds_rows", helper -> {
            // Three types, each expected to give one mob and two frames.
            List<DartType> types = List.of(DartTypes.PLAIN, DartTypes.SLEEPY, DartTypes.FROST);
            DartTestCommands.Gallery g = DartTestCommands.buildGallery(helper.getLevel(),
                    helper.absolutePos(new BlockPos(2, 1, 12)), Direction.NORTH, types);
            helper.assertTrue(g.mobs().size() == 3, "gallery mobs: " + g.mobs().size());
            // Two frames per type, plain and barbed: 3 types give 6 frames, 3 of them barbed.
            helper.assertTrue(g.frames().size() == 6, "gallery frames: " + g.frames().size());
            // Each mob carries its type stuck in it, plain and barbed, and is tagged fwip_gallery.
            for (net.minecraft.world.entity.LivingEntity m : g.mobs()) {
                List<StuckDart> stuck = StuckDarts.list(m);
                // Exactly two stuck darts per mob, and exactly one of them barbed.
                helper.assertTrue(stuck.size() == 2 && stuck.stream().filter(StuckDart::barbed).count() == 1,
                        "a gallery mob does not carry its dart plain + barbed");
                helper.assertTrue(m.entityTags().contains("fwip_gallery"), "gallery mob not tagged");
            }
            // Every frame holds a dart; three of them barbed.
            int barbedFrames = 0;
            for (net.minecraft.world.entity.decoration.ItemFrame f : g.frames()) {
                helper.assertTrue(f.getItem().getItem() instanceof DartItem, "a frame holds no dart");
                // isBarbed counts the barbed frames, which must total one per type.
                if (DartItem.isBarbed(f.getItem())) barbedFrames++;
            }
            helper.assertTrue(barbedFrames == 3, "barbed frames: " + barbedFrames);
            helper.succeed();
        });

        // --- the debug overlay payload --------------------------------------------------------

        FwipGameTests.test("core/debug_overlay_sends_effects_and_states", helper -> {
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 8, 8, false);
            // Applies the frost effect directly through the behavior, with no dart involved.
            DartBehaviors.get(DartTypes.FROST).applyEffect(z, null, 100, 1);
            // Collected around the zombie's own position, so the zombie must show up in the
            // result.
            List<DebugOverlayPayload.Entry> entries = DebugOverlaySync.collect(
                    helper.getLevel(), z.position(), 4);
            // null when the zombie is missing. The next assertion then throws before e is
            // dereferenced.
            DebugOverlayPayload.Entry e = entries.stream()
                    .filter(x -> x.entityId() == z.getId()).findFirst().orElse(null);
            helper.assertTrue(e != null, "the zombie with a dart effect is not in the overlay data");
            // unwrapKey is empty for a holder with no registry key; orElse(false) makes such an
            // effect not count as a Fwip effect.
            helper.assertTrue(e.effects().stream().anyMatch(x ->
                            x.effect().unwrapKey().map(k -> k.identifier().getNamespace().equals("fwip")).orElse(false)),
                    "no Fwip effect in the overlay data: " + e);
            helper.succeed();
        });

        // --- every Fwip-authored text has an en_us entry --------------------------------------

        FwipGameTests.test("core/every_text_has_en_us", helper -> {
            com.google.gson.JsonObject lang;
            // Read from the classpath. A missing file makes getResourceAsStream return null; the
            // reader then fails, and the failure is rethrown unchecked.
            try (java.io.InputStream in = FoundationTests.class.getResourceAsStream("/assets/fwip/lang/en_us.json")) {
                lang = com.google.gson.JsonParser.parseReader(
                        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            // A sorted set: duplicate keys collapse, and the failure lists them alphabetically.
            Set<String> missing = new TreeSet<>();
            // Registry entries: item/block/entity_type/mob_effect descriptionIds, enchantment
            // descriptions, damage-type deaths.
            for (Map.Entry<ResourceKey<Item>, Item> e : BuiltInRegistries.ITEM.entrySet()) {
                // Only entries in the fwip namespace are checked; vanilla and other namespaces are
                // skipped. The same filter applies to each registry below.
                if (e.getKey().identifier().getNamespace().equals("fwip") && !lang.has(e.getValue().getDescriptionId())) {
                    missing.add(e.getValue().getDescriptionId());
                }
            }
            for (Map.Entry<ResourceKey<net.minecraft.world.level.block.Block>, net.minecraft.world.level.block.Block> e : BuiltInRegistries.BLOCK.entrySet()) {
                if (e.getKey().identifier().getNamespace().equals("fwip") && !lang.has(e.getValue().getDescriptionId())) {
                    missing.add(e.getValue().getDescriptionId());
                }
            }
            for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> e : BuiltInRegistries.ENTITY_TYPE.entrySet()) {
                if (e.getKey().identifier().getNamespace().equals("fwip") && !lang.has(e.getValue().getDescriptionId())) {
                    missing.add(e.getValue().getDescriptionId());
                }
            }
            for (Map.Entry<ResourceKey<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffect> e : BuiltInRegistries.MOB_EFFECT.entrySet()) {
                if (e.getKey().identifier().getNamespace().equals("fwip") && !lang.has(e.getValue().getDescriptionId())) {
                    missing.add(e.getValue().getDescriptionId());
                }
            }
            RegistryAccess access = helper.getLevel().registryAccess();
            // Enchantments and damage types are data-driven, so they come from the level's
            // registry access rather than BuiltInRegistries.
            access.lookupOrThrow(Registries.ENCHANTMENT).listElements().forEach(ench -> {
                if (!ench.key().identifier().getNamespace().equals("fwip")) return;
                net.minecraft.network.chat.ComponentContents contents = ench.value().description().getContents();
                // Only translatable descriptions are checked. A literal description needs no lang
                // entry.
                if (contents instanceof TranslatableContents t && !lang.has(t.getKey())) missing.add(t.getKey());
            });
            access.lookupOrThrow(Registries.DAMAGE_TYPE).listElements().forEach(dt -> {
                if (dt.key().identifier().getNamespace().equals("fwip")
                        && !lang.has("death.attack." + dt.value().msgId())) {
                    missing.add("death.attack." + dt.value().msgId());
                }
            });
            // Advancement titles and descriptions.
            for (AdvancementHolder adv : helper.getLevel().getServer().getAdvancements().getAllAdvancements()) {
                // Only fwip advancements are checked. Those without a display have no title or
                // description and add nothing.
                if (!adv.id().getNamespace().equals("fwip")) continue;
                adv.value().display().ifPresent(d -> {
                    for (Component c : List.of(d.title(), d.description())) {
                        net.minecraft.network.chat.ComponentContents contents = c.getContents();
                        if (contents instanceof TranslatableContents t && !lang.has(t.getKey())) missing.add(t.getKey());
                    }
                });
            }
            // Every DartType: its description and each of its condition texts.
            for (DartType t : DartBehaviors.registeredTypes()) {
                // Five keys per type. For plain_dart, for example, these include
                // item.fwip.plain_dart.desc and fwip.dart.plain_dart.on_mob.
                for (String k : List.of(
                        "item.fwip." + t.path() + ".desc",
                        "fwip.dart." + t.path() + ".on_mob",
                        "fwip.dart." + t.path() + ".on_block",
                        "fwip.dart." + t.path() + ".pull",
                        "fwip.dart." + t.path() + ".players")) {
                    if (!lang.has(k)) missing.add(k);
                }
            }
            // Every declared config value's lang key.
            for (ConfigSpec spec : List.of(FwipConfig.SERVER, FwipConfig.CLIENT, FwipConfig.STARTUP)) {
                // Covers the server, client and startup specs. Each declared value supplies its
                // own lang key.
                for (ConfigValue<?> v : spec.values().values()) {
                    if (!lang.has(v.langKey())) missing.add(v.langKey());
                }
            }

            // The failure message leads with the count, followed by the sorted missing keys.
            helper.assertTrue(missing.isEmpty(),
                    missing.size() + " texts without an en_us entry (SPEC F1.7): " + missing);
            helper.succeed();
        });
    }
}
