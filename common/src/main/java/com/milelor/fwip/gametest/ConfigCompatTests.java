/*
 * Registers eight game tests through FwipGameTests.test that check per-dart config switches, the
 * TOML save and load round trip, coverage of bundled sound, language and particle-colour
 * resources, how ids missing from data packs behave, and whether world edits made for a shooter
 * are allowed, recorded and undone. Several tests change live shared state, such as server config
 * values, recipe display, spawned traders, a real player's game mode and ledger entries. They put
 * that state back in finally blocks so later tests start from defaults. Resource checks read
 * classpath JSON through json(), which returns an empty object instead of throwing.
 */
package com.milelor.fwip.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.body.TarDart;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.loot.DisabledDarts;
import com.milelor.fwip.loot.FwipTrades;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.TintParticle;
import com.milelor.fwip.world.LightTrail;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Configuration toggles, the TOML serializer, resource coverage, removed
 * data-pack entries staying inert, and world changes made on a shooter's behalf.
 */
final class ConfigCompatTests {
    /**
     * Only static members; the class is never instantiated.
     */
    private ConfigCompatTests() {}

    /**
     * Each lambda receives a helper h that supplies the level, spawning, position conversion and
     * the assert and succeed calls.
     */
    static void register() {
        // A disabled dart loses its recipe-book entries, loot drops and trader
        // offers; switching it back on restores its recipes.
        FwipGameTests.test("config/disabled_dart_no_recipe_loot_trade", h -> {
            MinecraftServer server = h.getLevel().getServer();
            // The key has the form "darts.<path>.enabled". A null result means no such switch
            // exists, and the assertion guards the later enabled.set call.
            ConfigValue<?> enabled = FwipConfig.SERVER.get("darts." + DartTypes.SLEEPY.path() + ".enabled");
            h.assertTrue(enabled != null, "no enabled switch for the Sleepy Dart");
            // Both the plain recipe and the "barbed/" variant are checked, because disabling a
            // dart must hide every recipe that produces it.
            ResourceKey<Recipe<?>> normal = ResourceKey.create(Registries.RECIPE, Fwip.id(DartTypes.SLEEPY.path()));
            ResourceKey<Recipe<?>> barbed =
                    ResourceKey.create(Registries.RECIPE, Fwip.id("barbed/" + DartTypes.SLEEPY.path()));
            // Refreshing while the switch is still on gives the baseline that the next two
            // assertions check.
            DisabledDarts.refreshRecipes(server, true);
            h.assertTrue(displays(server, normal) > 0, "enabled Sleepy Dart has no recipe-book entry");
            h.assertTrue(displays(server, barbed) > 0,
                    "enabled barbed Sleepy Dart has no recipe-book entry");
            // With AI off the trader stays in place. Its offers are cleared and then exactly one
            // Sleepy and one Plain offer are added, so pruning must remove exactly one.
            WanderingTrader trader = h.spawn(EntityTypes.WANDERING_TRADER, new BlockPos(8, 1, 8));
            trader.setNoAi(true);
            trader.getOffers().clear();
            trader.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1),
                    new ItemStack(FwipItems.dart(DartTypes.SLEEPY), 4), 12, 1, 0.05F));
            trader.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1),
                    new ItemStack(FwipItems.dart(DartTypes.PLAIN), 8), 12, 1, 0.05F));
            // From here on the live config differs from its default, so the finally block must
            // undo this even if an assertion fails.
            enabled.set(false);
            try {
                DisabledDarts.refreshRecipes(server, false);
                h.assertTrue(displays(server, normal) == 0,
                        "recipe book still shows the disabled Sleepy Dart");
                h.assertTrue(displays(server, barbed) == 0,
                        "recipe book still shows the disabled barbed Sleepy Dart");
                // The list is copied into an ArrayList because removeDisabled edits it in place,
                // and List.of is immutable. Of the three stacks only the Sleepy one should go,
                // leaving Plain first and then Bone.
                List<ItemStack> drops = new ArrayList<>(List.of(
                        new ItemStack(FwipItems.dart(DartTypes.SLEEPY), 3),
                        new ItemStack(FwipItems.dart(DartTypes.PLAIN), 3),
                        new ItemStack(Items.BONE)));
                h.assertTrue(DisabledDarts.removeDisabled(drops) == 1, "loot kept the disabled dart");
                h.assertTrue(drops.size() == 2
                                && drops.get(0).getItem() == FwipItems.dart(DartTypes.PLAIN),
                        "loot lost an enabled item");
                h.assertTrue(DisabledDarts.pruneOffers(trader) == 1, "the trader kept its Sleepy Dart offer");
                h.assertTrue(trader.getOffers().size() == 1
                                && trader.getOffers().get(0).getResult().getItem()
                                == FwipItems.dart(DartTypes.PLAIN),
                        "the trader lost an enabled offer");
            } finally {
                // The value is reset and the recipes refreshed again before the re-enable
                // assertion below, which relies on the default for this switch being on.
                enabled.reset();
                DisabledDarts.refreshRecipes(server, false);
            }
            h.assertTrue(displays(server, normal) > 0,
                    "re-enabled Sleepy Dart is missing from the recipe book");
            // The spawned trader is removed so it does not outlive the test.
            trader.discard();
            h.succeed();
        });

        // The TOML file carries a default/range comment per entry; on load an
        // out-of-range value is clamped, an invalid one is reset to its default,
        // and the fixed values are written back to the file.
        FwipGameTests.test("config/toml_comments_and_validation", h -> {
            // The full set of values, taken as strings, is re-applied in finally and compared at
            // the end, so the live config ends as it began.
            Map<String, String> before = FwipConfig.SERVER.snapshot();
            Path tmp = null;
            try {
                // A temp file keeps the real config file out of the test.
                tmp = Files.createTempFile("fwip-config-test", ".toml");
                FwipConfig.SERVER.save(tmp);
                String text = Files.readString(tmp, StandardCharsets.UTF_8);
                String table = "[darts." + DartTypes.FROST.path() + "]";
                h.assertTrue(text.contains(table), "no " + table + " table");
                // Only the text from the Frost table header onward is searched, so a matching line
                // in an earlier table cannot satisfy the checks.
                String frost = text.substring(text.indexOf(table));
                h.assertTrue(frost.contains("# default: 200 (ticks) | range:"),
                        "stack duration has no default/range comment");
                // The leading newline ties the match to the start of a line, so a longer key
                // ending in "stackDuration" would not count.
                h.assertTrue(frost.contains("\nstackDuration = 200"), "stack duration not written");
                // Corrupt the file by hand: an out-of-range number and a non-number.
                String edited = text.replace("\nstackDuration = 200", "\nstackDuration = -50")
                        .replace("\nmaxStacks = 5", "\nmaxStacks = \"banana\"");
                // The damaged text replaces the saved file before it is loaded back.
                Files.writeString(tmp, edited, StandardCharsets.UTF_8);
                // Loading must both correct the values in memory and write the corrections back to
                // tmp, which the rewrite check below reads.
                FwipConfig.SERVER.load(tmp, null);
                ConfigValue<?> dur = FwipConfig.SERVER.get("darts." + DartTypes.FROST.path() + ".stackDuration");
                ConfigValue<?> max = FwipConfig.SERVER.get("darts." + DartTypes.FROST.path() + ".maxStacks");
                // A stored -50 lies below the allowed range and is expected to be raised to its
                // lower bound, read back as "0".
                h.assertTrue(dur != null && "0".equals(dur.asString()),
                        "out-of-range value not clamped: " + (dur == null ? null : dur.asString()));
                // "banana" cannot be read as a number, so the entry must equal its default. The
                // comparison goes through String.valueOf because asString yields text.
                h.assertTrue(max != null && String.valueOf(max.defaultValue()).equals(max.asString()),
                        "invalid value not reset to its default");
                // Both fixes must have been written back over the damaged file.
                String rewritten = Files.readString(tmp, StandardCharsets.UTF_8);
                h.assertTrue(rewritten.contains("\nstackDuration = 0")
                                && rewritten.contains("\nmaxStacks = 5"),
                        "the file was not rewritten with the fixed values");
            } catch (IOException e) {
                // The exception is rethrown unchecked so the test fails with the real cause.
                throw new RuntimeException(e);
            } finally {
                // The snapshot is re-applied even when an assertion failed, so later tests never
                // see the clamped or reset values.
                FwipConfig.SERVER.apply(before);
                if (tmp != null) {
                    try {
                        // A failed delete is ignored, since the temp file only matters for
                        // cleanup.
                        Files.deleteIfExists(tmp);
                    } catch (IOException ignored) {
                    }
                }
            }
            // This runs after the finally block and confirms the restore reproduced every value.
            h.assertTrue(FwipConfig.SERVER.snapshot().equals(before), "live config not restored");
            h.succeed();
        });

        // Every Fwip subtitle in sounds.json has an ".extra" description line in
        // the language file.
        FwipGameTests.test("config/every_subtitle_has_description", h -> {
            // A missing sounds.json yields an empty object, so every sound is skipped. A missing
            // language file fails on the format-string assertion.
            JsonObject sounds = json("/assets/fwip/sounds.json");
            JsonObject lang = json("/assets/fwip/lang/en_us.json");
            h.assertTrue(lang.has("fwip.subtitle.extra"), "no format string for described subtitles");
            List<String> missing = new ArrayList<>();
            // Iteration follows the registered sounds, so a sounds.json entry with no registered
            // sound is never checked.
            for (String name : FwipSounds.all().keySet()) {
                JsonObject s = sounds.has(name) ? sounds.getAsJsonObject(name) : null;
                // Sounds with no JSON entry or no subtitle need no description.
                if (s == null || !s.has("subtitle")) continue;
                String key = s.get("subtitle").getAsString();
                // Only keys under "subtitles.fwip." are required to have one: "subtitles.fwip.x"
                // needs "subtitles.fwip.x.extra". Subtitles borrowed from other namespaces are
                // exempt.
                if (key.startsWith("subtitles.fwip.") && !lang.has(key + ".extra")) missing.add(key);
            }
            h.assertTrue(missing.isEmpty(), "subtitles without an extra description: " + missing);
            h.succeed();
        });

        // Every Fwip effect emits a tint particle keyed by its own id and not
        // flagged as dust, and particle_colors.json lists each effect's color plus
        // the tracking-immunity mark. On a mismatch the expected file is logged.
        FwipGameTests.test("compat/particle_colors_cover_every_effect", h -> {
            JsonObject file = json("/assets/fwip/particle_colors.json");
            // A file without a "colors" object is treated as empty, so every expected id then
            // lands in bad.
            JsonObject colors = file.has("colors") ? file.getAsJsonObject("colors") : new JsonObject();
            // A TreeMap keeps the ids sorted, so the logged file comes out in a stable order.
            Map<String, String> expected = new TreeMap<>();
            List<String> bad = new ArrayList<>();
            for (Map.Entry<ResourceKey<MobEffect>, MobEffect> e : BuiltInRegistries.MOB_EFFECT.entrySet()) {
                Identifier id = e.getKey().identifier();
                // Effects from other namespaces are not covered by this file.
                if (!id.getNamespace().equals("fwip")) continue;
                // The particle an entity carrying this effect would emit.
                MobEffect effect = e.getValue();
                // A short 20-tick instance exists only so the effect can produce the particle
                // options it would use.
                ParticleOptions options = effect.createParticleOptions(
                        new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), 20));
                // Three cases fail: the options are not a TintParticle, the tint is keyed by
                // another id, or it is flagged as dust.
                if (!(options instanceof TintParticle tint)
                        || !tint.key().equals(id)
                        || tint.dust()) {
                    bad.add(id + " (not a keyed tint particle)");
                }
                // Only the low 24 bits are kept and printed as six lowercase hex digits, so a
                // colour of 0x00ff00 becomes "#00ff00".
                expected.put(id.toString(), String.format("#%06x", effect.getColor() & 0xffffff));
            }
            // tracking_immune is not an effect in this loop, but it must still be listed with this
            // fixed colour.
            expected.put(Fwip.id("tracking_immune").toString(), "#d83a2e");
            for (Map.Entry<String, String> e : expected.entrySet()) {
                // The case-insensitive match accepts uppercase hex in the file. Extra ids in the
                // file are not flagged.
                if (!colors.has(e.getKey()) || !colors.get(e.getKey()).getAsString().equalsIgnoreCase(e.getValue())) {
                    bad.add(e.getKey());
                }
            }
            if (!bad.isEmpty()) {
                // The expected map is rendered as JSON text so it can be copied over the
                // out-of-date file.
                StringBuilder sb = new StringBuilder("{\n  \"colors\": {\n");
                int i = 0;
                for (Map.Entry<String, String> e : expected.entrySet()) {
                    sb.append("    \"").append(e.getKey()).append("\": \"").append(e.getValue()).append('"');
                    // The comma goes after every entry but the last. With three entries, i equals
                    // 1 and 2 add ",\n" and i equals 3 adds "\n".
                    sb.append(++i < expected.size() ? ",\n" : "\n");
                }
                sb.append("  }\n}");
                Fwip.LOGGER.info("[fwip] expected particle_colors.json:\n{}", sb);
            }
            // bad holds both particle errors and colour mismatches.
            h.assertTrue(bad.isEmpty(), "particle_colors.json out of step with the effects: " + bad);
            h.succeed();
        });

        // A Fwip id a data pack removed must stay inert: a missing trade set adds
        // no offers, a missing loot table drops nothing, and a missing enchantment
        // reads as level 0.
        FwipGameTests.test("data/removed_data_is_harmless", h -> {
            ServerLevel level = h.getLevel();
            WanderingTrader trader = h.spawn(EntityTypes.WANDERING_TRADER, new BlockPos(8, 1, 8));
            trader.setNoAi(true);
            trader.getOffers().clear();
            // No trade set is registered under this id, and adding from it must leave the emptied
            // offer list empty.
            FwipTrades.add(trader, level, Fwip.id("removed_by_a_data_pack"));
            h.assertTrue(trader.getOffers().isEmpty(), "a missing trade set added offers");
            // The lookup must give a usable table for an unknown key, because getRandomItems is
            // called on it directly.
            LootTable table = level.getServer().reloadableRegistries().getLootTable(
                    ResourceKey.create(Registries.LOOT_TABLE, Fwip.id("gameplay/removed_by_a_data_pack")));
            // The chest parameter set needs an origin, so the centre of the test spot is supplied.
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(h.absolutePos(new BlockPos(8, 1, 8))))
                    .create(LootContextParamSets.CHEST);
            h.assertTrue(table.getRandomItems(params).isEmpty(), "a missing loot table dropped items");
            ItemStack blowgun = new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO));
            // An enchantment key that no registry entry matches must read as level 0 and not
            // throw.
            h.assertTrue(BlowgunItem.enchantLevel(level, blowgun,
                    ResourceKey.create(Registries.ENCHANTMENT, Fwip.id("removed_by_a_data_pack"))) == 0,
                    "a missing enchantment has a level");
            trader.discard();
            h.succeed();
        });

        // Block changes are checked against the shooter: an adventure-mode
        // shooter's Tar Dart prints nothing, a spectator may not place, and a
        // survival shooter's print appears as usual and is recorded in the Ledger.
        FwipGameTests.test("world/protection_as_the_shooter", h -> {
            ServerLevel level = h.getLevel();
            // The player is removed in finally through DartTestKit.leave, whatever happens in
            // between.
            ServerPlayer p = DartTestKit.realPlayer(h, 2.5, 2.5);
            try {
                BlockPos spot = h.absolutePos(new BlockPos(8, 1, 8));
                // The print goes on the spot above the floor block the dart hits, so placing is
                // checked at the spot and breaking at the floor.
                BlockPos floor = spot.below();
                BlockState print = TarDart.TAR_PRINT.get().defaultBlockState();
                // These first two checks establish that the player, still in its starting mode,
                // may edit both blocks.
                h.assertTrue(Protection.canPlace(level, spot, print, p, Direction.UP), "survival shooter refused");
                h.assertTrue(Protection.canBreak(level, floor, p), "survival shooter may not break");
                // An adventure-mode shooter prints nothing and uproots nothing.
                p.setGameMode(GameType.ADVENTURE);
                h.assertFalse(Protection.canPlace(level, spot, print, p, Direction.UP), "adventure shooter may place");
                h.assertFalse(Protection.canBreak(level, floor, p), "adventure shooter may break");
                // The hit must still return an outcome when the shooter is refused. The world
                // check after it confirms nothing was printed.
                BlockOutcome out = DartBehaviors.get(DartTypes.TAR).onHitBlock(tarHit(level, floor, p));
                h.assertTrue(out != null, "no outcome");
                h.assertTrue(!level.getBlockState(spot).is(TarDart.TAR_PRINT.get()), "an adventure shooter's Tar Dart printed");
                // A spectator may not change the world either.
                p.setGameMode(GameType.SPECTATOR);
                h.assertFalse(Protection.canPlace(level, spot, print, p, Direction.UP), "spectator shooter may place");
                // Survival behaviour untouched: the same shot prints as always.
                p.setGameMode(GameType.SURVIVAL);
                // The same hit on the same floor, with only the game mode changed, must now place
                // the print.
                DartBehaviors.get(DartTypes.TAR).onHitBlock(tarHit(level, floor, p));
                h.assertTrue(level.getBlockState(spot).is(TarDart.TAR_PRINT.get()), "a survival shooter's Tar Dart did not print");
                h.assertTrue(WorldChangeLedger.isRecorded(level, spot), "the print is not in the Ledger");
                // The predicate limits restoring to entries owned by "fwip:tar_dart" that lie
                // within 4 blocks of the spot, leaving other entries alone.
                WorldChangeLedger.restoreAll(level, e -> "fwip:tar_dart".equals(e.owner()) && e.pos().closerThan(spot, 4));
                // The spot held nothing before the print, so restoring it leaves air.
                h.assertTrue(level.getBlockState(spot).isAir(), "the Ledger did not take the print back");
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // The dart light follows the same rule: an adventure-mode shooter's darts
        // light nothing, and survival lights are placed, recorded and removed
        // with their dart.
        FwipGameTests.test("world/spot_lights_as_the_shooter", h -> {
            ServerLevel level = h.getLevel();
            ServerPlayer p = DartTestKit.realPlayer(h, 2.5, 2.5);
            // The arrow starts as null so that finally only calls remove once an arrow exists.
            Arrow arrow = null;
            try {
                BlockPos spot = h.absolutePos(new BlockPos(8, 3, 8));
                arrow = new Arrow(EntityTypes.ARROW, level);
                // The light rule is decided through the arrow's owner, so switching the player's
                // mode switches the outcome.
                arrow.setOwner(p);
                p.setGameMode(GameType.ADVENTURE);
                LightTrail.keep(level, arrow, spot, 12);
                h.assertTrue(level.getBlockState(spot).isAir(), "an adventure shooter's dart placed a light");
                // The second call stands for the next tick and must not get round the refusal.
                LightTrail.keep(level, arrow, spot, 12); // re-place on the next tick: still nothing
                h.assertTrue(level.getBlockState(spot).isAir(), "an adventure shooter's dart placed a light on the second tick");
                p.setGameMode(GameType.SURVIVAL);
                // A fresh position one block higher is used for the allowed case.
                LightTrail.keep(level, arrow, spot.above(), 12);
                h.assertTrue(level.getBlockState(spot.above()).is(Blocks.LIGHT), "a survival shooter's dart placed no light");
                h.assertTrue(WorldChangeLedger.isRecorded(level, spot.above()), "the light is not in the Ledger");
                // Removing the arrow's light must turn its block back into air.
                LightTrail.remove(arrow);
                h.assertTrue(level.getBlockState(spot.above()).isAir(), "the light stayed after its dart went");
            } finally {
                // This runs again even after the remove above, so a failure midway still clears
                // any light.
                if (arrow != null) LightTrail.remove(arrow);
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // The Ledger puts back a replaced chest with its items and a replaced
        // water source once their entries are released or expire.
        FwipGameTests.test("world/ledger_restores_block_entity_and_fluid", h -> {
            ServerLevel level = h.getLevel();
            // The chest and water spots are set apart so their ledger entries do not touch each
            // other.
            BlockPos chestRel = new BlockPos(5, 1, 5);
            BlockPos waterRel = new BlockPos(10, 1, 10);
            BlockPos chest = h.absolutePos(chestRel);
            BlockPos water = h.absolutePos(waterRel);
            h.setBlock(chestRel, Blocks.CHEST);
            h.assertTrue(level.getBlockEntity(chest) instanceof ChestBlockEntity, "no chest");
            ((ChestBlockEntity) level.getBlockEntity(chest)).setItem(3, new ItemStack(Items.DIAMOND, 7));
            h.setBlock(waterRel, Blocks.WATER);
            UUID handle = WorldChangeLedger.newHandle();
            // The chest becomes a cobweb under a handle, with -1 as the fourth value. The test
            // expects it back once that handle is released.
            WorldChangeLedger.place(
                    level,
                    chest,
                    Blocks.COBWEB.defaultBlockState(),
                    "fwip:gametest",
                    -1,
                    handle,
                    3
            );
            // The water becomes ice with no handle and 10 as its fourth value. The test expects
            // this one back by expiry.
            WorldChangeLedger.place(level, water, Blocks.ICE.defaultBlockState(), "fwip:gametest", 10, null, 3);
            // With no block entity left in the world, the chest and its items can only return if
            // the ledger kept them.
            h.assertTrue(level.getBlockState(chest).is(Blocks.COBWEB)
                    && level.getBlockEntity(chest) == null, "chest not replaced");
            h.assertTrue(level.getBlockState(water).is(Blocks.ICE), "water not replaced");
            WorldChangeLedger.releaseHandle(handle);
            // The checks are repeated until they all pass, because restoring may happen on a later
            // tick.
            h.succeedWhen(() -> {
                BlockEntity blockEntity = level.getBlockEntity(chest);
                h.assertTrue(blockEntity instanceof ChestBlockEntity c
                        && c.getItem(3).is(Items.DIAMOND) && c.getItem(3).getCount() == 7,
                        "chest or its items not restored");
                h.assertTrue(
                        level.getFluidState(water).isSource()
                                && level.getBlockState(water).is(Blocks.WATER),
                        "water source not restored"
                );
                // Once restored, both entries must be gone from the ledger.
                h.assertTrue(!WorldChangeLedger.isRecorded(level, chest)
                        && !WorldChangeLedger.isRecorded(level, water), "ledger entries left");
            });
        });
    }

    /** A downward Tar Dart hit on the top of {@code floor}, shot by {@code shooter}. */
    private static DartBlockHit tarHit(ServerLevel level, BlockPos floor, ServerPlayer shooter) {
        // This is the top centre of the floor block: a floor at (8,0,8) gives (8.5,1.0,8.5). It is
        // paired with a straight-down direction.
        Vec3 at = Vec3.atCenterOf(floor).add(0, 0.5, 0);
        return new DartBlockHit(level, null, floor, Direction.UP, level.getBlockState(floor),
                at, new Vec3(0, -1, 0), shooter, DartTypes.TAR, false);
    }

    // ---- helpers ----

    private static int displays(MinecraftServer server, ResourceKey<Recipe<?>> key) {
        // A one-element array serves as the counter, since the lambda cannot assign a local
        // variable.
        int[] n = {0};
        // One count is added per recipe-book display the manager lists for the key, so 0 means the
        // recipe is not shown.
        server.getRecipeManager().listDisplaysForRecipe(key, d -> n[0]++);
        return n[0];
    }

    /** A bundled JSON file, or an empty object when it is missing or unreadable. */
    private static JsonObject json(String path) {
        // The path is taken from the classpath root, and try-with-resources closes the stream. A
        // null stream means the file is absent.
        try (InputStream in = ConfigCompatTests.class.getResourceAsStream(path)) {
            if (in == null) return new JsonObject();
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
