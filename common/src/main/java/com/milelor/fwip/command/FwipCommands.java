/*
 * Builds and registers the /fwip Brigadier command tree, which lets operators inspect and drive
 * darts, stuck darts, effects, blowguns, pouches, server config and compat state on a running
 * server. init wires three server hooks: register attaches the tree when commands are built,
 * tickTriggers drains the queue of delayed "instant" triggers each server tick, and server stop
 * empties that queue. Executors read word arguments as plain strings and validate them by hand
 * against the dart, face, tier and body-part lookups, throwing the translatable exceptions
 * declared here. Shared static state is the contributed-subcommand factory lists, the lazily
 * cached trigger-dart list and the pending-trigger queue; factories only appear in the tree if
 * they are added before register runs.
 */
package com.milelor.fwip.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.config.ConfigText;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.FwipEntityData;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.network.payload.OpenConfigScreenPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.recipe.DartShapedRecipe;
import com.milelor.fwip.recipe.DartShapelessRecipe;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipEnchantments;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The {@code /fwip} command tree. Every subtree except the bare
 * {@code config} command requires gamemaster permission.
 */
public final class FwipCommands {
    /**
     * Never instantiated; everything here is static and reached through init, the public helpers
     * and the server hooks.
     */
    private FwipCommands() {}

    /** Registers the command tree and the ticker for queued instant triggers. */
    public static void init() {
        // The helper classes whose executors and nodes register refers to (the overlay toggle,
        // arena, gallery and pull test) are initialized together with the tree hooks.
        DebugOverlaySync.init();
        DartTestCommands.init();
        // register is invoked by the hook with the dispatcher and build context, so the
        // contributed factory lists are read at that moment, not here.
        FwipServerHooks.onCommands(FwipCommands::register);
        // Each server tick runs tickTriggers, which fires only queued entries whose game time has
        // arrived.
        FwipServerHooks.onServerTick(FwipCommands::tickTriggers);
        // The queue is static and outlives a server, so it is emptied on stop; otherwise entries
        // holding entities and command sources of the stopped server would be processed by the
        // next one.
        FwipServerHooks.onServerStopped(s -> PENDING_TRIGGERS.clear());
    }

    /** Word arguments are validated by hand and reported with these. */
    private static final DynamicCommandExceptionType UNKNOWN_DART = new DynamicCommandExceptionType(
            n -> Component.translatable("fwip.command.unknown_dart", n));

    /**
     * Thrown by the block executor when Direction.byName finds no direction for the lowercased
     * face word.
     */
    private static final DynamicCommandExceptionType UNKNOWN_FACE = new DynamicCommandExceptionType(
            n -> Component.translatable("fwip.command.unknown_face", n));

    /**
     * Thrown by blowgunGive when BlowgunTier.byName returns null for the typed tier.
     */
    private static final DynamicCommandExceptionType UNKNOWN_TIER = new DynamicCommandExceptionType(
            n -> Component.translatable("fwip.command.unknown_tier", n));

    /**
     * Thrown by stuckAdd when BodyPart.CODEC.byName finds no part for the typed name.
     */
    private static final DynamicCommandExceptionType UNKNOWN_PART = new DynamicCommandExceptionType(
            n -> Component.translatable("fwip.command.unknown_part", n));

    /** Default batch size for {@code drops simulate}. */
    public static final int DEFAULT_SIMULATED_DEATHS = 1000;

    /**
     * Suggests each registered type's path; suggestions are only hints, since every executor
     * revalidates the typed word through dart().
     */
    public static final SuggestionProvider<CommandSourceStack> DARTS =
            (c, b) -> SharedSuggestionProvider.suggest(
                    DartBehaviors.registeredTypes().stream().map(DartType::path), b);

    /** As {@link #DARTS} plus the literal {@code all}, for give-type commands. */
    public static final SuggestionProvider<CommandSourceStack> DARTS_ALL =
            (c, b) -> {
                // Stream.toList returns an unmodifiable list, so the paths are copied into an
                // ArrayList before "all" is appended.
                List<String> l = new ArrayList<>(
                        DartBehaviors.registeredTypes().stream().map(DartType::path).toList());
                // "all" is compared literally by give before dart() runs, so it never reaches the
                // registry lookup and can't be mistaken for a type.
                l.add("all");
                return SharedSuggestionProvider.suggest(l, b);
            };

    /** Only darts that override {@code trigger}. */
    private static final SuggestionProvider<CommandSourceStack> TRIGGERS =
            (c, b) -> SharedSuggestionProvider.suggest(
                    triggerDarts().stream().map(DartType::shortName), b);

    /**
     * Suggests only full dotted keys; configValue also accepts a unique trailing segment, which is
     * not offered here.
     */
    private static final SuggestionProvider<CommandSourceStack> CONFIG_KEYS =
            (c, b) -> SharedSuggestionProvider.suggest(FwipConfig.SERVER.values().keySet(), b);

    /** As {@link #CONFIG_KEYS} plus the literal {@code all}, for {@code reset}. */
    private static final SuggestionProvider<CommandSourceStack> CONFIG_KEYS_ALL =
            (c, b) -> {
                // A map's keySet view does not support add, so the keys are copied into a list
                // that can take the extra "all" entry.
                List<String> keys = new ArrayList<>(FwipConfig.SERVER.values().keySet());
                keys.add("all");
                return SharedSuggestionProvider.suggest(keys, b);
            };

    /**
     * Offers each BodyPart's serialized name, the same form stuckAdd resolves with
     * BodyPart.CODEC.byName.
     */
    private static final SuggestionProvider<CommandSourceStack> PARTS =
            (c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(BodyPart.values())
                    .map(BodyPart::getSerializedName), b);

    /**
     * Offers serialized direction names; the block executor lowercases the typed word before
     * lookup, so "NORTH" is accepted as well as "north".
     */
    private static final SuggestionProvider<CommandSourceStack> FACES =
            (c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(Direction.values())
                    .map(Direction::getSerializedName), b);

    /**
     * Offers tier paths, which blowgunGive resolves through BlowgunTier.byName.
     */
    private static final SuggestionProvider<CommandSourceStack> TIERS =
            (c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(BlowgunTier.values())
                    .map(BlowgunTier::path), b);

    /** Contributed subcommands, attached under {@code /fwip dart}. */
    private static final List<SubcommandFactory> DART_SUBCOMMANDS = new ArrayList<>();
    /** Contributed subcommands, attached under {@code /fwip}. */
    private static final List<SubcommandFactory> ROOT_SUBCOMMANDS = new ArrayList<>();

    /** Builds a contributed subcommand once the build context is known. */
    public interface SubcommandFactory {
        /**
         * Called once per register call with that call's build context, so each rebuild of the
         * command tree gets freshly built nodes.
         */
        LiteralArgumentBuilder<CommandSourceStack> build(CommandBuildContext ctx);
    }

    /**
     * No de-duplication; factories are built in insertion order, and only those added before the
     * next register call appear under the dart literal.
     */
    public static void addDartSubcommand(SubcommandFactory f) {
        DART_SUBCOMMANDS.add(f);
    }

    /**
     * Root contributions need not set a permission: register wraps each built node with the
     * gamemaster requirement.
     */
    public static void addSubcommand(SubcommandFactory f) {
        ROOT_SUBCOMMANDS.add(f);
    }

    /**
     * Lazily filled by triggerDarts on first use; null means not yet computed. It is never reset,
     * so types registered after the first call are absent from it.
     */
    private static @Nullable List<DartType> triggerDarts;

