package com.milelor.fwip.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.motion.TrainDart;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Core mechanic tests: damage, sticking, pulling, the world-change ledger, commands, recipes, textures, sounds and effect icons. */
final class CoreTests {

    private CoreTests() {}

    /**
     * Shared between the damage listener and the test body. damageProbeTarget picks the one entity
     * whose damage is recorded, and NaN in damageProbeHealth means the hook has not fired for it
     * yet.
     */
    private static boolean damageProbeInstalled;
    private static @Nullable LivingEntity damageProbeTarget;
    private static float damageProbeHealth = Float.NaN;

    static void register() {
        // Sanity: the test structure block actually placed a floor. Diagnostics name what went wrong.
        FwipGameTests.test("core/arena_floor", h -> {
            // Samples x and z at 0, 5, 10 and 15, which is 16 points across the 16 by 16 floor.
            for (int x = 0; x < 16; x += 5) {
                for (int z = 0; z < 16; z += 5) {
                    BlockPos p = new BlockPos(x, 0, z);
                    if (!h.getBlockState(p).is(Blocks.SMOOTH_STONE)) {
                        // The template is looked up only after a miss, so the failure message can
                        // say whether it loaded and how much smooth stone it holds.
                        Optional<StructureTemplate> template = h.getLevel().getStructureTemplateManager()
                            .get(Identifier.fromNamespaceAndPath("fwip", "gametest/arena"));
                        String loaded = template
                            .map(t -> "size " + t.getSize() + ", smooth stone blocks "
                                + t.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), Blocks.SMOOTH_STONE).size())
                            .orElse("not loaded");
                        h.fail("arena floor at " + p + " is " + h.getBlockState(p)
                            + " (below: " + h.getBlockState(p.below()) + ", above: " + h.getBlockState(p.above())
                            + "); fwip:gametest/arena template: " + loaded);
                    }
                }
            }
            h.succeed();
        });

        // onLivingDamaged fires after the health has already been taken: health read inside the hook already includes the hit.
        // Checked on a mob and on a player.
        FwipGameTests.test("core/damaged_hook_after_health", h -> {
            // The flag is static and never cleared, so the damage listener is added on the first
            // run of this test only; later runs reuse it rather than adding another.
            if (!damageProbeInstalled) {
                damageProbeInstalled = true;
                FwipServerHooks.onDamaged((target, source, dealt) -> {
                    if (target == damageProbeTarget) damageProbeHealth = target.getHealth();
                });
            }
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            ServerPlayer player = DartTestKit.realPlayer(h, 12.0, 8.0);
            try {
                for (LivingEntity e : new LivingEntity[] {pig, player}) {
                    float before = e.getHealth();
                    damageProbeTarget = e;
                    damageProbeHealth = Float.NaN;
                    e.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 3.0F);
                    // Cleared straight after the hit so later damage to the same entity cannot
                    // overwrite the health that was read.
                    damageProbeTarget = null;
                    h.assertTrue(!Float.isNaN(damageProbeHealth),
                        "onLivingDamaged never fired for " + e.getType().getDescriptionId());
                    // The hook must see health after the 3 points are taken: an entity at 10
                    // before the hit must read 7 inside the hook, not 10.
                    DartTestKit.assertNear(h, damageProbeHealth, before - 3.0F, 0.0001,
                        "health seen inside onLivingDamaged for " + e.getType().getDescriptionId());
                }
            } finally {
                // Also cleared here so a failed assertion does not leave a target that damage in
                // later tests would keep writing to.
                damageProbeTarget = null;
                DartTestKit.leave(h, player);
            }
            h.succeed();
        });

        FwipGameTests.test("core/every_dart_has_texture", h -> {
            List<String> missing = new ArrayList<>();
            for (DartType t : built()) {
                if (!exists("/assets/fwip/textures/item/dart/" + t.path() + ".png"))
                    missing.add("item/" + t.path());
                if (!exists("/assets/fwip/textures/entity/dart/" + t.path() + ".png"))
                    missing.add("entity/" + t.path());
            }
            h.assertTrue(missing.isEmpty(), "missing dart textures: " + missing);
            h.succeed();
        });

        FwipGameTests.test("core/every_dart_has_barbed_texture", h -> {
            List<String> missing = new ArrayList<>();
            for (DartType t : built()) {
                if (!exists("/assets/fwip/textures/item/dart/" + t.path() + "_barbed.png"))
                    missing.add("item/" + t.path());
                if (!exists("/assets/fwip/textures/entity/dart/" + t.path() + "_barbed.png"))
                    missing.add("entity/" + t.path());
            }
            h.assertTrue(missing.isEmpty(), "missing barbed dart textures: " + missing);
            h.succeed();
        });

        // Every dart needs a plain and a barbed recipe. For tipped darts the shipped recipe data is checked too: a standard
        // dart makes 8, an absurd one 4.
        FwipGameTests.test("core/every_dart_has_recipe", h -> {
            RecipeManager recipes = h.getLevel().getServer().getRecipeManager();
            List<String> missing = new ArrayList<>();
            for (DartType t : built()) {
                for (String id : List.of(t.path(), "barbed/" + t.path())) {
                    var key = ResourceKey.create(Registries.RECIPE,
                        Identifier.fromNamespaceAndPath("fwip", id));
                    if (recipes.byKey(key).isEmpty()) missing.add(id);
                }
                if (t.tip() != null) {
                    JsonObject result = json("/data/fwip/recipe/" + t.path() + ".json")
                        .getAsJsonObject("result");
                    // A missing file or a missing result object gives count 1 here, so it is still
                    // reported as a wrong count. 1 is also the default when a recipe gives no
                    // count.
                    int count = result != null && result.has("count") ? result.get("count").getAsInt() : 1;
                    // Tipped standard darts must give 8 per craft and tipped absurd darts 4.
                    if (count != (t.isAbsurd() ? 4 : 8))
                        missing.add(t.path() + " gives " + count);
                }
            }
            h.assertTrue(missing.isEmpty(), "missing recipes: " + missing);
            h.succeed();
        });

        FwipGameTests.test("core/every_dart_has_config_page", h -> {
            List<String> missing = new ArrayList<>();
            for (DartType t : built())
                if (FwipConfig.SERVER.get("darts." + t.path() + ".enabled") == null)
                    missing.add(t.path());
            h.assertTrue(missing.isEmpty(), "darts without config page: " + missing);
            h.succeed();
        });

        // Both states of absurdDarts are checked: off, no absurd dart is enabled; on, each follows its own enabled switch.
        // The previous value is put back afterwards.
        FwipGameTests.test("core/absurd_darts_switch", h -> {
            boolean was = CoreValues.General.ABSURD_DARTS.on();
            List<String> bad = new ArrayList<>();
            try {
                for (boolean on : new boolean[] {false, true}) {
                    CoreValues.General.ABSURD_DARTS.setTyped(on);
                    for (DartType t : built()) {
                        // A dart counts as enabled only when its own switch is on and, if it is
                        // absurd, the global switch is on too.
                        boolean expected = DartBehaviors.get(t).enabled.on() && (!t.isAbsurd() || on);
                        if (DartBehaviors.isEnabled(t) != expected)
                            bad.add(t.path() + " with absurdDarts=" + on);
                    }
                }
            } finally {
                // Restored even when an exception is thrown, so later tests see the configured
                // value.
                CoreValues.General.ABSURD_DARTS.setTyped(was);
            }
            h.assertTrue(bad.isEmpty(), "absurdDarts switch: " + bad);
            // There are exactly 36 absurd darts, all Control.
            List<String> notControl = DartTypes.all().stream().filter(t -> t.isAbsurd() && !t.isControl())
                .map(DartType::path).toList();
            // Counted over every dart type, including absurd ones without a behaviour, unlike
            // built().
            h.assertTrue(DartTypes.all().stream().filter(DartType::isAbsurd).count() == 36 && notControl.isEmpty(),
                "36 absurd darts, all Control: " + notControl);
            h.succeed();
        });

        // Runs the commands through the server's dispatcher, so a renamed literal or argument fails here.
        FwipGameTests.test("core/darts_c_commands_dispatch", h -> {
            // Output is suppressed so command feedback stays out of the log. The source runs as
            // the server in the test level.
            CommandSourceStack src = h.getLevel().getServer().createCommandSourceStack()
                .withLevel(h.getLevel()).withSuppressedOutput();

            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 3, 3, false);
            Pig car = DartTestKit.mob(h, EntityTypes.PIG, 3, 5, false);
            Pig banker = DartTestKit.mob(h, EntityTypes.PIG, 7, 7, false);
            ServerPlayer p = DartTestKit.realPlayer(h, 5.5, 1.5);
            try {
                // The hit must report at least one target. couple, deposit and withdraw must each
                // return exactly 1.
                h.assertTrue(dispatch(h, src, "fwip dart hit train_dart " + loco.getStringUUID()) > 0,
                    "/fwip dart hit train_dart");
                h.assertTrue(dispatch(h, src, "fwip dart train couple " + loco.getStringUUID() + " " + car.getStringUUID()) == 1
                    && TrainDart.cars(loco).contains(car), "/fwip dart train couple");

                h.assertTrue(dispatch(h, src, "fwip dart hit knockback_bank_dart " + banker.getStringUUID()) > 0,
                    "/fwip dart hit knockback_bank_dart");
                h.assertTrue(dispatch(h, src, "fwip dart bank deposit " + banker.getStringUUID() + " 2") == 1,
                    "/fwip dart bank deposit");
                h.assertTrue(dispatch(h, src, "fwip dart bank withdraw " + banker.getStringUUID()) == 1,
                    "/fwip dart bank withdraw");

                // No constellation is built here, so only that the command dispatches is checked.
                dispatch(h, src, "fwip dart constellation check " + p.getScoreboardName());

                // The ledger commands: a bare list, a list with a dimension named, and a restore in another dimension.
                h.assertTrue(dispatch(h, src, "fwip ledger list") >= 0, "/fwip ledger list");
                dispatch(h, src, "fwip ledger list minecraft:overworld");
                dispatch(h, src, "fwip ledger restore minecraft:the_end");
            } finally {
                // Clears the train effect the hit put on loco, so it does not carry into other
                // tests.
                DartBehaviors.get(DartTypes.TRAIN).clearEffect(loco);
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // Checked against the effect registry itself, so a new fwip effect without an icon fails here.
        FwipGameTests.test("core/every_effect_has_icon", h -> {
            List<String> missing = new ArrayList<>();
            // Only effects in the fwip namespace need an icon.
            for (var e : BuiltInRegistries.MOB_EFFECT.entrySet()) {
                Identifier id = e.getKey().identifier();
                if (id.getNamespace().equals("fwip")
                    && !exists("/assets/fwip/textures/mob_effect/" + id.getPath() + ".png"))
                    missing.add(id.getPath());
            }
            h.assertTrue(missing.isEmpty(), "effects without an 18x18 icon: " + missing);
            h.succeed();
        });

        // Every sound event needs a sounds.json entry with a subtitle, and that subtitle key must be translated in en_us.
        // Checked against the registered sounds, not a list kept beside the test.
        FwipGameTests.test("core/every_sound_has_subtitle", h -> {
            JsonObject sounds = json("/assets/fwip/sounds.json");
            JsonObject lang = json("/assets/fwip/lang/en_us.json");
            List<String> bad = new ArrayList<>();
            for (String name : FwipSounds.all().keySet()) {
                JsonObject s = sounds.has(name) ? sounds.getAsJsonObject(name) : null;
                // The subtitle value must be a string key that en_us.json translates. A sound
                // missing from sounds.json counts as bad as well.
                if (s == null || !s.has("subtitle") || !lang.has(s.get("subtitle").getAsString()))
                    bad.add(name);
            }
            h.assertTrue(bad.isEmpty(), "sound events without a sounds.json entry + translated subtitle: " + bad);
            h.succeed();
        });

        FwipGameTests.test("core/smart_mobs_pull_non_barbed", h -> {
            // A fixed seed makes the mob's pull attempts the same on every run. The barbed test
            // uses seed 2.
            DartTestKit.seed(1);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            StuckDarts.add(v, DartTypes.PLAIN, false, StuckDarts.pointOnPart(v, BodyPart.LEFT_ARM), new float[] {180, 0}, BodyPart.LEFT_ARM, null);
            h.succeedWhen(() -> DartTestKit.assertStuck(h, v, 0));
        });

        // A pull interrupted once the dart is out but not yet finished (as an unload would): the dart must stay in hand and no
        // item may be dropped.
        FwipGameTests.test("core/pull_interrupted_by_unload_keeps_dart", h -> {
            DartTestKit.seed(1);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            StuckDart d = StuckDarts.add(v, DartTypes.PLAIN, false, StuckDarts.pointOnPart(v, BodyPart.LEFT_ARM), new float[] {180, 0}, BodyPart.LEFT_ARM, null);
            // Held in an array so the tick lambda can set it. Once set, every later tick returns
            // at once.
            boolean[] done = {false};
            h.onEachTick(() -> {
                // Acts only on the first tick where the dart has left the body's list while a pull
                // is still running, which is when it is in the mob's hand.
                if (done[0] || !StuckDarts.list(v).isEmpty() || !PullManager.isBusy(v)) return;
                done[0] = true;
                PullManager.forget(v); // interrupts the running pull
                // The stuck list is empty at this point, so finding the serial here means the dart
                // is still held rather than lost.
                h.assertTrue(StuckDarts.bySerial(v, d.serial()) != null, "the interrupted pull lost the dart in hand");
                h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class,
                    v.getBoundingBox().inflate(8)).isEmpty(), "the interrupted pull spawned an item");
                h.succeed();
            });
        });

        // A mob with NoAI never pulls its dart out.
        FwipGameTests.test("core/noai_mob_does_not_pull", h -> {
            DartTestKit.seed(1);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, false);
            StuckDarts.add(v, DartTypes.PLAIN, false, StuckDarts.pointOnPart(v, BodyPart.LEFT_ARM), new float[] {180, 0}, BodyPart.LEFT_ARM, null);
            // 200 ticks is 10 seconds at 20 ticks a second, long enough for a mob with AI to have
            // started a pull.
            h.runAfterDelay(200, () -> {
                h.assertTrue(StuckDarts.list(v).size() == 1 && !PullManager.isBusy(v), "a NoAI villager pulled its dart");
                h.succeed();
            });
        });

        FwipGameTests.test("core/smart_mobs_fail_barbed", h -> {
            DartTestKit.seed(2);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            StuckDart d = StuckDarts.add(v, DartTypes.PLAIN, true, StuckDarts.pointOnPart(v, BodyPart.BODY), new float[] {180, 0}, BodyPart.BODY, null);
            // Retried each tick, so this passes once a tug has been refused while the barbed dart
            // is still in the body.
            h.succeedWhen(() -> {
                StuckDart now = StuckDarts.bySerial(v, d.serial());
                h.assertTrue(now != null, "barbed dart was pulled out");
                h.assertTrue(now.pullRefused(), "no failed tug yet");
            });
        });

        FwipGameTests.test("core/ledger_restores_after_crash", h -> {
            BlockPos rel = new BlockPos(4, 1, 4);
            BlockPos abs = h.absolutePos(rel);
            h.setBlock(rel, Blocks.OAK_PLANKS);
            UUID handle = WorldChangeLedger.newHandle();
            // A block placed under a handle; releasing the handle leaves the entry orphaned, as a crash would, and the
            // original block must come back.
            WorldChangeLedger.place(h.getLevel(), abs, Blocks.COBWEB.defaultBlockState(), "fwip:gametest", -1, handle, 3);
            h.assertTrue(h.getLevel().getBlockState(abs).is(Blocks.COBWEB), "ledger did not place the temporary block");
            // Releasing the handle with the entry still recorded leaves it orphaned, and the
            // ledger must then bring back the planks on its own.
            WorldChangeLedger.releaseHandle(handle); // crash = handle gone
            h.succeedWhen(() -> {
                h.assertTrue(h.getLevel().getBlockState(abs).is(Blocks.OAK_PLANKS), "original block not restored");
                h.assertTrue(!WorldChangeLedger.isRecorded(h.getLevel(), abs), "ledger entry not cleared");
            });
        });

        // A due entry found on chunk load is not restored inside the chunk-load event itself, but afterwards.
        FwipGameTests.test("core/ledger_chunk_load_restore_is_queued", h -> {
            BlockPos abs = h.absolutePos(new BlockPos(3, 1, 3));
            WorldChangeLedger.place(h.getLevel(), abs, Blocks.GLASS.defaultBlockState(), "fwip:gametest", 100000);
            // Moves the expiry to -1 so the entry is already due when the chunk-load handler sees
            // it. The 100000 above keeps it from coming due earlier.
            WorldChangeLedger.setExpiry(h.getLevel(), abs, -1);
            // The handler is called directly. The restore must not happen inside this call.
            FwipCommon.onChunkLoad(h.getLevel(), h.getLevel().getChunk(abs));
            // Checked in the same tick as the handler call, so the glass must still be there.
            h.assertTrue(h.getLevel().getBlockState(abs).is(Blocks.GLASS),
                "the ledger restored inside the chunk-load event");
            h.succeedWhen(() -> {
                h.assertTrue(h.getLevel().getBlockState(abs).isAir(),
                    "the due entry was not restored after the chunk load");
                h.assertTrue(!WorldChangeLedger.isRecorded(h.getLevel(), abs), "ledger entry not cleared");
            });
        });

        // Both the compact and the legacy save must round-trip every entry unchanged.
        //
        // Three kinds of entry go through: a placed block with an expiry, a placed block under a handle, and a taken chest
        // whose block entity has to come back with its contents.
        FwipGameTests.test("core/ledger_compact_save", h -> {
            ServerLevel level = h.getLevel();
            BlockPos a = h.absolutePos(new BlockPos(2, 1, 2));
            BlockPos b = h.absolutePos(new BlockPos(3, 1, 2));
            BlockPos c = h.absolutePos(new BlockPos(4, 1, 2));
            h.setBlock(new BlockPos(4, 1, 2), Blocks.CHEST);
            var chestEntity = level.getBlockEntity(c);
            if (chestEntity instanceof ChestBlockEntity chest)
                chest.setItem(0, new ItemStack(Items.DIAMOND, 3));

            UUID handle = WorldChangeLedger.newHandle();
            WorldChangeLedger.place(level, a, Blocks.GLASS.defaultBlockState(), "fwip:gametest/a", 100000);
            WorldChangeLedger.place(level, b, Blocks.GLASS.defaultBlockState(), "fwip:gametest/b", -1, handle, 3);
            // The chest is taken away (replaced by air); its block entity is kept in the entry.
            WorldChangeLedger.take(level, c, Blocks.AIR.defaultBlockState(), "fwip:gametest/a", null, 3);

            // The compact format is checked first, then the legacy one, against the same three
            // entries.
            for (boolean legacy : new boolean[] {false, true}) {
                Map<BlockPos, WorldChangeLedger.Entry> back = new HashMap<>();
                for (WorldChangeLedger.Entry e : WorldChangeLedger.testRoundTrip(level, legacy)) back.put(e.pos(), e);
                for (BlockPos p : new BlockPos[] {a, b, c}) {
                    // The live ledger entry is the reference, so testRoundTrip must leave the
                    // recorded entries as they are.
                    WorldChangeLedger.Entry was = WorldChangeLedger.entry(level, p);
                    WorldChangeLedger.Entry now = back.get(p);
                    h.assertTrue(was != null && now != null, (legacy ? "legacy" : "compact") + " save lost the entry at " + p);
                    // Block states are compared by identity because Minecraft keeps one canonical
                    // instance per state.
                    h.assertTrue(was.original() == now.original() && was.placed() == now.placed()
                            && was.owner().equals(now.owner()) && was.expiry() == now.expiry()
                            && was.handle().equals(now.handle()) && was.blockEntity().equals(now.blockEntity()),
                        (legacy ? "legacy" : "compact") + " save changed the entry at " + p + ": " + was + " -> " + now);
                }
            }

            // Restore everything and check the chest came back with its contents.
            WorldChangeLedger.restore(level, a);
            WorldChangeLedger.restore(level, b);
            WorldChangeLedger.restore(level, c);
            // Released only after the three restores, so the entry at b is restored here and not
            // through the orphaned-handle path.
            WorldChangeLedger.releaseHandle(handle);
            var restoredEntity = level.getBlockEntity(c);
            h.assertTrue(restoredEntity instanceof ChestBlockEntity restoredChest
                    && restoredChest.getItem(0).is(Items.DIAMOND),
                "the chest did not come back with its diamonds");
            h.succeed();
        });

        // A dart stuck in a block must take its light from a position outside that block, or it goes dark.
        FwipGameTests.test("core/dart_flight_sticks_in_block", h -> {
            // A plank column at x 14, y 1 to 4. The shot at height 2.5 meets its near face at x
            // 14.0, which is the aim point.
            for (int y = 1; y <= 4; y++) h.setBlock(new BlockPos(14, y, 8), Blocks.OAK_PLANKS);
            Vec3 from = h.absoluteVec(new Vec3(2.5, 2.5, 8.5));
            Vec3 to = h.absoluteVec(new Vec3(14.0, 2.5, 8.5));
            ItemStack stack = new ItemStack(FwipItems.dart(DartTypes.PLAIN));
            // The same call every dart is fired with, not a reproduction of it here: see DartShots.fireAt.
            DartEntity dart =
                DartShots.fireAt(h.getLevel(), from, to, null, stack, false, 3.0);
            h.succeedWhen(() -> {
                h.assertTrue(dart.isAlive() && dart.isInGroundPublic(), "dart did not stick in the block");
                // The light probe must sit outside the block the dart is stuck in, so the block at
                // that position must be air.
                BlockPos probe = BlockPos.containing(dart.getLightProbePosition(1.0F));
                h.assertTrue(h.getLevel().getBlockState(probe).isAir(),
                    "a dart in a block reads its light inside the block at " + probe);
            });
        });
    }

    /**
     * A command that fails to parse fails the test; the message carries the command and what the dispatcher said.
     */
    private static int dispatch(GameTestHelper h, CommandSourceStack src, String command) {
        try {
            // Returns the count the command reported. A parse failure throws instead of returning.
            return h.getLevel().getServer().getCommands().getDispatcher().execute(command, src);
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException("/" + command + " failed: " + e.getMessage(), e);
        }
    }

    /** All standard darts, plus the absurd darts that have a registered behaviour. */
    private static List<DartType> built() {
        Collection<DartType> registered = DartBehaviors.registeredTypes();
        // Absurd darts with no registered behaviour are left out, so the texture, recipe and
        // config checks do not fail on them.
        return DartTypes.all().stream().filter(t -> !t.isAbsurd() || registered.contains(t)).toList();
    }

    private static boolean exists(String path) {
        // A null stream means the resource is not on the classpath. The stream is closed straight
        // away.
        try (InputStream in = CoreTests.class.getResourceAsStream(path)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** A shipped data file, read off the classpath. Absent or unreadable reads as empty, so the assertion that needed it fails instead of throwing somewhere unrelated. */
    private static JsonObject json(String path) {
        try (InputStream in = CoreTests.class.getResourceAsStream(path)) {
            // An empty object lets has and getAsJsonObject report the key as absent instead of
            // throwing.
            if (in == null) return new JsonObject();
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    static boolean isImplemented(DartType t) {
        return DartBehaviors.has(t);
    }
}