    /**
     * Assembles both levels of the tree. The config literal itself has no requirement, so its bare
     * form works for anyone, while its get, set and reset children each carry their own gamemaster
     * check.
     */
    private static void register(CommandDispatcher<CommandSourceStack> d,
                                 CommandBuildContext ctx, Commands.CommandSelection sel) {
        LiteralArgumentBuilder<CommandSourceStack> dart = Commands.literal("dart")
                .then(give())
                .then(hit())
                .then(fire())
                .then(block())
                .then(stuck())
                .then(pull(ctx))
                .then(barbed())
                .then(effect())
                .then(trigger())
                .then(boss())
                .then(drops())
                .then(Commands.literal("arena").then(Commands.argument("dart", StringArgumentType.word())
                        .suggests(DARTS).executes(DartTestCommands::arena)))
                .then(Commands.literal("gallery").executes(DartTestCommands::gallery))
                .then(Commands.literal("recipes")
                        .then(Commands.literal("check").executes(FwipCommands::recipesCheck)));
        // Contributed dart subcommands are attached before the requires call below, so they sit
        // behind the same gamemaster check as the built-in dart nodes.
        for (SubcommandFactory f : DART_SUBCOMMANDS) dart.then(f.build(ctx));
        // config goes in without a requirement because the bare command must open the screen for
        // any player; every other root child is gated here.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("fwip")
                .then(config())
                .then(dart.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)))
                .then(blowgun().requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)))
                .then(pouch().requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)))
                .then(debug().requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)))
                .then(Commands.literal("compat").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("report").executes(FwipCommands::compatReport)));
        // Brigadier's requires replaces a builder's requirement, so any requirement a root factory
        // set is overwritten by the gamemaster check.
        for (SubcommandFactory f : ROOT_SUBCOMMANDS)
            root.then(f.build(ctx).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)));
        // Registration happens once per register call, after all built-in and contributed nodes
        // are attached; later additions to the factory lists need another register call.
        d.register(root);
    }

    // --- shared lookups/reporting ---------------------------------------

    /** The {@code dart} argument, validated against the behavior registry. */
    public static DartType dart(CommandContext<CommandSourceStack> c, String arg)
            throws CommandSyntaxException {
        // The raw word is read first so the error can quote it back as typed.
        String name = StringArgumentType.getString(c, arg);
        DartType t = DartTypes.lookup(name);
        // A name unknown to DartTypes and a known type with no registered behavior both fail with
        // the same UNKNOWN_DART error, so every executor only ever sees types that have a
        // behavior.
        if (t == null || !DartBehaviors.has(t)) throw UNKNOWN_DART.create(name);
        return t;
    }

    /**
     * Passing true lets the server relay the success message to other operators and the log; the
     * summary lines of most commands go through here.
     */
    public static void ok(CommandContext<CommandSourceStack> c, Component msg) {
        c.getSource().sendSuccess(() -> msg, true);
    }

    /**
     * Same as ok but with relaying off, used for per-item detail lines so long listings stay with
     * the caller.
     */
    static void line(CommandSourceStack source, Component msg) {
        source.sendSuccess(() -> msg, false);
    }

    /**
     * Produces a translatable name so each client shows the type in its own language.
     */
    public static Component name(DartType t) {
        return Component.translatable(t.translationKey());
    }

    /**
     * Shared yes/no rendering for boss check and compat report output.
     */
    static Component yesNo(boolean b) {
        return Component.translatable(b ? "fwip.command.compat.yes" : "fwip.command.compat.no");
    }

    static String num(double d) {
        // Two decimals under Locale.ROOT so the separator is always a dot regardless of the
        // server's default locale; 0.5 prints as "0.50".
        return String.format(java.util.Locale.ROOT, "%.2f", d);
    }

    /** Value of an optional argument, or the default when it is absent. */
    private static <T> T opt(CommandContext<CommandSourceStack> c, Supplier<T> def,
                             Function<CommandContext<CommandSourceStack>, T> get) {
        // Brigadier argument getters throw IllegalArgumentException when the executed node path
        // did not include that argument; catching it turns an absent trailing argument into the
        // default.
        try {
            return get.apply(c);
        } catch (IllegalArgumentException e) {
            // The supplier is only evaluated on the absent path, so a costly default is not built
            // when the argument is present.
            return def.get();
        }
    }

    /** Boolean flag that lives on optional subcommands: default false. */
    private static boolean flag(CommandContext<CommandSourceStack> c, String name) {
        // Used by fire, whose single Command runs at three depths: at the endpoint node both
        // barbed and longbreath are absent and read as false, and at the barbed node only
        // longbreath is.
        return opt(c, () -> false, cc -> BoolArgumentType.getBool(cc, name));
    }

    /** Darts whose behavior overrides {@code trigger()}, computed once. */
    static List<DartType> triggerDarts() {
        // Reads the field once into a local so the null check and the returned list refer to the
        // same value.
        List<DartType> l = triggerDarts;
        if (l == null) {
            l = new ArrayList<>();
            // Only types that have a registered behavior are examined, so the cache matches what
            // dart() accepts.
            for (DartType t : DartBehaviors.registeredTypes()) {
                try {
                    // getMethod finds the public trigger(LivingEntity), inherited or not; its
                    // declaring class differs from DartBehavior when the behavior class or any
                    // superclass between them overrides it, so an override in an intermediate base
                    // class also counts.
                    if (DartBehaviors.get(t).getClass()
                            .getMethod("trigger", LivingEntity.class).getDeclaringClass()
                            != DartBehavior.class) l.add(t);
                } catch (NoSuchMethodException e) {
                    // Reached only if no public trigger(LivingEntity) is visible on the behavior
                    // class; the lookup relies on DartBehavior declaring that exact public
                    // signature.
                    throw new IllegalStateException(e);
                }
            }
            // An immutable copy is cached and returned, so callers can't change the suggestion
            // list by mutating the result.
            triggerDarts = l = List.copyOf(l);
        }
        return l;
    }

    // --- /fwip config ----------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> config() {
        return Commands.literal("config")
                // Bare `/fwip config` opens the config screen on the caller's
                // client; it needs no permission level.
                .executes(c -> {
                    // getPlayerOrException makes the bare command fail with Minecraft's standard
                    // player-required error when run from the console or a command block.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Only a packet is sent; the screen itself is opened by the client when it
                    // handles the payload.
                    FwipNetwork.INSTANCE.sendToPlayer(p, OpenConfigScreenPayload.INSTANCE);
                    return 1;
                })
                .then(Commands.literal("get").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("key", StringArgumentType.string())
                                .suggests(CONFIG_KEYS)
                                .executes(c -> {
                                    // key(c) resolves either a full key or a unique suffix and
                                    // throws the unknown or ambiguous error before anything is
                                    // printed.
                                    ConfigValue<?> v = key(c);
                                    // The message shows key, current value as text, default value
                                    // and the allowed range from ConfigText.range.
                                    ok(c, Component.translatable("fwip.command.config.get",
                                            v.key(), v.asString(), String.valueOf(v.defaultValue()),
                                            ConfigText.range(v)));
                                    return 1;
                                })))
                .then(Commands.literal("set").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("key", StringArgumentType.string())
                                .suggests(CONFIG_KEYS)
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(c -> {
                                            ConfigValue<?> v = key(c);
                                            // greedyString consumes the rest of the input, spaces
                                            // included, which is why value must be the last
                                            // argument of this node.
                                            String value = StringArgumentType.getString(c, "value");
                                            // set reports whether the text was accepted; on false
                                            // the reply quotes the raw input with the range and
                                            // the command returns 0, skipping the change
                                            // notification.
                                            if (!v.set(value)) {
                                                c.getSource().sendFailure(Component.translatable(
                                                        "fwip.config.invalid",
                                                        v.key(), value, ConfigText.range(v)));
                                                return 0;
                                            }
                                            // The server is notified only after a value was
                                            // actually changed, and it receives the server
                                            // instance from the command source.
                                            FwipConfig.changedOnServer(
                                                    c.getSource().getServer());
                                            // Echoes v.asString() rather than the raw input, so
                                            // the reply shows the value as stored after set parsed
                                            // it.
                                            ok(c, Component.translatable(
                                                    "fwip.command.config.set",
                                                    v.key(), v.asString()));
                                            return 1;
                                        }))))
                .then(Commands.literal("reset").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(FwipCommands::resetAll)
                        .then(Commands.argument("key", StringArgumentType.string())
                                .suggests(CONFIG_KEYS_ALL)
                                .executes(c -> {
                                    // "all" is compared before key(c) resolves anything, so it
                                    // always means every key and never a key or suffix of that
                                    // name.
                                    if (StringArgumentType.getString(c, "key").equals("all"))
                                        return resetAll(c);
                                    ConfigValue<?> v = key(c);
                                    // A single-key reset reuses the set message to report the
                                    // value the key now holds.
                                    v.reset();
                                    FwipConfig.changedOnServer(c.getSource().getServer());
                                    ok(c, Component.translatable("fwip.command.config.set",
                                            v.key(), v.asString()));
                                    return 1;
                                })));
    }

    private static int resetAll(CommandContext<CommandSourceStack> c) {
        // Every server value is reset first and the change is announced once afterwards, instead
        // of once per key.
        FwipConfig.SERVER.values().values().forEach(ConfigValue::reset);
        FwipConfig.changedOnServer(c.getSource().getServer());
        ok(c, Component.translatable("fwip.command.config.reset_all"));
        return 1;
    }

    /** Full dotted key, or a unique last segment. */
    public static ConfigValue<?> configValue(String k) throws CommandSyntaxException {
        // An exact key wins immediately, even when it is also the trailing segment of other keys.
        ConfigValue<?> v = FwipConfig.SERVER.get(k);
        if (v != null) return v;
        List<String> matches = new ArrayList<>();
        // The leading dot anchors the suffix at a segment boundary: "speed" matches "firing.speed"
        // but not "firing.maxspeed".
        for (String key : FwipConfig.SERVER.values().keySet())
            if (key.endsWith("." + k)) matches.add(key);
        // A single suffix match is resolved through the map again by its full key.
        if (matches.size() == 1) return FwipConfig.SERVER.get(matches.get(0));
        if (matches.size() > 1) {
            // At most eight candidates are listed; with 11 matches the message shows eight and
            // then ", ...".
            List<String> shown = matches.subList(0, Math.min(8, matches.size()));
            throw AMBIGUOUS_KEY.create(k,
                    String.join(", ", shown) + (matches.size() > shown.size() ? ", ..." : ""));
        }
        // Reached only when neither an exact key nor any suffix matched.
        throw UNKNOWN_KEY.create(k);
    }

    /**
     * Declared below configValue but safe, because static fields are initialized when the class
     * loads and configValue can only run after that.
     */
    private static final DynamicCommandExceptionType UNKNOWN_KEY = new DynamicCommandExceptionType(
            n -> Component.translatable("fwip.command.unknown_key", n));
    private static final Dynamic2CommandExceptionType AMBIGUOUS_KEY = new Dynamic2CommandExceptionType(
            (n, l) -> Component.translatable("fwip.command.ambiguous_key", n, l));

    /**
     * Every config executor names its key argument "key", so this is the single place that reads
     * it.
     */
    private static ConfigValue<?> key(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        return configValue(StringArgumentType.getString(c, "key"));
    }

    // --- /fwip dart ......................................................

    private static LiteralArgumentBuilder<CommandSourceStack> give() {
        // Without a count the executor gives 64; count is bounded by Brigadier to 1..6400 before
        // give runs, and barbed can only follow count.
        return Commands.literal("give")
                .then(Commands.argument("player", EntityArgument.players())
                        .then(Commands.argument("dart", StringArgumentType.word())
                                .suggests(DARTS_ALL)
                                .executes(c -> give(c, 64, false))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"), false))
                                        .then(Commands.argument("barbed", BoolArgumentType.bool())
                                                .executes(c -> give(c,
                                                        IntegerArgumentType.getInteger(c, "count"),
                                                        BoolArgumentType.getBool(c, "barbed")))))));
    }

    /**
     * Returns the number of stacks placed, which is what /execute store would record.
     */
    private static int give(CommandContext<CommandSourceStack> c, int count, boolean barbed)
            throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "dart");
        // For "all" the registered types are copied; otherwise dart() validates the single name
        // and throws before any player receives anything.
        List<DartType> types = name.equals("all")
                ? new ArrayList<>(DartBehaviors.registeredTypes())
                : List.of(dart(c, "dart"));
        // n counts stacks, not items: "all" without barbed for 2 players and 10 types gives 2 × 10
        // × 2 = 40 stacks.
        int n = 0;
        for (ServerPlayer p : EntityArgument.getPlayers(c, "player"))
            for (DartType t : types) {
                // `all` without barbed gives every type twice, plain and barbed.
                List<Boolean> variants = name.equals("all") && !barbed
                        ? List.of(false, true) : List.of(barbed);
                // Each variant becomes its own stack, so "all" without barbed hands over plain and
                // barbed copies of every type.
                for (boolean b : variants) {
                    // "all" always uses 64 per stack, ignoring the count argument; a single type
                    // uses count.
                    ItemStack s = new ItemStack(FwipItems.dart(t), name.equals("all") ? 64 : count);
                    // barb modifies the stack in place before it is handed over, so the player
                    // receives the barbed variant directly.
                    if (b) DartItem.barb(s);
                    // placeItemBackInInventory puts the stack into the player's inventory as far
                    // as it fits; the server-only prediction value is passed along with it.
                    p.getInventory().placeItemBackInInventory(s, Prediction.SERVER_ONLY);
                    n++;
                }
            }
        final int total = n;
        ok(c, Component.translatable("fwip.command.dart.give", total));
        // Returns the stack count rather than 1, so a selector matching no players yields 0.
        return n;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> hit() {
        // The optional barbed flag and the instant literal may be combined; each node calls hit
        // with the matching pair of booleans.
        return Commands.literal("hit")
                .then(Commands.argument("dart", StringArgumentType.word()).suggests(DARTS)
                        .then(Commands.argument("entity", EntityArgument.entities())
                                .executes(c -> hit(c, false, false))
                                .then(Commands.literal("instant")
                                        .executes(c -> hit(c, false, true)))
                                .then(Commands.argument("barbed", BoolArgumentType.bool())
                                        .executes(c -> hit(c,
                                                BoolArgumentType.getBool(c, "barbed"), false))
                                        .then(Commands.literal("instant")
                                                .executes(c -> hit(c,
                                                        BoolArgumentType.getBool(c, "barbed"), true))))));
    }

    private static int hit(CommandContext<CommandSourceStack> c, boolean barbed, boolean instant)
            throws CommandSyntaxException {
        // The dart is validated before any entity is touched, so a bad name changes nothing.
        DartType t = dart(c, "dart");
        ServerLevel level = c.getSource().getLevel();
        // getEntity is null for console and command blocks, which then take the +Z fallback below.
        Entity shooter = c.getSource().getEntity();
        int n = 0;
        for (Entity e : EntityArgument.getEntities(c, "entity")) {
            // Non-living entities are skipped silently and are not counted in the reply.
            if (!(e instanceof LivingEntity l)) continue;
            // Approach from the shooter's eyes; without a distinct shooter,
            // hit along +Z.
            Vec3 dir = shooter != null && shooter != l
                    ? l.getBoundingBox().getCenter().subtract(shooter.getEyePosition()).normalize()
                    : new Vec3(0, 0, 1);
            // Damage is the configured base plus, for barbed, the configured barbed bonus, read
            // fresh on each hit so config changes apply at once.
            float dmg = (float) (CoreValues.Firing.BASE_DAMAGE.d()
                    + (barbed ? CoreValues.Barbed.DAMAGE_BONUS.d() : 0));
            // The hit is applied directly to the entity, so no projectile flies and blocks between
            // shooter and target have no effect.
            DartHits.applyDirect(level, t, l, shooter, barbed, dmg, dir);
            // The trigger is queued rather than run now, so it sees the state left by applyDirect
            // a couple of ticks later.
            if (instant) triggerSoon(l, t, c.getSource());
            n++;
        }
        final int total = n;
        ok(c, Component.translatable("fwip.command.dart.hit", name(t), total));
        // Returns the number of living entities hit; 0 when the selector matched only non-living
        // entities.
        return n;
    }

    /** {@code instant}: a trigger queued to run shortly after the hit or
     *  effect, reported back to the command source. */
    private record PendingTrigger(LivingEntity target, DartType type,
                                  CommandSourceStack source, long at) {}

    /**
     * Entries leave the queue when they fire or when their target is removed; a target that is
     * never removed and whose level clock never reaches the due time stays queued until server
     * stop.
     */
    private static final List<PendingTrigger> PENDING_TRIGGERS = new ArrayList<>();

    static void triggerSoon(LivingEntity target, DartType type, CommandSourceStack source) {
        // Due time is the target's level game time plus the delay: queued at 1000, it fires on the
        // first tick where that level reads 1002 or later.
        PENDING_TRIGGERS.add(new PendingTrigger(target, type, source,
                target.level().getGameTime() + INSTANT_TRIGGER_DELAY));
    }

    /**
     * The server parameter is unused here; each entry's timing comes from its own target's level.
     */
    private static void tickTriggers(MinecraftServer server) {
        // Cheap exit on the common tick with nothing queued.
        if (PENDING_TRIGGERS.isEmpty()) return;
        // Iterates a snapshot so removals from the live list below don't disturb the loop.
        for (PendingTrigger p : List.copyOf(PENDING_TRIGGERS)) {
            // A removed target is dropped without telling the source anything.
            if (p.target().isRemoved()) {
                PENDING_TRIGGERS.remove(p);
                continue;
            }
            // Entries not yet due stay queued and are checked again next tick.
            if (p.target().level().getGameTime() < p.at()) continue;
            // The entry leaves the queue before the trigger runs, so it fires at most once even if
            // the trigger itself queues new work.
            PENDING_TRIGGERS.remove(p);
            // Short-circuit: a dead but not yet removed target skips trigger and is reported as
            // "nothing happened".
            boolean fired = p.target().isAlive()
                    && DartBehaviors.get(p.type()).trigger(p.target());
            // Reported with relaying off to the source that queued the request.
            line(p.source(), Component.translatable(
                    fired ? "fwip.command.instant.triggered" : "fwip.command.instant.nothing",
                    name(p.type()), p.target().getDisplayName()));
        }
    }

    /** Ticks between an {@code instant} request and its trigger. */
    public static final int INSTANT_TRIGGER_DELAY = 2;

    private static LiteralArgumentBuilder<CommandSourceStack> fire() {
        // Five endpoint forms: from a position at a position or an entity, from a shooter's eyes
        // at a position or an entity, and the short "entity shooter target" form. Only the forms
        // with a shooter supply an owner.
        return Commands.literal("fire")
                .then(Commands.argument("dart", StringArgumentType.word()).suggests(DARTS)
                        .then(Commands.literal("from")
                                .then(Commands.argument("from", Vec3Argument.vec3())
                                        .then(Commands.literal("at")
                                                .then(fireTail(Commands.argument("to", Vec3Argument.vec3()),
                                                        c -> Vec3Argument.getVec3(c, "from"),
                                                        c -> Vec3Argument.getVec3(c, "to"),
                                                        c -> null)))
                                        .then(Commands.literal("at_entity")
                                                .then(fireTail(Commands.argument("target", EntityArgument.entity()),
                                                        c -> Vec3Argument.getVec3(c, "from"),
                                                        c -> EntityArgument.getEntity(c, "target").getBoundingBox().getCenter(),
                                                        c -> null)))))
                        .then(Commands.literal("from_entity")
                                .then(Commands.argument("shooter", EntityArgument.entity())
                                        .then(Commands.literal("at")
                                                .then(fireTail(Commands.argument("to", Vec3Argument.vec3()),
                                                        c -> EntityArgument.getEntity(c, "shooter").getEyePosition(),
                                                        c -> Vec3Argument.getVec3(c, "to"),
                                                        FwipCommands::shooter)))
                                        .then(Commands.literal("at_entity")
                                                .then(fireTail(Commands.argument("target", EntityArgument.entity()),
                                                        c -> EntityArgument.getEntity(c, "shooter").getEyePosition(),
                                                        c -> EntityArgument.getEntity(c, "target").getBoundingBox().getCenter(),
                                                        FwipCommands::shooter)))))
                        .then(Commands.literal("entity")
                                .then(Commands.argument("shooter", EntityArgument.entity())
                                        .then(fireTail(Commands.argument("target", EntityArgument.entity()),
                                                c -> EntityArgument.getEntity(c, "shooter").getEyePosition(),
                                                c -> EntityArgument.getEntity(c, "target").getBoundingBox().getCenter(),
                                                FwipCommands::shooter)))));
    }

    /** Shared optional legs under every endpoint node. */
    private static <A> RequiredArgumentBuilder<CommandSourceStack, A> fireTail(
            RequiredArgumentBuilder<CommandSourceStack, A> last, CtxFn<Vec3> from,
            CtxFn<Vec3> to, CtxFn<LivingEntity> owner) {
        // One Command instance runs at the endpoint, barbed and longbreath depths; the endpoint
        // getters run at execution, so entity selectors are resolved when the command runs.
        Command<CommandSourceStack> run = c -> fire(c, from.get(c), to.get(c), owner.get(c));
        // fire reads barbed and longbreath through flag, so each depth only differs in which flags
        // are present.
        return last.executes(run)
                .then(Commands.argument("barbed", BoolArgumentType.bool())
                        .executes(run)
                        .then(Commands.argument("longbreath", BoolArgumentType.bool())
                                .executes(run)));
    }

    /** A value read from the command context; argument getters may throw. */
    private interface CtxFn<T> { T get(CommandContext<CommandSourceStack> c) throws CommandSyntaxException; }

    /** The shooter argument, or no owner when it isn't living. */
    private static @Nullable LivingEntity shooter(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // A shooter that is not a LivingEntity still sets the start at its eye position, but the
        // dart is fired with no owner and no start offset.
        return EntityArgument.getEntity(c, "shooter") instanceof LivingEntity l ? l : null;
    }

    private static int fire(CommandContext<CommandSourceStack> c, Vec3 from, Vec3 to,
                            @Nullable LivingEntity owner) throws CommandSyntaxException {
        DartType t = dart(c, "dart");
        // One dart is created per execution; barb below changes it in place.
        ItemStack s = new ItemStack(FwipItems.dart(t));
        if (flag(c, "barbed")) DartItem.barb(s);
        boolean lb = flag(c, "longbreath");
        // With an owner, start the dart just past the owner's bounding box
        // along the line of fire.
        Vec3 start = owner != null
                ? from.add(to.subtract(from).normalize().scale(owner.getBbWidth() + 0.4))
                : from;
        // Speed always comes from the bamboo tier's configured value, whatever blowgun the shooter
        // holds.
        DartShots.fireAt(c.getSource().getLevel(), start, to, owner, s, lb,
                BlowgunTier.BAMBOO.speed.d());
        ok(c, Component.translatable("fwip.command.dart.fire", name(t)));
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> block() {
        // Face is a plain word argument validated in the executor, not a Brigadier direction
        // argument.
        return Commands.literal("block")
                .then(Commands.argument("dart", StringArgumentType.word()).suggests(DARTS)
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("face", StringArgumentType.word())
                                        .suggests(FACES)
                                        .executes(c -> {
                                            DartType t = dart(c, "dart");
                                            ServerLevel level = c.getSource().getLevel();
                                            // getLoadedBlockPos throws a command error when the
                                            // position is not loaded or lies outside the world,
                                            // before any behavior code runs.
                                            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
                                            String faceName = StringArgumentType.getString(c, "face");
                                            // Lowercasing under Locale.ROOT keeps the mapping
                                            // independent of the server locale before
                                            // Direction.byName looks it up.
                                            Direction face = Direction.byName(faceName.toLowerCase(
                                                    java.util.Locale.ROOT));
                                            if (face == null) throw UNKNOWN_FACE.create(faceName);
                                            // Hit point on the surface of the chosen
                                            // face, travelling into the block.
                                            Vec3 loc = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5,
                                                    face.getStepY() * 0.5, face.getStepZ() * 0.5);
                                            Vec3 dir = new Vec3(-face.getStepX(), -face.getStepY(),
                                                    -face.getStepZ());
                                            // The hit is assembled by hand and handed straight to
                                            // the behavior, so no projectile exists; the source
                                            // entity is passed along and may be null when run from
                                            // the console.
                                            DartBlockHit hit = new DartBlockHit(level, null, pos,
                                                    face, level.getBlockState(pos), loc, dir,
                                                    c.getSource().getEntity(), t, false);
                                            // The outcome enum name, lowercased, selects the
                                            // translation key, so every BlockOutcome constant
                                            // needs a matching fwip.command.block_outcome entry.
                                            BlockOutcome outcome = DartBehaviors.get(t).onHitBlock(hit);
                                            ok(c, Component.translatable("fwip.command.dart.block",
                                                    name(t), Component.translatable("fwip.command.block_outcome."
                                                            + outcome.name().toLowerCase(java.util.Locale.ROOT))));
                                            return 1;
                                        }))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> stuck() {
        return Commands.literal("stuck")
                .then(Commands.literal("list")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> {
                                    // living throws "no entities found" for a non-living target,
                                    // so the listing below always has a valid entity.
                                    LivingEntity e = living(c);
                                    List<StuckDart> l = StuckDarts.list(e);
                                    // The current game time of the entity's level is read once so
                                    // every line's age uses the same clock.
                                    long now = e.level().getGameTime();
                                    ok(c, Component.translatable("fwip.command.stuck.list",
                                            e.getDisplayName(), l.size()));
                                    for (StuckDart d : l) {
                                        DartType t = StuckDarts.typeOf(d);
                                        // Each line shows serial, type, barbed tag, body part,
                                        // local position to two decimals, yaw and pitch rounded to
                                        // whole degrees, and age in ticks as now minus stuckAt.
                                        line(c.getSource(), Component.translatable("fwip.command.stuck.line",
                                                d.serial(), name(t),
                                                d.barbed() ? Component.translatable("fwip.command.stuck.barbed_tag") : Component.empty(),
                                                Component.translatable("fwip.body_part." + d.part().getSerializedName()),
                                                num(d.localPos().x), num(d.localPos().y), num(d.localPos().z),
                                                String.format(java.util.Locale.ROOT, "%.0f", d.localYaw()),
                                                String.format(java.util.Locale.ROOT, "%.0f", d.localPitch()),
                                                now - d.stuckAt()));
                                    }
                                    // Returns the stuck count so /execute store can capture how
                                    // many darts are present.
                                    return l.size();
                                })))
                .then(Commands.literal("add")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .then(Commands.argument("dart", StringArgumentType.word()).suggests(DARTS)
                                        .then(Commands.argument("part", StringArgumentType.word())
                                                .suggests(PARTS)
                                                .executes(c -> stuckAdd(c, false))
                                                .then(Commands.argument("barbed", BoolArgumentType.bool())
                                                        .executes(c -> stuckAdd(c,
                                                                BoolArgumentType.getBool(c, "barbed"))))))))
                .then(Commands.literal("clear")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> {
                                    // Clears every stuck dart on the entity; the reply does not
                                    // depend on how many there were.
                                    StuckDarts.clear(living(c));
                                    ok(c, Component.translatable("fwip.command.stuck.clear"));
                                    return 1;
                                })))
                .then(Commands.literal("max")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> {
                                    // Adds twelve darts of random registered types using the
                                    // level's FwipRandom source.
                                    LivingEntity e = living(c);
                                    List<DartType> types = new ArrayList<>(
                                            DartBehaviors.registeredTypes());
                                    BodyPart[] parts = BodyPart.values();
                                    // Parts cycle through all but the last BodyPart, which needs
                                    // at least two parts; with five parts i % 4 gives 0,1,2,3,0,…,
                                    // and every third dart (i = 0, 3, 6, 9) is barbed.
                                    for (int i = 0; i < 12; i++) {
                                        DartType t = types.get(
                                                FwipRandom.get(e.level()).nextInt(types.size()));
                                        BodyPart part = parts[i % (parts.length - 1)];
                                        net.minecraft.world.phys.Vec3 local =
                                                StuckDarts.pointOnPart(e, part);
                                        // Yaw is 180 + (i*30)%90 − 45, giving 135, 165, 195 and
                                        // repeating; pitch is (i*17)%40 − 20, giving −20, −3, 14,
                                        // −9 for i = 0..3.
                                        StuckDarts.add(e, t, i % 3 == 0, local,
                                                new float[]{180 + (i * 30) % 90 - 45, (i * 17) % 40 - 20},
                                                part, c.getSource().getEntity());
                                    }
                                    ok(c, Component.translatable("fwip.command.stuck.max", 12));
                                    // Returns 12 whatever StuckDarts.add did with each dart.
                                    return 12;
                                })))
                .then(Commands.literal("age")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(0))
                                        .executes(c -> {
                                            LivingEntity e = living(c);
                                            // Brigadier restricts ticks to zero or more, so darts
                                            // are never made younger.
                                            int ticks = IntegerArgumentType.getInteger(c, "ticks");
                                            // Moving stuckAt back makes each dart look older:
                                            // stuckAt 500 aged by 200 becomes 300, and list then
                                            // shows 200 more ticks.
                                            for (StuckDart d : StuckDarts.list(e))
                                                StuckDarts.update(e, d.withStuckAt(d.stuckAt() - ticks));
                                            ok(c, Component.translatable("fwip.command.stuck.age", ticks));
                                            return 1;
                                        }))));
    }

    private static int stuckAdd(CommandContext<CommandSourceStack> c, boolean barbed)
            throws CommandSyntaxException {
        // Target and dart are validated before the part name, so a bad entity or dart is reported
        // first.
        LivingEntity e = living(c);
        DartType t = dart(c, "dart");
        String partName = StringArgumentType.getString(c, "part");
        BodyPart part = BodyPart.CODEC.byName(partName);
        if (part == null) throw UNKNOWN_PART.create(partName);
        // The attachment point is chosen by StuckDarts.pointOnPart for the named part; the dart
        // gets a fixed rotation of yaw 180 and pitch 0.
        Vec3 local = StuckDarts.pointOnPart(e, part);
        StuckDart d = StuckDarts.add(e, t, barbed, local,
                new float[]{180, 0}, part, c.getSource().getEntity());
        // The reply includes the serial assigned by add, which is what list shows for the same
        // dart.
        ok(c, Component.translatable("fwip.command.stuck.add",
                name(t), Component.translatable("fwip.body_part." + part.getSerializedName()),
                d.serial()));
        return 1;
    }

    /**
     * Shared by every single-entity executor; all of them name the argument "entity".
     */
    public static LivingEntity living(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "entity");
        if (e instanceof LivingEntity l) return l;
        // A non-living entity gets Brigadier's "no entities found" error rather than a separate
        // type error.
        throw EntityArgument.NO_ENTITIES_FOUND.create();
    }

    private static LiteralArgumentBuilder<CommandSourceStack> pull(CommandBuildContext ctx) {
        return Commands.literal("pull")
                .then(Commands.literal("rules")
                        .executes(c -> {
                            // Lists each registered type's effective pull rule; the rule's enum
                            // name, lowercased, forms the translation key.
                            for (DartType t : DartBehaviors.registeredTypes())
                                line(c.getSource(), Component.translatable(
                                        "fwip.command.pull.rule_line", name(t),
                                        Component.translatable("fwip.pull_rule." + DartBehaviors.get(t)
                                                .effectivePullRule().name().toLowerCase(java.util.Locale.ROOT))));
                            // Returns the number of lines printed, one per registered type.
                            return DartBehaviors.registeredTypes().size();
                        }))
                .then(DartTestCommands.pullTest(ctx))
                .then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> pullNow(c, false, false))
                        .then(Commands.literal("instant")
                                .executes(c -> pullNow(c, false, true)))
                        .then(Commands.literal("newest").executes(c -> pullNow(c, false, false))
                                .then(Commands.literal("instant")
                                        .executes(c -> pullNow(c, false, true))))
                        .then(Commands.literal("all").executes(c -> pullNow(c, true, false))
                                .then(Commands.literal("instant")
                                        .executes(c -> pullNow(c, true, true)))));
    }

    /**
     * Whether a pull starts, and how, is decided entirely by PullManager.forcePull.
     */
    private static int pullNow(CommandContext<CommandSourceStack> c, boolean all, boolean instant)
            throws CommandSyntaxException {
        LivingEntity e = living(c);
        // On false the caller gets a failure and result 0, and no success message is sent.
        if (!PullManager.forcePull(e, all, instant)) {
            c.getSource().sendFailure(Component.translatable("fwip.command.pull.none"));
            return 0;
        }
        // The reply distinguishes an immediate pull from one that was only started.
        ok(c, Component.translatable(instant
                ? "fwip.command.pull.instant" : "fwip.command.pull.started", e.getDisplayName()));
        return 1;
    }

    // --- /fwip dart barbed fail -----------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> barbed() {
        // The optional instant literal switches barbedFail to the immediate variant.
        return Commands.literal("barbed")
                .then(Commands.literal("fail")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> barbedFail(c, false))
                                .then(Commands.literal("instant")
                                        .executes(c -> barbedFail(c, true)))));
    }

    private static int barbedFail(CommandContext<CommandSourceStack> c, boolean instant)
            throws CommandSyntaxException {
        LivingEntity e = living(c);
        // On refusal the message explains why: no barbed dart stuck at all gives "none", otherwise
        // the entity is reported as busy.
        if (!PullManager.forceBarbedFail(e, instant)) {
            c.getSource().sendFailure(Component.translatable(
                    StuckDarts.newest(e, StuckDart::barbed) == null
                            ? "fwip.command.barbed.none" : "fwip.command.barbed.busy",
                    e.getDisplayName()));
            return 0;
        }
        // The reply distinguishes an immediate failure from a tug that has only begun.
        ok(c, Component.translatable(instant
                ? "fwip.command.barbed.failed" : "fwip.command.barbed.tugging",
                e.getDisplayName()));
        return 1;
    }

    // --- /fwip dart effect --------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> effect() {
        return Commands.literal("effect")
                .then(Commands.literal("list")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> {
                                    // Collects only effects whose registry key has the "fwip"
                                    // namespace.
                                    LivingEntity e = living(c);
                                    List<MobEffectInstance> fwip = new ArrayList<>();
                                    // An effect without a registry key counts as not ours through
                                    // orElse(false).
                                    for (MobEffectInstance i : e.getActiveEffects())
                                        if (i.getEffect().unwrapKey()
                                                .map(k -> k.identifier()
                                                        .getNamespace().equals("fwip"))
                                                .orElse(false))
                                            fwip.add(i);
                                    ok(c, Component.translatable("fwip.command.effect.list",
                                            e.getDisplayName(), fwip.size()));
                                    // The amplifier is shown plus one, as a level (amplifier 0
                                    // prints 1), and the duration in ticks or as infinite.
                                    for (MobEffectInstance i : fwip)
                                        line(c.getSource(), Component.translatable(
                                                "fwip.command.effect.line",
                                                i.getEffect().value().getDisplayName(),
                                                i.getAmplifier() + 1,
                                                i.isInfiniteDuration()
                                                        ? Component.translatable("fwip.command.effect.infinite")
                                                        : Component.literal(String.valueOf(i.getDuration()))));
                                    // Entity data may be absent; state keys are sorted through a
                                    // TreeSet so the output order is stable.
                                    FwipEntityData data = FwipPlatform.INSTANCE.getEntityData(e);
                                    if (data != null && !data.states().isEmpty())
                                        line(c.getSource(), Component.translatable(
                                                "fwip.command.effect.states",
                                                String.join(", ", new java.util.TreeSet<>(
                                                        data.states().keySet()))));
                                    // Returns the number of fwip effects; the states line does not
                                    // count.
                                    return fwip.size();
                                })))
                .then(Commands.literal("clear")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> {
                                    LivingEntity e = living(c);
                                    // Every registered behavior clears its own effect, whether or
                                    // not the entity currently has it.
                                    for (DartBehavior b : DartBehaviors.all()) b.clearEffect(e);
                                    ok(c, Component.translatable("fwip.command.effect.clear",
                                            e.getDisplayName()));
                                    return 1;
                                })))
                .then(Commands.argument("dart", StringArgumentType.word()).suggests(DARTS)
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> effect(c, -1, 1, false))
                                .then(Commands.literal("instant")
                                        .executes(c -> effect(c, -1, 1, true)))
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                                        .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "ticks"), 1, false))
                                        .then(Commands.literal("instant")
                                                .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "ticks"), 1, true)))
                                        .then(Commands.argument("stacks", IntegerArgumentType.integer(1, 255))
                                                .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "ticks"),
                                                        IntegerArgumentType.getInteger(c, "stacks"), false))
                                                .then(Commands.literal("instant")
                                                        .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "ticks"),
                                                                IntegerArgumentType.getInteger(c, "stacks"), true)))))));
    }

    /**
     * ticks of zero or less means "use the default"; Brigadier only lets explicit values of 1 or
     * more through.
     */
    private static int effect(CommandContext<CommandSourceStack> c, int ticks, int stacks, boolean instant)
            throws CommandSyntaxException {
        DartType t = dart(c, "dart");
        LivingEntity e = living(c);
        DartBehavior b = DartBehaviors.get(t);
        // The default is clamped to at least one tick: a behavior whose default duration is 0
        // applies for 1 tick.
        int d = ticks > 0 ? ticks : Math.max(1, b.defaultDuration());
        // The command's source entity is passed as the applier and may be null from the console.
        b.applyEffect(e, c.getSource().getEntity(), d, stacks);
        ok(c, Component.translatable("fwip.command.effect.applied",
                name(t), e.getDisplayName(), d));
        // The trigger is queued after the effect is applied, so when it runs it sees the new
        // effect.
        if (instant) triggerSoon(e, t, c.getSource());
        return 1;
    }

    // --- /fwip dart trigger -----------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> trigger() {
        // Only trigger-capable darts are suggested, but dart() accepts any registered type, so
        // others can still be typed.
        return Commands.literal("trigger")
                .then(Commands.argument("entity", EntityArgument.entity())
                        .then(Commands.argument("dart", StringArgumentType.word()).suggests(TRIGGERS)
                                .executes(c -> {
                                    DartType t = dart(c, "dart");
                                    LivingEntity e = living(c);
                                    // trigger runs immediately and reports whether it did
                                    // anything; false gives a failure and result 0.
                                    if (!DartBehaviors.get(t).trigger(e)) {
                                        c.getSource().sendFailure(Component.translatable(
                                                "fwip.command.trigger.none", name(t)));
                                        return 0;
                                    }
                                    ok(c, Component.translatable("fwip.command.trigger.done",
                                            name(t), e.getDisplayName()));
                                    return 1;
                                })));
    }

    // --- /fwip dart boss check -------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> boss() {
        return Commands.literal("boss")
                .then(Commands.literal("check")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> {
                                    LivingEntity e = living(c);
                                    // Boss status and control immunity come from DartHit, the same
                                    // checks used for real hits.
                                    boolean boss = DartHit.isBoss(e);
                                    boolean immune = DartHit.isControlImmune(e);
                                    boolean player = e instanceof Player;
                                    ok(c, Component.translatable("fwip.command.boss.check",
                                            e.getDisplayName(), yesNo(boss), yesNo(immune)));
                                    // Duration scale for this target: the boss and
                                    // PvP factors multiply.
                                    double scale = (boss ? CoreValues.Effects.BOSS_DURATION.d() : 1)
                                            * (player ? CoreValues.Effects.PVP_DURATION.d() : 1);
                                    // For each type the first matching case wins: disabled, then a
                                    // control dart blocked by immunity, then normal for ordinary
                                    // targets, then scaled; players use the player line even when
                                    // also counted as a boss.
                                    for (DartType t : DartBehaviors.registeredTypes()) {
                                        Component what;
                                        if (!DartBehaviors.isEnabled(t))
                                            what = Component.translatable("fwip.command.boss.line.disabled", name(t));
                                        else if (t.isControl() && immune)
                                            what = Component.translatable("fwip.command.boss.line.blocked", name(t));
                                        else if (!boss && !player)
                                            what = Component.translatable("fwip.command.boss.line.normal", name(t));
                                        else
                                            what = Component.translatable(player
                                                    ? "fwip.command.boss.line.player"
                                                    : "fwip.command.boss.line.boss",
                                                    name(t), num(scale));
                                        line(c.getSource(), what);
                                    }
                                    // Succeeds only for bosses or control-immune targets.
                                    return boss || immune ? 1 : 0;
                                })));
    }

    // --- /fwip dart drops simulate -----------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> drops() {
        // barbed defaults to false and n to DEFAULT_SIMULATED_DEATHS; Brigadier caps n at one
        // million.
        return Commands.literal("drops")
                .then(Commands.literal("simulate")
                        .then(Commands.argument("dart", StringArgumentType.word()).suggests(DARTS)
                                .executes(c -> dropsSimulate(c, false, DEFAULT_SIMULATED_DEATHS))
                                .then(Commands.argument("barbed", BoolArgumentType.bool())
                                        .executes(c -> dropsSimulate(c,
                                                BoolArgumentType.getBool(c, "barbed"), DEFAULT_SIMULATED_DEATHS))
                                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 1_000_000))
                                                .executes(c -> dropsSimulate(c,
                                                        BoolArgumentType.getBool(c, "barbed"),
                                                        IntegerArgumentType.getInteger(c, "n")))))));
    }

    /**
     * Runs n independent trials against the configured death drop chance and prints the observed
     * rate next to the expected one.
     */
    private static int dropsSimulate(CommandContext<CommandSourceStack> c, boolean barbed, int n)
            throws CommandSyntaxException {
        // The dart only labels the output and is validated; the chance is the same for every type.
        DartType t = dart(c, "dart");
        // Barbed darts use their own configured drop chance.
        double chance = barbed ? CoreValues.Stuck.DEATH_DROP_CHANCE_BARBED.d()
                : CoreValues.Stuck.DEATH_DROP_CHANCE.d();
        // Draws come from FwipRandom for this level, the same source the /fwip debug seed command
        // seeds or unseeds.
        RandomSource rnd = FwipRandom.get(c.getSource().getLevel());
        int dropped = 0;
        // Each draw below chance counts as a drop: with chance 0.25 and n 1000, about 250 are
        // expected.
        for (int i = 0; i < n; i++) if (rnd.nextDouble() < chance) dropped++;
        final int total = dropped;
        // The observed percentage is 100 × total / n to one decimal, e.g. 237 of 1000 prints 23.7;
        // n is at least 1, so this never divides by zero.
        ok(c, Component.translatable("fwip.command.drops.simulate",
                name(t), n, total, String.format(java.util.Locale.ROOT, "%.1f", 100.0 * total / n)));
        line(c.getSource(), Component.translatable("fwip.command.drops.expected",
                String.format(java.util.Locale.ROOT, "%.1f", 100.0 * chance),
                barbed ? Component.translatable("fwip.command.stuck.barbed_tag") : Component.empty()));
        // Returns the raw number of drops, so /execute store captures it.
        return dropped;
    }

    // --- /fwip dart recipes check ------------------------------------------

    /** Checks the dart recipes: every registered type needs a plain and a
     *  barbed recipe, and no tip item may appear in two dart types' recipes. */
    private static int recipesCheck(CommandContext<CommandSourceStack> c) {
        // Maps each dart type to the tip items found in its plain recipes.
        java.util.Map<DartType, java.util.Set<Item>> tips = new java.util.HashMap<>();
        // Plain and barbed recipe coverage, reported separately.
        java.util.Set<DartType> crafted = new java.util.HashSet<>();
        java.util.Set<DartType> barbedRecipes = new java.util.HashSet<>();
        // The plain dart is excluded from tip sets because it is the shared base input of tipped
        // recipes.
        Item plain = FwipItems.dart(DartTypes.PLAIN);
        // Scans every loaded recipe, but only the two dart recipe classes are examined; all other
        // recipe types are skipped.
        for (RecipeHolder<?> h : c.getSource().getServer().getRecipeManager().getRecipes()) {
            List<Ingredient> inputs = new ArrayList<>();
            net.minecraft.world.item.ItemStackTemplate result;
            if (h.value() instanceof DartShapedRecipe r) {
                result = r.result();
                // Empty cells of a shaped pattern are empty Optionals and contribute no
                // ingredient.
                for (java.util.Optional<Ingredient> o : r.pattern().ingredients()) o.ifPresent(inputs::add);
            } else if (h.value() instanceof DartShapelessRecipe r) {
                result = r.result();
                inputs.addAll(r.inputs());
            } else continue;
            // A stack is built from the template so the item and its barbed state can be read
            // through the normal item APIs.
            ItemStack out = new ItemStack(result.item(), result.count(), result.components());
            if (!(out.getItem() instanceof DartItem di)) continue;
            DartType t = di.type();
            // Barbed recipes only count toward barbed coverage; their inputs are never scanned for
            // tips.
            if (DartItem.isBarbed(out)) { barbedRecipes.add(t); continue; }
            crafted.add(t);
            java.util.Set<Item> tip = new java.util.LinkedHashSet<>();
            // Every item any ingredient accepts, other than the plain dart, counts as a tip of
            // type t.
            for (Ingredient in : inputs) in.items().forEach(holder -> {
                if (holder.value() != plain) tip.add(holder.value());
            });
            // The plain dart has no tip.
            if (t != DartTypes.PLAIN) tips.computeIfAbsent(t, k -> new java.util.LinkedHashSet<>())
                    .addAll(tip);
        }
        // Each registered type can add up to two to missing: one for a missing plain recipe and
        // one for a missing barbed recipe.
        int missing = 0;
        int dup = 0;
        // A tip belongs to the first type, in registration order, that uses it.
        java.util.Map<Item, DartType> owner = new java.util.HashMap<>();
        // Only registered types are checked, so recipes for unregistered types are neither
        // required nor compared.
        for (DartType t : DartBehaviors.registeredTypes()) {
            if (!crafted.contains(t)) {
                missing++;
                c.getSource().sendFailure(Component.translatable("fwip.command.recipes.missing", name(t)));
            }
            if (!barbedRecipes.contains(t)) {
                missing++;
                c.getSource().sendFailure(Component.translatable(
                        "fwip.command.recipes.missing_barbed", name(t)));
            }
            for (Item tip : tips.getOrDefault(t, java.util.Set.of())) {
                // putIfAbsent returns the earlier owner; an item shared by three types is reported
                // twice, each time against the first owner.
                DartType prev = owner.putIfAbsent(tip, t);
                if (prev != null && prev != t) {
                    dup++;
                    c.getSource().sendFailure(Component.translatable(
                            "fwip.command.recipes.duplicate_tip",
                            new ItemStack(tip).getHoverName(), name(prev), name(t)));
                }
            }
        }
        final int m = missing;
        final int d = dup;
        // The summary is relayed like other success messages even when problems were found; the
        // individual failures were already sent above.
        ok(c, Component.translatable("fwip.command.recipes.check",
                DartBehaviors.registeredTypes().size(), m, d));
        // Returns 1 only when nothing is missing and no tip is shared.
        return m == 0 && d == 0 ? 1 : 0;
    }

    // --- /fwip blowgun -----------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> blowgun() {
        // deepbreath is limited to 0..3 and quickbreath to 0..2; absent levels become 0, meaning
        // no enchantment.
        return Commands.literal("blowgun")
                .then(Commands.literal("stats").executes(FwipCommands::blowgunStats))
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.players())
                                .then(Commands.argument("tier", StringArgumentType.word())
                                        .suggests(TIERS)
                                        .executes(c -> blowgunGive(c, 0, 0))
                                        .then(Commands.argument("deepbreath", IntegerArgumentType.integer(0, 3))
                                                .executes(c -> blowgunGive(c,
                                                        IntegerArgumentType.getInteger(c, "deepbreath"), 0))
                                                .then(Commands.argument("quickbreath", IntegerArgumentType.integer(0, 2))
                                                        .executes(c -> blowgunGive(c,
                                                                IntegerArgumentType.getInteger(c, "deepbreath"),
                                                                IntegerArgumentType.getInteger(c, "quickbreath"))))))));
    }

    private static int blowgunGive(CommandContext<CommandSourceStack> c, int deep, int quick)
            throws CommandSyntaxException {
        // The tier word is validated by hand, so an unknown tier fails before any player receives
        // anything.
        String tierName = StringArgumentType.getString(c, "tier");
        BlowgunTier tier = BlowgunTier.byName(tierName);
        if (tier == null) throw UNKNOWN_TIER.create(tierName);
        // Enchantments are looked up in the server's registry, so they resolve against whatever
        // data is loaded.
        net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment> enchants =
                c.getSource().getServer().registryAccess()
                        .lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
        int n = 0;
        for (ServerPlayer p : EntityArgument.getPlayers(c, "player")) {
            ItemStack s = new ItemStack(FwipItems.blowgun(tier));
            // If an enchantment is missing from the registry, ifPresent skips it silently and the
            // blowgun is given without it.
            if (deep > 0) enchants.get(FwipEnchantments.DEEP_BREATH)
                    .ifPresent(h -> s.enchant(h, deep));
            if (quick > 0) enchants.get(FwipEnchantments.QUICK_BREATH)
                    .ifPresent(h -> s.enchant(h, quick));
            // Each targeted player gets a separately built stack, so stacks are never shared
            // between players.
            p.getInventory().placeItemBackInInventory(s, Prediction.SERVER_ONLY);
            n++;
        }
        // The reply names the tier once however many players were targeted; the return value is
        // the player count.
        ok(c, Component.translatable("fwip.command.blowgun.give", new ItemStack(FwipItems.blowgun(tier)).getHoverName()));
        return n;
    }

    private static int blowgunStats(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment> enchants =
                level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
        // A missing enchantment becomes null and its rows are computed without it rather than
        // failing the command.
        net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> deepH =
                enchants.get(FwipEnchantments.DEEP_BREATH).orElse(null);
        net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> quickH =
                enchants.get(FwipEnchantments.QUICK_BREATH).orElse(null);
        int n = 0;
        // Prints one header per tier and then a 4 × 3 grid of deep and quick levels, twelve lines
        // per tier.
        for (BlowgunTier tier : BlowgunTier.values()) {
            line(c.getSource(), Component.translatable("fwip.command.blowgun.stats_header",
                    new ItemStack(FwipItems.blowgun(tier)).getHoverName()));
            for (int deep = 0; deep <= 3; deep++)
                for (int quick = 0; quick <= 2; quick++) {
                    // A fresh blowgun is built for every cell so enchantments from earlier cells
                    // don't carry over.
                    ItemStack s = new ItemStack(FwipItems.blowgun(tier));
                    if (deep > 0 && deepH != null) s.enchant(deepH, deep);
                    if (quick > 0 && quickH != null) s.enchant(quickH, quick);
                    double speed = BlowgunItem.speed(level, s, tier, false, false);
                    // Damage is the configured base plus the blowgun's bonus, matching how hit
                    // adds its bonus to the same base.
                    double dmg = CoreValues.Firing.BASE_DAMAGE.d() + BlowgunItem.damageBonus(level, s, tier, false);
                    int cd = BlowgunItem.cooldown(level, s, tier, false);
                    // The lb values repeat speed, damage and cooldown with the first flag passed
                    // as true.
                    double lbSpeed = BlowgunItem.speed(level, s, tier, true, false);
                    double lbDmg = CoreValues.Firing.BASE_DAMAGE.d() + BlowgunItem.damageBonus(level, s, tier, true);
                    int lbCd = BlowgunItem.cooldown(level, s, tier, true);
                    // The last column calls speed with the two flags the other way round, false
                    // then true.
                    line(c.getSource(), Component.translatable("fwip.command.blowgun.stats_line",
                            deep, quick, num(speed), String.format(java.util.Locale.ROOT, "%.1f", dmg), cd,
                            num(lbSpeed), String.format(java.util.Locale.ROOT, "%.1f", lbDmg), lbCd,
                            num(BlowgunItem.speed(level, s, tier, false, true))));
                    n++;
                }
        }
        // Returns the number of stat lines printed, not counting headers: with three tiers that is
        // 36.
        return n;
    }

    // --- /fwip pouch -------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> pouch() {
        return Commands.literal("pouch")
                .then(Commands.literal("fill")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer p = EntityArgument.getPlayer(c, "player");
                                    // Takes the first eight registered types in registration
                                    // order; with fewer types the pouch gets fewer stacks.
                                    List<DartType> types = new ArrayList<>(
                                            DartBehaviors.registeredTypes());
                                    List<ItemStack> stacks = new ArrayList<>();
                                    for (int i = 0; i < 8 && i < types.size(); i++)
                                        stacks.add(new ItemStack(FwipItems.dart(types.get(i)), 64));
                                    ItemStack pouch = new ItemStack(FwipItems.DART_POUCH.get());
                                    // Contents are written through the pouch component with slot 0
                                    // selected.
                                    pouch.set(FwipComponents.POUCH.get(),
                                            PouchContents.of(stacks, 0));
                                    // The filled pouch is handed over like other given items,
                                    // through placeItemBackInInventory.
                                    p.getInventory().placeItemBackInInventory(pouch,
                                            Prediction.SERVER_ONLY);
                                    ok(c, Component.translatable("fwip.command.pouch.fill"));
                                    return 1;
                                })))
                // Selects a slot in the player's first pouch by writing its
                // component directly.
                .then(Commands.literal("select")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("slot", IntegerArgumentType.integer(0, 7))
                                        .executes(c -> {
                                            ServerPlayer p = EntityArgument.getPlayer(c, "player");
                                            // Acts on the first pouch DartAmmo.firstPouch finds;
                                            // with none the caller gets a failure and result 0.
                                            ItemStack pouch = DartAmmo.firstPouch(p);
                                            if (pouch == null) {
                                                c.getSource().sendFailure(Component.translatable(
                                                        "fwip.command.pouch.none"));
                                                return 0;
                                            }
                                            int slot = IntegerArgumentType.getInteger(c, "slot");
                                            // A pouch without the component is treated as EMPTY;
                                            // the slot is set even if it holds nothing, within the
                                            // 0..7 Brigadier range.
                                            pouch.set(FwipComponents.POUCH.get(),
                                                    pouch.getOrDefault(FwipComponents.POUCH.get(),
                                                            PouchContents.EMPTY).withSelected(slot));
                                            // FwipCompat is told about the changed pouch after its
                                            // component is written.
                                            FwipCompat.wornPouchChanged(p, pouch);
                                            ok(c, Component.translatable(
                                                    "fwip.command.pouch.select", slot));
                                            return 1;
                                        }))));
    }

    // --- /fwip debug -------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> debug() {
        return Commands.literal("debug")
                .then(Commands.literal("seed")
                        .then(Commands.literal("off")
                                .executes(c -> {
                                    // Turns seeding off for FwipRandom, the source used by drop
                                    // simulation and the stuck max command.
                                    FwipRandom.unseed();
                                    ok(c, Component.translatable("fwip.command.debug.unseeded"));
                                    return 1;
                                }))
                        .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(c -> {
                                    long s = LongArgumentType.getLong(c, "seed");
                                    // Any long value is accepted and handed to FwipRandom.seed;
                                    // the reply echoes the seed.
                                    FwipRandom.seed(s);
                                    ok(c, Component.translatable("fwip.command.debug.seeded", s));
                                    return 1;
                                })))
                .then(Commands.literal("overlay")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // toggle returns the new state, so the result is 1 when the overlay
                            // was switched on and 0 when off.
                            boolean on = DebugOverlaySync.toggle(p);
                            ok(c, Component.translatable(on
                                    ? "fwip.debug.overlay.on" : "fwip.debug.overlay.off"));
                            return on ? 1 : 0;
                        }));
    }

    // --- /fwip compat report -------------------------------------------------

    private static int compatReport(CommandContext<CommandSourceStack> c) {
        List<String> present = FwipCompat.presentMods();
        // The loader name and the present mods are printed first, with "-" standing for an empty
        // list.
        ok(c, Component.translatable("fwip.command.compat.report",
                FwipPlatform.INSTANCE.loaderName(),
                present.isEmpty() ? "-" : String.join(", ", present)));
        // Each active integration is a key/value pair printed on its own line after a header with
        // the count.
        List<Map.Entry<String, String>> active = FwipCompat.activeIntegrations();
        if (active.isEmpty()) {
            ok(c, Component.translatable("fwip.command.compat.none_active"));
        } else {
            ok(c, Component.translatable("fwip.command.compat.active_header", active.size()));
            for (Map.Entry<String, String> e : active)
                ok(c, Component.translatable("fwip.command.compat.active_line", e.getKey(), e.getValue()));
        }
        // The client-side report exists only for a player source; console and command blocks get
        // server information only.
        if (c.getSource().getEntity() instanceof ServerPlayer player) {
            FwipCompat.ClientReport r = FwipCompat.clientReport(player);
            // A null report is shown as "no client information" instead of failing the command.
            if (r == null)
                ok(c, Component.translatable("fwip.command.compat.client_none"));
            else
                ok(c, Component.translatable("fwip.command.compat.client",
                        r.active().isEmpty() ? "-" : String.join(", ", r.active()),
                        yesNo(r.dynamicLights())));
        }
        // Returns the number of active server integrations; client details don't affect it.
        return active.size();
    }

    /**
     * Separators go only between parts, never before the first or after the last: [a, b, c]
     * becomes a, sep, b, sep, c, and an empty list gives an empty component.
     */
    static net.minecraft.network.chat.MutableComponent join(List<? extends Component> parts) {
        net.minecraft.network.chat.MutableComponent out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.append(Component.translatable("fwip.command.list_separator"));
            out.append(parts.get(i));
        }
        return out;
    }
}
