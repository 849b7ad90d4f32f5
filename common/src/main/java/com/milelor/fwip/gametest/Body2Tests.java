/*
 * Registers game tests for eight dart kinds (barnacle, disarming, slime, tar, brittle, hiccup,
 * molting and confetti), run against spawned mobs, mock players or blocks in the test structure.
 * register() calls one private method per kind, plus a group of on-block and barbed checks, and
 * each of those passes named lambdas to FwipGameTests.test. The helpers at the top build the
 * inputs these lambdas share: a cast behaviour lookup, an effect holder, a synthetic block hit,
 * the floor height in column (8, 8), a direct hit along a chosen direction and a survival mock
 * player. Timed checks use runAfterDelay for fixed ticks and succeedWhen for conditions that must
 * hold eventually.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.body.BarnacleDart;
import com.milelor.fwip.dart.behavior.body.BrittleDart;
import com.milelor.fwip.dart.behavior.body.ConfettiDart;
import com.milelor.fwip.dart.behavior.body.ConfettiDecal;
import com.milelor.fwip.dart.behavior.body.HiccupDart;
import com.milelor.fwip.dart.behavior.body.MoltingDart;
import com.milelor.fwip.dart.behavior.body.MoltingHusk;
import com.milelor.fwip.dart.behavior.body.SlimeDart;
import com.milelor.fwip.dart.behavior.body.TarDart;
import com.milelor.fwip.dart.behavior.body.TarPrintBlock;
import com.milelor.fwip.mixin.HiccupCreeperAccessor;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers and test registrations, so every test builds its own entities and
 * local state inside its lambda.
 */
public final class Body2Tests {
    private Body2Tests() {}

    /**
     * Looks up the behaviour registered for the dart type and casts it to the concrete class a
     * test needs, such as BarnacleDart for totalStage. If the registered behaviour is of another
     * class, Class.cast throws ClassCastException and the test fails.
     */
    private static <T extends DartBehavior> T behavior(DartType type, Class<T> klass) {
        return klass.cast(DartBehaviors.get(type));
    }

    /**
     * Returns the effect holder that the type's own behaviour reports, so assertions compare
     * against the same holder the behaviour applies instead of a hard-coded effect.
     */
    private static Holder<MobEffect> effect(DartType type) {
        return DartBehaviors.get(type).effectHolder();
    }

    /**
     * Builds a DartBlockHit as if a dart of the given type had struck one face of the block at
     * structure-relative (x, y, z), so tests can call onHitBlock directly without firing a
     * projectile.
     */
    private static DartBlockHit blockHit(GameTestHelper helper, DartType type, int x, int y, int z, Direction face) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(x, y, z));
        // The impact point is the block centre pushed half a block along the face normal, which
        // puts it on the face itself. For Direction.UP on the block at relative (8, 0, 8), the
        // centre (8.5, 0.5, 8.5) plus (0, 0.5, 0) gives (8.5, 1.0, 8.5), after translation to
        // absolute coordinates.
        Vec3 at = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // The motion vector is the opposite of the face normal, so the hit reads as a dart
        // travelling into the face. The block state is read at the absolute position at the moment
        // of the call.
        return new DartBlockHit(level, null, pos, face, level.getBlockState(pos), at,
                Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()), null, type, false);
    }

    /**
     * Scans column (8, 8) from relative y 3 down to -3 and returns the first y whose block isn't
     * air. A structure with its floor at y 0 returns 0, and entities then stand at y 1. If the
     * whole range is air, it falls back to 0.
     */
    private static int floor(GameTestHelper helper) {
        for (int y = 3; y >= -3; y--) {
            if (!helper.getBlockState(new BlockPos(8, y, 8)).isAir()) return y;
        }
        return 0;
    }

    /** Hit the target directly, with the dart flying along the given direction. */
    private static void hitDir(GameTestHelper helper, DartType type, LivingEntity target, boolean barbed,
                               Vec3 dir) {
        // The damage is the configured base firing damage, with the barbed bonus added only when
        // barbed is true, so a caller gets the same number a fired dart of that kind would carry.
        float dmg = (float) (CoreValues.Firing.BASE_DAMAGE.d() + (barbed ? CoreValues.Barbed.DAMAGE_BONUS.d() : 0.0));
        // The flight direction is set by the caller. The disarming tests pass (1, 0, 0), so the
        // knocked-loose item's offset can be measured along x alone.
        DartHits.applyDirect(helper.getLevel(), type, target, null, barbed, dmg, dir);
    }

    /**
     * Creates a survival-mode mock player at the centre of block (x, z), at relative height 1.0,
     * facing yaw 0 and pitch 0. The player tests use it to check player-specific durations, armour
     * wear and item pickup.
     */
    private static Player survivalPlayer(GameTestHelper helper, int x, int z) {
        Player p = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3 at = helper.absoluteVec(new Vec3(x + 0.5, 1.0, z + 0.5));
        p.snapTo(at.x, at.y, at.z, 0f, 0f);
        return p;
    }

    /**
     * Each group method passes named test bodies to FwipGameTests.test. The bodies are lambdas and
     * run only when they are invoked with a GameTestHelper, not during register itself.
     */
    public static void register() {
        barnacle();
        disarming();

        slime();

        tar();

        brittle();

        hiccup();

        molting();

        confetti();

        onBlockAndBarbed();
    }

    /** The dart just sticks on a block and places nothing. */
    private static void sticks(GameTestHelper helper, DartType type) {
        // Fires the type's block behaviour at the top face of the floor block in column (8, 8) and
        // requires BlockOutcome.STICK. The second check confirms that the block directly above the
        // floor stayed air, so a behaviour that returns STICK but still places something fails.
        BlockOutcome out = DartBehaviors.get(type).onHitBlock(blockHit(helper, type, 8, floor(helper), 8, Direction.UP));
        helper.assertTrue(out == BlockOutcome.STICK, type.path() + " on a block should just stick, got " + out);
        helper.assertTrue(helper.getBlockState(new BlockPos(8, floor(helper) + 1, 8)).isAir(),
                "nothing placed on the block");
        helper.succeed();
    }

    // ===========================================================================================
    // On-block and barbed variants.
    // ===========================================================================================

    private static void onBlockAndBarbed() {
        // Six kinds share the plain stick-on-block check. Tar and confetti are not in this list
        // because their own on-block tests expect CONSUMED, followed by a placed patch or a burst
        // of decals.
        FwipGameTests.test("dart/barnacle_dart_on_block", helper -> sticks(helper, DartTypes.BARNACLE));
        FwipGameTests.test("dart/disarming_dart_on_block", helper -> sticks(helper, DartTypes.DISARMING));
        FwipGameTests.test("dart/slime_dart_on_block", helper -> sticks(helper, DartTypes.SLIME));
        FwipGameTests.test("dart/brittle_dart_on_block", helper -> sticks(helper, DartTypes.BRITTLE));
        FwipGameTests.test("dart/hiccup_dart_on_block", helper -> sticks(helper, DartTypes.HICCUP));
        FwipGameTests.test("dart/molting_dart_on_block", helper -> sticks(helper, DartTypes.MOLTING));

        FwipGameTests.test("dart/brittle_dart_barbed", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(helper, DartTypes.BRITTLE, pig, null, true);
            // A barbed impact is expected to remove 2.5 health, half a point more than the 2.0
            // impact-only loss the boss disarming test expects. The brittle effect must still land
            // on top of it.
            DartTestKit.assertNear(helper, before - pig.getHealth(), 2.5, 0.01, "barbed impact");
            DartTestKit.assertEffect(helper, pig, effect(DartTypes.BRITTLE), true);
            // StuckDarts.list(pig).get(0) needs at least one stuck dart. An empty list throws
            // IndexOutOfBoundsException, which fails the test as surely as the assertion would.
            helper.assertTrue(StuckDarts.list(pig).get(0).barbed(), "dart not barbed");
            helper.succeed();
        });

        FwipGameTests.test("dart/molting_dart_barbed", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.MOLTING, pig, null, true);
            // A barbed molting dart must still shed exactly one husk, counted as the MoltingHusk
            // entities inside the test bounds.
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(MoltingHusk.class, helper.getBounds()).size() == 1,
                    "barbed dart still sheds a husk");
            helper.assertTrue(StuckDarts.list(pig).get(0).barbed(), "dart not barbed");
            helper.succeed();
        });

        FwipGameTests.test("dart/confetti_dart_barbed", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.CONFETTI, pig, null, true);
            DartTestKit.assertEffect(helper, pig, effect(DartTypes.CONFETTI), true);
            helper.assertTrue(StuckDarts.list(pig).get(0).barbed(), "dart not barbed");
            helper.succeed();
        });

        FwipGameTests.test("dart/tar_dart_barbed", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.TAR, pig, null, true);
            DartTestKit.assertEffect(helper, pig, effect(DartTypes.TAR), true);
            helper.assertTrue(StuckDarts.list(pig).get(0).barbed(), "dart not barbed");
            helper.succeed();
        });

        FwipGameTests.test("dart/confetti_dart_boss", helper -> {
            ElderGuardian g = DartTestKit.mob(helper, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.CONFETTI, g);
            MobEffectInstance inst = g.getEffect(effect(DartTypes.CONFETTI));
            // The elder guardian is treated as a boss here. The expected 50 ticks is a quarter of
            // the 200-tick trail that the plain confetti test expects on a pig.
            helper.assertTrue(inst != null && inst.getDuration() == 50, "boss: x0.25 duration (50)");
            helper.succeed();
        });
    }

    // ===========================================================================================
    // Barnacle — the growing cluster, scraping, falling off, pulling.
    // ===========================================================================================

    private static void barnacle() {
        FwipGameTests.test("dart/barnacle_dart", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            // Jump strength is read before the hit, so the stage-5 check compares against this
            // pig's own base value rather than a constant.
            double jump0 = pig.getAttributeValue(Attributes.JUMP_STRENGTH);
            DartTestKit.hit(helper, DartTypes.BARNACLE, pig);
            DartTestKit.assertStuck(helper, pig, 1);
            // At 45 ticks the cluster must be exactly stage 1, and at 205 ticks exactly stage 5.
            // Both delays sit 5 ticks past 40 and 200, so a check never lands right on a stage
            // boundary if a stage takes 40 ticks.
            helper.runAfterDelay(45, () -> {
                StuckDart d = StuckDarts.list(pig).get(0);
                helper.assertTrue(d.stage() == 1, "barnacle stage after 45 ticks: expected 1, got " + d.stage());
                var slow = pig.getEffect(MobEffects.SLOWNESS);
                // Amplifier 0 is Slowness I. At stage 5 the expected amplifier is 4, so at both
                // checks the amplifier equals the stage minus one.
                helper.assertTrue(slow != null && slow.getAmplifier() == 0, "stage 1 should give Slowness I");
                DartTestKit.assertEffect(helper, pig, effect(DartTypes.BARNACLE), true);
            });
            helper.runAfterDelay(205, () -> {
                StuckDart d = StuckDarts.list(pig).get(0);
                helper.assertTrue(d.stage() == 5, "barnacle stage after 205 ticks: expected 5, got " + d.stage());
                var slow = pig.getEffect(MobEffects.SLOWNESS);
                helper.assertTrue(slow != null && slow.getAmplifier() == 4, "stage 5 should give Slowness V");
                // Jump strength must equal the starting value times sqrt(0.5), about 0.7071 of the
                // original. A start of 0.42 gives about 0.297, within 0.0001.
                DartTestKit.assertNear(helper, pig.getAttributeValue(Attributes.JUMP_STRENGTH),
                        jump0 * Math.sqrt(0.5), 0.0001, "jump strength at stage 5");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/barnacle_dart_water", helper -> {
            // Water is placed at the pig's spawn spot first. Per the assertion message a stage
            // takes 20 ticks in water, so 25 ticks must reach at least stage 1, while the land
            // test waits 45 ticks for its first stage.
            helper.setBlock(8, 1, 8, Blocks.WATER);
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.BARNACLE, pig);
            helper.runAfterDelay(25, () -> {
                int stage = StuckDarts.list(pig).get(0).stage();
                helper.assertTrue(stage >= 1, "in water a stage takes 20 ticks, stage after 25 ticks is " + stage);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/barnacle_dart_scrape", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            BarnacleDart barnacle = behavior(DartTypes.BARNACLE, BarnacleDart.class);
            // applyEffect sets up the cluster without a dart hit. The assertion below treats the
            // starting stage as 3, so the scrape can be measured from a known size.
            barnacle.applyEffect(pig, null, 600, 3);
            // Every tick the pig is flagged as colliding horizontally and pushed along +x, so to
            // the behaviour it looks like grinding against a wall. Both are set again each tick
            // because the pig's own movement update recomputes the collision flag and changes its
            // velocity.
            helper.onEachTick(() -> {
                pig.horizontalCollision = true;
                pig.setDeltaMovement(0.1, 0.0, 0.0);
            });
            helper.runAfterDelay(25, () -> {
                // After 25 ticks exactly one stage should be gone, which the message ties to 20
                // ticks against a wall. A second scrape would need 40 ticks.
                int total = barnacle.totalStage(pig);
                helper.assertTrue(total == 2, "20 ticks against a wall should scrape one stage off (3 -> 2), got " + total);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/barnacle_dart_falls_off", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            BarnacleDart barnacle = behavior(DartTypes.BARNACLE, BarnacleDart.class);
            // The 10 passed here, against 600 in the scrape test, is expected to run out within 15
            // ticks. The cluster's stage, its effect and the slowness it gives must all be gone
            // together.
            barnacle.applyEffect(pig, null, 10, 4);
            helper.runAfterDelay(15, () -> {
                helper.assertTrue(barnacle.totalStage(pig) == 0, "cluster should have fallen off");
                DartTestKit.assertEffect(helper, pig, effect(DartTypes.BARNACLE), false);
                DartTestKit.assertEffect(helper, pig, MobEffects.SLOWNESS, false);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/barnacle_dart_pull_cancel", helper -> {
            // Each seeded test passes its own value, so no two tests share a seed.
            DartTestKit.seed(5L);
            helper.assertTrue(DartTypes.BARNACLE.pullRule() == PullRule.CANCEL, "Barnacle's pull rule is Cancel");
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.BARNACLE, v);
            // succeedWhen runs the checks again on later ticks until all of them pass or the test
            // times out, so the pull is awaited rather than scheduled. A CANCEL pull must leave no
            // stuck dart, no barnacle effect and a total stage of 0.
            helper.succeedWhen(() -> {
                // Once the dart is pulled, the whole cluster is gone.
                DartTestKit.assertStuck(helper, v, 0);
                DartTestKit.assertEffect(helper, v, effect(DartTypes.BARNACLE), false);
                helper.assertTrue(behavior(DartTypes.BARNACLE, BarnacleDart.class).totalStage(v) == 0,
                        "pulled cluster still counted");
            });
        });

        FwipGameTests.test("dart/barnacle_dart_barbed", helper -> {
            DartTestKit.seed(6L);
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.BARNACLE, v, null, true);
            // At 130 ticks the barbed dart must still be stuck and its cluster at stage 3 or
            // higher, so the barbed variant keeps growing instead of being pulled out.
            helper.runAfterDelay(130, () -> {
                DartTestKit.assertStuck(helper, v, 1);
                helper.assertTrue(StuckDarts.list(v).get(0).barbed(), "dart not barbed");
                helper.assertTrue(StuckDarts.list(v).get(0).stage() >= 3, "barbed cluster should keep growing");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/barnacle_dart_boss_immune", helper -> {
            ElderGuardian w = DartTestKit.mob(helper, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.BARNACLE, w);
            // After 50 ticks, well past the 45 at which a pig is already at stage 1, the dart on
            // an elder guardian must still be at stage 0 and give no slowness.
            helper.runAfterDelay(50, () -> {
                helper.assertTrue(StuckDarts.list(w).get(0).stage() == 0, "no cluster grows on a boss");
                DartTestKit.assertEffect(helper, w, MobEffects.SLOWNESS, false);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/barnacle_dart_player", helper -> {
            Player p = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.BARNACLE, p);
            // The 45 ticks matches the pig test's stage-1 check, so a player must reach the first
            // stage on the same schedule.
            helper.runAfterDelay(45, () -> {
                helper.assertTrue(behavior(DartTypes.BARNACLE, BarnacleDart.class).totalStage(p) == 1,
                        "barnacles grow on players too");
                DartTestKit.assertEffect(helper, p, MobEffects.SLOWNESS, true);
                helper.succeed();
            });
        });
    }

    // ===========================================================================================
    // Disarming — the knock, the pop, getting the item back, the empty hand.
    // ===========================================================================================

    private static void disarming() {
        FwipGameTests.test("dart/disarming_dart", helper -> {
            DartTestKit.seed(11L);
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 4, 8, false);
            z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // The dart flies along +x, so the sword is expected to land on the +x side of the
            // zombie.
            hitDir(helper, DartTypes.DISARMING, z, false, new Vec3(1, 0, 0));
            helper.assertTrue(z.getMainHandItem().isEmpty(), "main hand not knocked loose");
            DartTestKit.assertEffect(helper, z, effect(DartTypes.DISARMING), true);
            // The item pops along the dart's direction.
            helper.runAfterDelay(40, () -> {
                List<ItemEntity> items = helper.getLevel().getEntitiesOfClass(ItemEntity.class, helper.getBounds(),
                        e -> e.getItem().is(Items.IRON_SWORD));
                helper.assertTrue(items.size() == 1, "expected the popped sword on the ground");
                // dx is the sword's offset from the zombie along x after 40 ticks. It must lie
                // between 1.6 and 4.6 blocks, and an item popped backwards would give a negative
                // dx and fail.
                double dx = items.get(0).getX() - z.getX();
                helper.assertValueInBetween(1.6, dx, 4.6, "pop distance along the dart's direction");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/disarming_dart_scramble", helper -> {
            DartTestKit.seed(12L);
            Vindicator v = DartTestKit.mob(helper, EntityTypes.VINDICATOR, 4, 8, true);
            v.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            hitDir(helper, DartTypes.DISARMING, v, false, new Vec3(1, 0, 0));
            helper.assertTrue(v.getMainHandItem().isEmpty(), "axe not knocked loose");
            // The vindicator is expected to get its own axe back eventually. In the same pass, the
            // disarming effect must be over and MobControl.mayAttack must allow attacks again, so
            // recovering the item also restores the mob.
            helper.succeedWhen(() -> {
                helper.assertTrue(v.getMainHandItem().is(Items.IRON_AXE), "vindicator has not got its axe back yet");
                DartTestKit.assertEffect(helper, v, effect(DartTypes.DISARMING), false);
                helper.assertTrue(MobControl.mayAttack(v), "vindicator still can't attack after getting its axe back");
            });
        });

        FwipGameTests.test("dart/disarming_dart_player_grab", helper -> {
            DartTestKit.seed(13L);
            Vindicator v = DartTestKit.mob(helper, EntityTypes.VINDICATOR, 4, 8, true);
            v.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            // The player stands 8 blocks along +x from the vindicator, on the side the axe pops
            // toward.
            Player p = survivalPlayer(helper, 12, 8);
            hitDir(helper, DartTypes.DISARMING, v, false, new Vec3(1, 0, 0));
            // The axe pops toward the player, who picks it up.
            helper.runAfterDelay(12, () -> {
                // At 12 ticks the axe is handed to the player through playerTouch, without waiting
                // for the player to walk into it. get(0) fails the test if no axe entity exists by
                // then.
                ItemEntity axe = helper.getLevel().getEntitiesOfClass(ItemEntity.class, helper.getBounds(),
                        e -> e.getItem().is(Items.IRON_AXE)).get(0);
                axe.playerTouch(p);
                helper.assertTrue(p.getInventory().contains(new ItemStack(Items.IRON_AXE)),
                        "the player should keep the grabbed axe");
            });
            // Four ticks after the grab, the vindicator must still be empty-handed and the
            // disarming effect must already have ended. The test expects losing the item to a
            // player to end the effect rather than leave the mob waiting for it.
            helper.runAfterDelay(16, () -> {
                helper.assertTrue(v.getMainHandItem().isEmpty(), "the vindicator can't get back an axe a player took");
                DartTestKit.assertEffect(helper, v, effect(DartTypes.DISARMING), false);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/disarming_dart_empty_hand", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(helper, DartTypes.DISARMING, pig);
            // An empty-handed target takes the impact plus extra damage, 2 + 2 = 4 health, and no
            // item entity may appear in the bounds.
            DartTestKit.assertNear(helper, before - pig.getHealth(), 4.0, 0.01, "empty-handed mob: 2 impact + 2 damage");
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class, helper.getBounds()).isEmpty(),
                    "nothing to knock loose");
            helper.succeed();
        });

        FwipGameTests.test("dart/disarming_dart_barbed", helper -> {
            Vindicator z = DartTestKit.mob(helper, EntityTypes.VINDICATOR, 4, 8, false);
            z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SHOVEL));
            float before = z.getHealth();
            DartTestKit.hit(helper, DartTypes.DISARMING, z, null, true);
            // 2.5 is the barbed impact. The vindicator wears no armour, so nothing reduces the
            // loss.
            DartTestKit.assertNear(helper, before - z.getHealth(), 2.5, 0.01, "barbed impact (no armour)");
            helper.assertTrue(z.getMainHandItem().isEmpty(), "barbed dart still disarms");
            helper.succeed();
        });

        FwipGameTests.test("dart/disarming_dart_pull_none", helper -> {
            helper.assertTrue(DartTypes.DISARMING.pullRule() == PullRule.NONE, "Disarming's pull rule is None");
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 4, 8, false);
            z.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            DartTestKit.hit(helper, DartTypes.DISARMING, z);
            // The pull is simulated by hand. The dart is first removed from the zombie's stuck
            // list by serial, then the behaviour's onPulled hook runs with a PullContext built
            // from the same zombie and dart, and the main hand must stay empty afterwards.
            StuckDart d = StuckDarts.list(z).get(0);
            StuckDarts.remove(z, d.serial());
            DartBehavior beh = DartBehaviors.get(DartTypes.DISARMING);
            beh.onPulled(new PullContext(helper.getLevel(), z, z, d, beh,
                    DartBehavior.reduceFactor(z), false));
            helper.assertTrue(z.getMainHandItem().isEmpty(), "pulling a Disarming Dart gives nothing back");
            helper.succeed();
        });

        FwipGameTests.test("dart/disarming_dart_boss_immune", helper -> {
            Warden w = DartTestKit.mob(helper, EntityTypes.WARDEN, 8, 8, false);
            float before = w.getHealth();
            DartTestKit.hit(helper, DartTypes.DISARMING, w);
            // A warden takes only the 2.0 impact. The empty-hand damage that brings a pig's loss
            // to 4.0 is not added, and no disarming effect is applied.
            DartTestKit.assertNear(helper, before - w.getHealth(), 2.0, 0.01,
                    "control dart on a boss: impact only, no empty-hand damage");
            DartTestKit.assertEffect(helper, w, effect(DartTypes.DISARMING), false);
            helper.succeed();
        });

        FwipGameTests.test("dart/disarming_dart_player", helper -> {
            Player p = survivalPlayer(helper, 4, 8);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK, 5));
            hitDir(helper, DartTypes.DISARMING, p, false, new Vec3(1, 0, 0));
            helper.assertTrue(p.getMainHandItem().isEmpty(), "player's main-hand item should drop (pvpDisarm on)");
            helper.runAfterDelay(40, () -> {
                List<ItemEntity> items = helper.getLevel().getEntitiesOfClass(ItemEntity.class, helper.getBounds(),
                        e -> e.getItem().is(Items.STICK));
                // The whole stack must drop as one item entity of count 5, landing 1.4 to 2.8
                // blocks along +x. That window is narrower and shorter than the zombie's 1.6 to
                // 4.6.
                helper.assertTrue(items.size() == 1 && items.get(0).getItem().getCount() == 5, "the whole stack drops");
                helper.assertValueInBetween(1.4, items.get(0).getX() - p.getX(), 2.8, "player drop distance");
                helper.succeed();
            });
        });
    }

    // ===========================================================================================
    // Slime — the bouncing, the landings, the smaller effect.
    // ===========================================================================================

    private static void slime() {
        FwipGameTests.test("dart/slime_dart", helper -> {
            // No AI, so the pig stays where it is dropped.
            Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
            DartTestKit.hit(helper, DartTypes.SLIME, pig);
            DartTestKit.assertEffect(helper, pig, effect(DartTypes.SLIME), true);
            // While the effect lasts, the fall damage multiplier must read 0 and the friction
            // modifier 0.05.
            DartTestKit.assertNear(helper, pig.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER), 0.0,
                    1.0E-6, "no fall damage");
            DartTestKit.assertNear(helper, pig.getAttributeValue(Attributes.FRICTION_MODIFIER), 0.05,
                    1.0E-6, "ice-like friction modifier");
            // Drop it from above the floor so it lands still falling and bounces.
            Vec3 top = helper.absoluteVec(new Vec3(8.5, floor(helper) + 6, 8.5));
            // Health is taken before the drop, so the final check can confirm the 5-block fall and
            // bounce cost nothing.
            float health = pig.getHealth();
            // One-element arrays hold the peak and the landed flag because the tick lambdas can't
            // assign captured local variables.
            double[] peakAfterLanding = {0};
            boolean[] landed = {false};
            // On tick 2 the pig is lifted to floor + 6, five blocks above where it stood at floor
            // + 1.
            helper.runAfterDelay(2, () -> pig.snapTo(top.x, top.y, top.z, 0f, 0f));
            helper.onEachTick(() -> {
                // Ticks before 4 are skipped because the pig starts on the ground. Counting that
                // first contact as a landing would record the drop from the lift as a bounce, with
                // a peak near 5 blocks.
                if (helper.getTick() < 4) return;
                if (pig.onGround()) {
                    landed[0] = true;
                } else if (landed[0]) {
                    // Height is measured from the top of the floor block: absolute y, minus the
                    // structure origin's y, minus floor, minus 1. A pig standing on a floor at 0
                    // gives 1 - 0 - 1 = 0.
                    peakAfterLanding[0] = Math.max(peakAfterLanding[0],
                            pig.getY() - helper.absoluteVec(Vec3.ZERO).y - floor(helper) - 1.0);
                }
            });
            helper.runAfterDelay(70, () -> {
                helper.assertTrue(landed[0], "pig never landed");
                // The first bounce must peak between 2.6 and 3.3 blocks, which brackets the
                // 3-block apex the physics test below computes.
                helper.assertValueInBetween(2.6, peakAfterLanding[0], 3.3, "first bounce height");
                DartTestKit.assertNear(helper, pig.getHealth(), health, 0.01, "no fall damage");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/slime_dart_bounce_physics", helper -> {
            // Step the launch velocity with gravity 0.08 and drag 0.98; the apex should be 3 blocks.
            double v = SlimeDart.bounceVelocity(3.0, 0.08, 0.98);
            double y = 0;
            // Each step adds the current vertical speed, then subtracts gravity and applies drag,
            // until the speed is no longer positive. For a launch speed of 0.5, the first step
            // adds 0.5, the next speed is (0.5 - 0.08) * 0.98 = 0.4116, then (0.4116 - 0.08) *
            // 0.98 ≈ 0.325, and so on.
            for (double vy = v; vy > 0; vy = (vy - 0.08) * 0.98) y += vy;
            // The summed rise must match the requested 3.0 within 0.001, so bounceVelocity has to
            // agree with this same stepping.
            DartTestKit.assertNear(helper, y, 3.0, 1.0E-3, "apex");
            helper.succeed();
        });

        FwipGameTests.test("dart/slime_dart_pull_reduce", helper -> {
            DartTestKit.seed(21L);
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.SLIME, v);
            // The duration is read right after the hit. The later check wants at least 60 more
            // ticks gone than that, or the effect removed entirely.
            int start = v.getEffect(effect(DartTypes.SLIME)).getDuration();
            helper.succeedWhen(() -> {
                DartTestKit.assertStuck(helper, v, 0);
                MobEffectInstance inst = v.getEffect(effect(DartTypes.SLIME));
                // The 60 is 30% of the 200-tick base that the player test halves to 100.
                helper.assertTrue(inst == null || inst.getDuration() < start - 60,
                        "slime effect not reduced by the pull");
            });
        });

        FwipGameTests.test("dart/slime_dart_boss_immune", helper -> {
            Warden w = DartTestKit.mob(helper, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.SLIME, w);
            // Slime gives a warden no effect at all, whereas the brittle and molting boss tests
            // expect a shortened effect.
            DartTestKit.assertEffect(helper, w, effect(DartTypes.SLIME), false);
            helper.succeed();
        });

        FwipGameTests.test("dart/slime_dart_player", helper -> {
            Player p = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.SLIME, p);
            MobEffectInstance inst = p.getEffect(effect(DartTypes.SLIME));
            // A player gets half of the 200-tick base, 100 ticks, and still has the fall damage
            // multiplier set to 0.
            helper.assertTrue(inst != null && inst.getDuration() == 100, "players: x0.5 duration (100)");
            DartTestKit.assertNear(helper, p.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER), 0.0,
                    1.0E-6, "player: no fall damage");
            helper.succeed();
        });

        FwipGameTests.test("dart/slime_dart_barbed", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.SLIME, pig, null, true);
            DartTestKit.assertEffect(helper, pig, effect(DartTypes.SLIME), true);
            helper.assertTrue(StuckDarts.list(pig).get(0).barbed(), "dart not barbed");
            helper.succeed();
        });
    }

    // ===========================================================================================
    // Tar — the patch, the prints, the boots, the recipe.
    // ===========================================================================================

    private static void tar() {
        FwipGameTests.test("dart/tar_dart_on_block", helper -> {
            DartTestKit.seed(31L);
            int floor = floor(helper);
            int stand = floor + 1;
            // Two pre-checks come before the placement. The first is the spot check, whose message
            // names the floor state under it; the second is Protection.canPlace for the print's
            // default state. A failure there points at the cause instead of at the 3x3 assertion
            // below.
            BlockPos probe = helper.absolutePos(new BlockPos(8, stand, 8));
            helper.assertTrue(TarDart.canPrintAt(helper.getLevel(), probe),
                    "tar print spot not accepted (floor under it: " +
                            helper.getLevel().getBlockState(probe.below()) + ")");
            helper.assertTrue(Protection.canPlace(helper.getLevel(), probe, TarDart.TAR_PRINT.get().defaultBlockState(),
                            null, Direction.UP),
                    "protection refused the tar print for the fake player");

            // Tar hitting a block is expected to spend the dart (CONSUMED) rather than stick to
            // it.
            BlockOutcome out = DartBehaviors.get(DartTypes.TAR).onHitBlock(blockHit(helper, DartTypes.TAR, 8, floor(helper), 8, Direction.UP));
            helper.assertTrue(out == BlockOutcome.CONSUMED, "tar patch uses the dart up");
            // The patch covers the 3x3 around the hit, each print recorded in the ledger.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Each of the nine positions one above the floor must hold a print, and each
                    // must be recorded in the WorldChangeLedger under its absolute position.
                    helper.assertBlockPresent(TarDart.TAR_PRINT.get(), new BlockPos(8 + dx, stand, 8 + dz));
                    helper.assertTrue(WorldChangeLedger.isRecorded(helper.getLevel(),
                            helper.absolutePos(new BlockPos(8 + dx, stand, 8 + dz))), "print not in the ledger");
                }
            }
            // Two blocks out along x must stay clear, so the patch is exactly three blocks wide in
            // that direction.
            helper.assertBlockNotPresent(TarDart.TAR_PRINT.get(), new BlockPos(10, stand, 8));
            // The patch is gone again after a while.
            helper.runAfterDelay(210, () -> {
                // After 210 ticks the centre print must be gone.
                helper.assertBlockNotPresent(TarDart.TAR_PRINT.get(), new BlockPos(8, stand, 8));
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/tar_dart", helper -> {
            // No AI, so it walks only where told.
            Zombie z = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(3, floor(helper) + 1, 8));
            DartTestKit.hit(helper, DartTypes.TAR, z);
            DartTestKit.assertEffect(helper, z, effect(DartTypes.TAR), true);
            // Walk it along the floor; it should leave prints behind.
            Vec3 goal = helper.absoluteVec(new Vec3(12.5, floor(helper) + 1, 8.5));
            // Each tick the zombie gets a new moveTo at speed 1.0, but only while it stands on the
            // ground, has finished its last path and is still more than a block short of the goal.
            // A path that stops early is therefore restarted.
            helper.onEachTick(() -> {
                if (z.onGround() && z.getNavigation().isDone() && z.getX() < goal.x - 1.0) {
                    z.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.0);
                }
            });
            // Prints are counted along row z = 8 from x 3 to 12, the zombie's route, and every
            // print found must be a boot print. At least three are required, and the tarred zombie
            // must not be slowed by its own trail.
            helper.succeedWhen(() -> {
                int prints = 0;
                for (int x = 3; x <= 12; x++) {
                    BlockPos p = new BlockPos(x, floor(helper) + 1, 8);
                    if (helper.getBlockState(p).is(TarDart.TAR_PRINT.get())) {
                        prints++;
                        helper.assertTrue(helper.getBlockState(p).getValue(TarPrintBlock.PRINT) == TarPrintBlock.Print.BOOT,
                                "zombie prints are boots");
                    }
                }
                helper.assertTrue(prints >= 3, "a walking tarred zombie should leave prints, found " + prints);
                helper.assertFalse(z.hasEffect(MobEffects.SLOWNESS), "the tarred target itself isn't slowed");
            });
        });

        FwipGameTests.test("dart/tar_dart_slows_others", helper -> {
            // The patch is laid first, then the pig is spawned onto it without AI so it stays on a
            // print.
            DartBehaviors.get(DartTypes.TAR).onHitBlock(blockHit(helper, DartTypes.TAR, 8, floor(helper), 8, Direction.UP));
            Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, floor(helper) + 1, 8));
            helper.succeedWhen(() -> {
                var slow = pig.getEffect(MobEffects.SLOWNESS);
                // Amplifier 1 is Slowness II. The window of 19 to 21 ticks allows one tick either
                // side of 20, depending on when the check runs relative to the print's refresh.
                helper.assertTrue(slow != null && slow.getAmplifier() == 1, "a creature on a Tar Print gets Slowness II");
                helper.assertTrue(slow.getDuration() <= 21 && slow.getDuration() >= 19,
                        "Slowness lasts 20 ticks after the print");
            });
        });

        FwipGameTests.test("dart/tar_dart_recipe_bottle", helper -> {
            // Crafting tar darts with a honey bottle must leave the glass bottle behind, not eat it.
            ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, Fwip.id("tar_dart"));
            // byKey yields an Optional. orElse(null) turns a missing recipe into a failed
            // assertion instead of an exception.
            RecipeHolder<?> holder = helper.getLevel().getServer().getRecipeManager().byKey(key).orElse(null);
            helper.assertTrue(holder != null, "no tar_dart recipe");
            Recipe<?> r = holder.value();
            helper.assertTrue(r instanceof CraftingRecipe, "tar_dart recipe is not a crafting recipe");
            List<ItemStack> grid = new ArrayList<>();
            // The grid is filled row by row, so index 4 is the centre of the 3x3: eight plain
            // darts around one honey bottle.
            for (int i = 0; i < 9; i++) {
                grid.add(i == 4 ? new ItemStack(Items.HONEY_BOTTLE)
                        : new ItemStack(FwipItems.dart(DartTypes.PLAIN)));
            }
            CraftingInput in = CraftingInput.of(3, 3, grid);
            CraftingRecipe cr = (CraftingRecipe) r;
            helper.assertTrue(cr.matches(in, helper.getLevel()),
                    "8 plain darts around a honey bottle should make tar darts");
            // getRemainingItems lists what crafting hands back once the result is taken. A glass
            // bottle anywhere in that list passes.
            boolean bottle = cr.getRemainingItems(in).stream().anyMatch(s -> s.is(Items.GLASS_BOTTLE));
            helper.assertTrue(bottle, "crafting tar darts must give the glass bottle back");
            helper.succeed();
        });

        FwipGameTests.test("dart/tar_dart_pull_reduce", helper -> {
            DartTestKit.seed(32L);
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.TAR, v);
            int start = v.getEffect(effect(DartTypes.TAR)).getDuration();
            helper.succeedWhen(() -> {
                DartTestKit.assertStuck(helper, v, 0);
                MobEffectInstance inst = v.getEffect(effect(DartTypes.TAR));
                // The 90 is 30% of tar's 300-tick base, which the player test halves to 150.
                helper.assertTrue(inst == null || inst.getDuration() < start - 90, "tar not reduced by the pull");
            });
        });

        FwipGameTests.test("dart/tar_dart_boss_immune", helper -> {
            Warden w = DartTestKit.mob(helper, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.TAR, w);
            DartTestKit.assertEffect(helper, w, effect(DartTypes.TAR), false);
            helper.succeed();
        });

        FwipGameTests.test("dart/tar_dart_player", helper -> {
            Player p = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.TAR, p);
            MobEffectInstance inst = p.getEffect(effect(DartTypes.TAR));
            helper.assertTrue(inst != null && inst.getDuration() == 150, "players: x0.5 duration (150)");
            // printFor chooses the print kind for an entity. A player is expected to leave boot
            // prints, the same as a zombie.
            helper.assertTrue(TarDart.printFor(p) == TarPrintBlock.Print.BOOT,
                    "players leave boot prints");
            helper.succeed();
        });
    }

    // ===========================================================================================
    // Brittle — the lost armour, the cracking and shattering, the equipment.
    // ===========================================================================================

    private static void brittle() {
        FwipGameTests.test("dart/brittle_dart", helper -> {
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 8, 8, false);
            z.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            // The test waits 2 ticks so the armour just equipped shows in the ARMOR attribute
            // before the hit. The first assertion confirms that it does.
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(z.getAttributeValue(Attributes.ARMOR) > 0.0, "zombie armour not applied");
                DartTestKit.hit(helper, DartTypes.BRITTLE, z);
                // While brittle, the zombie's armour, toughness and knockback resistance must all
                // read 0, and the crack overlay visual must be 1.
                DartTestKit.assertNear(helper, z.getAttributeValue(Attributes.ARMOR), 0.0, 1.0E-6, "armour counts as 0");
                DartTestKit.assertNear(helper, z.getAttributeValue(Attributes.ARMOR_TOUGHNESS), 0.0, 1.0E-6,
                        "toughness counts as 0");
                DartTestKit.assertNear(helper, z.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0E-6,
                        "knockback resistance counts as 0");
                helper.assertTrue(DartDataManager.visual(z, "fwip:brittle") == 1, "crack overlay visual");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/brittle_dart_cracks_and_shatters", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            BrittleDart brittle = behavior(DartTypes.BRITTLE, BrittleDart.class);
            DartTestKit.hit(helper, DartTypes.BRITTLE, pig);
            ServerLevel level = helper.getLevel();
            // Three generic 1.0 hits must raise the crack stage to 1, 2 and 3 in turn.
            for (int i = 1; i <= 3; i++) {
                // damageCooldownTime is cleared before every hit, so the invulnerability window
                // after being hurt doesn't swallow the next hit.
                pig.damageCooldownTime = 0;
                pig.hurtServer(level, level.damageSources().generic(), 1.0f);
                helper.assertTrue(brittle.stage(pig) == i, "crack stage after hit " + i + ": " + brittle.stage(pig));
            }
            pig.damageCooldownTime = 0;
            float before = pig.getHealth();
            // The fourth hit shatters. A 1.0 hit must take 2.0 health, and the stage must drop
            // back to 0.
            pig.hurtServer(level, level.damageSources().generic(), 1.0f);
            DartTestKit.assertNear(helper, before - pig.getHealth(), 2.0, 0.01, "the 4th hit deals x2");
            helper.assertTrue(brittle.stage(pig) == 0, "shatter resets to stage 0");
            pig.damageCooldownTime = 0;
            pig.hurtServer(level, level.damageSources().generic(), 1.0f);
            helper.assertTrue(brittle.stage(pig) == 1, "cracking starts over after a shatter");
            // Burning cracks nothing.
            pig.damageCooldownTime = 0;
            pig.hurtServer(level, level.damageSources().onFire(), 0.5f);
            helper.assertTrue(brittle.stage(pig) == 1, "burning is not a hit");
            helper.succeed();
        });

        FwipGameTests.test("dart/brittle_dart_player_armour_durability", helper -> {
            Player p = survivalPlayer(helper, 8, 8);
            ItemStack chest = new ItemStack(Items.IRON_CHESTPLATE);
            p.setItemSlot(EquipmentSlot.CHEST, chest);
            DartTestKit.hit(helper, DartTypes.BRITTLE, p);
            MobEffectInstance inst = p.getEffect(effect(DartTypes.BRITTLE));
            helper.assertTrue(inst != null && inst.getDuration() == 100, "players: x0.5 duration (100)");
            // The chestplate's damage value is read before the hit. 4.0 cactus damage must then
            // raise it, even though the ARMOR attribute reads 0.
            int before = p.getItemBySlot(EquipmentSlot.CHEST).getDamageValue();
            DartTestKit.assertNear(helper, p.getAttributeValue(Attributes.ARMOR), 0.0, 1.0E-6, "player armour counts as 0");
            p.damageCooldownTime = 0;
            boolean hurt = p.hurtServer(helper.getLevel(), helper.getLevel().damageSources().cactus(), 4.0f);
            // hurtServer returns false when a hit is refused. Checking it keeps a refused hit
            // apart from a failure to wear the armour.
            helper.assertTrue(hurt, "the test hit on the player was refused");
            helper.assertTrue(p.getItemBySlot(EquipmentSlot.CHEST).getDamageValue() > before,
                    "armour still takes durability damage (was " + before + ", now " +
                            p.getItemBySlot(EquipmentSlot.CHEST).getDamageValue() + ")");
            helper.succeed();
        });

        FwipGameTests.test("dart/brittle_dart_boss", helper -> {
            Warden w = DartTestKit.mob(helper, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.BRITTLE, w);
            var inst = w.getEffect(effect(DartTypes.BRITTLE));
            helper.assertTrue(inst != null && inst.getDuration() == 50,
                    "Damage dart on a boss: works, x0.25 duration (50)");
            // The warden keeps the brittle effect for 50 ticks, and its knockback resistance must
            // also read 0.
            DartTestKit.assertNear(helper, w.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0E-6,
                    "warden knockback resistance counts as 0");
            helper.succeed();
        });

        FwipGameTests.test("dart/brittle_dart_pull_reduce", helper -> {
            DartTestKit.seed(41L);
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.BRITTLE, v);
            int start = v.getEffect(effect(DartTypes.BRITTLE)).getDuration();
            helper.succeedWhen(() -> {
                DartTestKit.assertStuck(helper, v, 0);
                MobEffectInstance inst = v.getEffect(effect(DartTypes.BRITTLE));
                helper.assertTrue(inst == null || inst.getDuration() < start - 60,
                        "brittle not reduced by the pull");
            });
        });

        FwipGameTests.test("dart/brittle_dart_ends_cleanly", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            // With 5 as the third argument, the effect is expected to end before 10 ticks.
            // Afterwards the armour modifier under BrittleDart.MODIFIER_ID and the crack overlay
            // must both be gone.
            behavior(DartTypes.BRITTLE, BrittleDart.class).applyEffect(pig, null, 5, 1);
            helper.runAfterDelay(10, () -> {
                DartTestKit.assertEffect(helper, pig, effect(DartTypes.BRITTLE), false);
                helper.assertTrue(pig.getAttribute(Attributes.ARMOR).getModifier(BrittleDart.MODIFIER_ID) == null,
                        "armour modifier left behind");
                helper.assertTrue(DartDataManager.visual(pig, "fwip:brittle") == 0, "crack overlay left behind");
                helper.succeed();
            });
        });
    }

    // ===========================================================================================
    // Hiccup — the rhythm, the things it cancels, the cure, the pull.
    // ===========================================================================================

    private static void hiccup() {
        FwipGameTests.test("dart/hiccup_dart", helper -> {
            DartTestKit.seed(51L);
            // No AI, so the pig stays put.
            Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
            // start[0] holds the pig's position at the hit and also marks that the hit has
            // happened. The tick callback ignores blocked actions until it is set.
            Vec3[] start = {null};
            helper.runAfterDelay(3, () -> {
                start[0] = pig.position();
                // The dart hits on tick 3.
                DartTestKit.hit(helper, DartTypes.HICCUP, pig);
            });
            // The first hiccup should come within 60 ticks.
            boolean[] jolted = {false};
            helper.onEachTick(() -> {
                if (start[0] != null && HiccupDart.actionsBlocked(pig)) jolted[0] = true;
            });
            helper.succeedWhen(() -> {
                helper.assertTrue(jolted[0], "no hiccup yet");
                // With the hit on tick 3, a first hiccup within 60 ticks must show by tick 63. The
                // limit of 65 leaves two ticks of slack.
                helper.assertTrue(helper.getTick() <= 65, "first hiccup came later than 60 ticks");
            });
        });

        FwipGameTests.test("dart/hiccup_dart_cancels_actions", helper -> {
            Creeper c = DartTestKit.mob(helper, EntityTypes.CREEPER, 4, 4, false);
            Skeleton s = DartTestKit.mob(helper, EntityTypes.SKELETON, 12, 12, false);
            s.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            HiccupDart hic = behavior(DartTypes.HICCUP, HiccupDart.class);
            hic.applyEffect(c, null, 200, 1);
            hic.applyEffect(s, null, 200, 1);
            // The creeper's fuse is lit and the skeleton starts drawing its bow before any hiccup
            // is triggered, so there is something for the hiccups to cancel.
            c.ignite();
            s.startUsingItem(InteractionHand.MAIN_HAND);
            helper.runAfterDelay(6, () -> {
                // After 6 ticks of fuse, swell is read through the HiccupCreeperAccessor mixin.
                // One triggered hiccup must lower it by exactly one.
                int swell = ((HiccupCreeperAccessor) c).fwip$getSwell();
                helper.assertTrue(s.isUsingItem(), "skeleton not drawing");
                hic.trigger(c);
                hic.trigger(s);
                helper.assertTrue(((HiccupCreeperAccessor) c).fwip$getSwell() == swell - 1,
                        "a hiccup cancels one fuse tick");
                helper.assertFalse(s.isUsingItem(), "a hiccup cancels the bow draw");
                // An attack on that very tick is cancelled outright.
                ServerLevel level = helper.getLevel();
                // The pig is spawned beside the skeleton on the hiccup tick. A mob attack from the
                // skeleton must be refused, which makes hurtServer return false.
                Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 13, 12, false);
                helper.assertFalse(pig.hurtServer(level, level.damageSources().mobAttack(s), 2.0f),
                        "attack during the hiccup tick should be cancelled");
                // The lit creeper is removed before the test ends, so its fuse can't finish and
                // blow up the structure.
                c.discard();
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/hiccup_dart_water_cures", helper -> {
            Player p = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.HICCUP, p);
            DartTestKit.assertEffect(helper, p, effect(DartTypes.HICCUP), true);
            var inst = p.getEffect(effect(DartTypes.HICCUP));
            helper.assertTrue(inst.getDuration() == 100, "players: x0.5 duration (100)");
            // onItemUseFinish is called as if the player had just drunk a water potion, and the
            // hiccup effect must be gone straight afterwards.
            FwipCommon.onItemUseFinish(p,
                    PotionContents.createItemStack(Items.POTION, Potions.WATER));
            DartTestKit.assertEffect(helper, p, effect(DartTypes.HICCUP), false);
            helper.succeed();
        });

        FwipGameTests.test("dart/hiccup_dart_pull_reduce", helper -> {
            DartTestKit.seed(52L);
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.HICCUP, v);
            int start = v.getEffect(effect(DartTypes.HICCUP)).getDuration();
            helper.succeedWhen(() -> {
                DartTestKit.assertStuck(helper, v, 0);
                MobEffectInstance inst = v.getEffect(effect(DartTypes.HICCUP));
                // The 60 is 30% of the 200-tick base.
                helper.assertTrue(inst == null || inst.getDuration() < start - 60,
                        "hiccups not reduced by the pull");
            });
        });

        FwipGameTests.test("dart/hiccup_dart_boss_immune", helper -> {
            Warden w = DartTestKit.mob(helper, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.HICCUP, w);
            DartTestKit.assertEffect(helper, w, effect(DartTypes.HICCUP), false);
            helper.succeed();
        });

        FwipGameTests.test("dart/hiccup_dart_barbed", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.HICCUP, pig, null, true);
            DartTestKit.assertEffect(helper, pig, effect(DartTypes.HICCUP), true);
            helper.assertTrue(StuckDarts.list(pig).get(0).barbed(), "dart not barbed");
            helper.succeed();
        });
    }

    // ===========================================================================================
    // Molting — the husk, the lure, the gather, the soft skin, the husk's crumbling.
    // ===========================================================================================

    private static void molting() {
        FwipGameTests.test("dart/molting_dart", helper -> {
            Zombie z = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 8, 8, false);
            Skeleton s = helper.spawnWithNoFreeWill(EntityTypes.SKELETON, new BlockPos(2, 1, 2));
            // The skeleton is aimed at the zombie first, so the test can see its target move to
            // the husk.
            s.setTarget(z);
            helper.assertTrue(s.getTarget() == z, "skeleton not targeting the zombie");
            Vec3 at = z.position();
            DartTestKit.hit(helper, DartTypes.MOLTING, z);
            List<MoltingHusk> husks = helper.getLevel().getEntitiesOfClass(MoltingHusk.class, helper.getBounds());
            helper.assertTrue(husks.size() == 1, "expected one husk");
            MoltingHusk husk = husks.get(0);
            // The husk must stand within 0.001 of the zombie's position before the hit, match the
            // zombie's height, have 1 health and record the zombie's type id.
            helper.assertTrue(husk.position().distanceTo(at) < 0.001, "husk not exactly where the target was hit");
            DartTestKit.assertNear(helper, husk.getHealth(), 1.0, 1.0E-6, "husk health");
            DartTestKit.assertNear(helper, husk.getBbHeight(), z.getBbHeight(), 1.0E-4, "husk has the target's size");
            helper.assertTrue(husk.sourceType().equals("minecraft:zombie"), "husk source type");
            // The attacker switches to the husk.
            helper.assertTrue(s.getTarget() == husk, "attacker should switch to the husk");
            MobEffectInstance soft = z.getEffect(effect(DartTypes.MOLTING));
            // The soft new skin lasts the full 200 ticks on a mob, and the new-skin overlay visual
            // must be 1.
            helper.assertTrue(soft != null && soft.getDuration() == 200, "soft new skin for 200");
            helper.assertTrue(DartDataManager.visual(z, "fwip:new_skin") == 1, "new-skin overlay visual");
            // A lured attacker can't be switched back to the real target.
            s.setTarget(z);
            helper.assertTrue(s.getTarget() == husk, "lured attacker went back to the real target");
            helper.succeed();
        });

        FwipGameTests.test("dart/molting_dart_group_and_soft_skin", helper -> {
            Pig a = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            Pig b = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(12, 1, 12));
            Pig c = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 12));
            Zombie other = DartTestKit.mob(helper, EntityTypes.ZOMBIE, 3, 3, false);
            DartTestKit.hit(helper, DartTypes.MOLTING, a);
            MoltingDart m = behavior(DartTypes.MOLTING, MoltingDart.class);
            // b and c are pigs like the target, so both must be gathering, while the zombie must
            // not.
            helper.assertTrue(m.isGathering(b) && m.isGathering(c), "the target's own kind gathers round the husk");
            helper.assertFalse(m.isGathering(other), "other kinds don't gather");
            // New skin takes +50% damage.
            float before = a.getHealth();
            a.damageCooldownTime = 0;
            // With new skin, 2.0 generic damage must take 3.0 health, the +50% named in the
            // message.
            a.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 2.0f);
            DartTestKit.assertNear(helper, before - a.getHealth(), 3.0, 0.01, "new skin takes +50% damage");
            helper.succeed();
        });

        FwipGameTests.test("dart/molting_dart_husk_crumbles", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.MOLTING, pig);
            MoltingHusk husk = helper.getLevel().getEntitiesOfClass(MoltingHusk.class, helper.getBounds()).get(0);
            // A 0.5 hit is half the husk's 1 health, yet it must be accepted and remove the husk,
            // so the husk crumbles from being hit rather than from running out of health.
            helper.assertTrue(husk.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 0.5f),
                    "husk hit refused");
            helper.assertTrue(husk.isRemoved(), "a hit husk crumbles");
            helper.succeed();
        });

        FwipGameTests.test("dart/molting_dart_husk_expires", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            MoltingDart m = behavior(DartTypes.MOLTING, MoltingDart.class);
            // shed spawns a husk directly, without a dart hit. Passing 20 as the lifetime, the
            // test expects the husk removed by 25 ticks.
            MoltingHusk husk = m.shed(helper.getLevel(), pig, 20); // lasts 20 ticks
            helper.runAfterDelay(25, () -> {
                helper.assertTrue(husk.isRemoved(), "husk should crumble when its time is up");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/molting_dart_player", helper -> {
            Player p = survivalPlayer(helper, 8, 8);
            Zombie z = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(3, 1, 8));
            Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(12, 1, 8));
            DartTestKit.hit(helper, DartTypes.MOLTING, p);
            MoltingHusk husk = helper.getLevel().getEntitiesOfClass(MoltingHusk.class, helper.getBounds()).get(0);
            helper.assertTrue(husk.sourceType().equals("minecraft:player"), "a husk of the player");
            // The hostile zombie must switch its target to the player's husk, while the passive
            // pig takes no target at all.
            helper.assertTrue(z.getTarget() == husk, "hostile mobs within 16 target the player's husk");
            helper.assertTrue(pig.getTarget() == null, "passive mobs don't");
            MobEffectInstance soft = p.getEffect(effect(DartTypes.MOLTING));
            helper.assertTrue(soft != null && soft.getDuration() == 100, "player soft skin lasts 100");
            float before = p.getHealth();
            p.damageCooldownTime = 0;
            p.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 4.0f);
            // Players get +25% instead of +50%, so 4.0 damage must take 5.0 health.
            DartTestKit.assertNear(helper, before - p.getHealth(), 5.0, 0.01, "player new skin takes +25% damage");
            helper.succeed();
        });

        FwipGameTests.test("dart/molting_dart_pull_none", helper -> {
            helper.assertTrue(DartTypes.MOLTING.pullRule() == PullRule.NONE, "Molting's pull rule is None");
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.MOLTING, pig);
            StuckDart d = StuckDarts.list(pig).get(0);
            StuckDarts.remove(pig, d.serial());
            DartBehavior beh = DartBehaviors.get(DartTypes.MOLTING);
            // The pull is simulated the same way as in the disarming test: the dart is removed by
            // serial, then onPulled runs.
            beh.onPulled(new PullContext(helper.getLevel(), pig, pig, d, beh,
                    DartBehavior.reduceFactor(pig), false));
            // With pull rule NONE, the soft-skin effect must survive the pull.
            DartTestKit.assertEffect(helper, pig, effect(DartTypes.MOLTING), true);
            helper.succeed();
        });

        FwipGameTests.test("dart/molting_dart_boss", helper -> {
            Warden w = DartTestKit.mob(helper, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.MOLTING, w);
            // A warden still sheds exactly one husk, and its soft skin lasts 50 ticks, a quarter
            // of the 200 a mob gets.
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(MoltingHusk.class, helper.getBounds()).size() == 1,
                    "Utility dart: bosses molt too");
            MobEffectInstance soft = w.getEffect(effect(DartTypes.MOLTING));
            helper.assertTrue(soft != null && soft.getDuration() == 50, "boss: x0.25 duration");
            helper.succeed();
        });
    }

    // ===========================================================================================
    // Confetti — the cheer, the decals, the trail, the burst, the player.
    // ===========================================================================================

    private static void confetti() {
        FwipGameTests.test("dart/confetti_dart", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            // The near villager stands 3 blocks from the pig. The far one is spawned on the pig's
            // spot and then moved 20 blocks along +x.
            Villager v = DartTestKit.mob(helper, EntityTypes.VILLAGER, 11, 8, false); // 3 away
            Villager far = DartTestKit.mob(helper, EntityTypes.VILLAGER, 8, 8, false);
            far.snapTo(far.getX() + 20, far.getY(), far.getZ(), 0, 0);
            Allay allay = helper.spawn(EntityTypes.ALLAY, new BlockPos(4, 2, 4));
            DartTestKit.hit(helper, DartTypes.CONFETTI, pig);
            MobEffectInstance inst = pig.getEffect(effect(DartTypes.CONFETTI));
            helper.assertTrue(inst != null && inst.getDuration() == 200, "confetti trail for 200");
            // Cheering is read from a CheerState stored by DartDataManager under
            // fwip:confetti_cheer, where null means the villager is not cheering.
            helper.assertTrue(DartDataManager.state(v, "fwip:confetti_cheer", ConfettiDart.CheerState.class) != null,
                    "villager within 8 celebrates");
            helper.assertTrue(DartDataManager.state(far, "fwip:confetti_cheer", ConfettiDart.CheerState.class) == null,
                    "villager 20 away does not");
            // The allay, spawned with AI, gets 3 ticks to start dancing.
            helper.runAfterDelay(3, () -> {
                helper.assertTrue(allay.isDancing(), "allay within 16 dances");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/confetti_dart_trail", helper -> {
            Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(2, 1, 8));
            DartTestKit.hit(helper, DartTypes.CONFETTI, pig);
            // Move it along the floor step by step.
            for (int i = 1; i <= 5; i++) {
                final int x = 2 + i * 2;
                helper.runAfterDelay(i * 3L, () -> {
                    Vec3 to = helper.absoluteVec(new Vec3(x + 0.5, floor(helper) + 1, 8.5));
                    pig.snapTo(to.x, to.y, to.z, 0f, 0f);
                });
            }
            helper.succeedWhen(() -> {
                List<ConfettiDecal> decals = helper.getLevel().getEntitiesOfClass(ConfettiDecal.class, helper.getBounds());
                // At least four decals must exist. Each must lie on the floor surface (origin y +
                // floor + 1) and report a life of 200.
                helper.assertTrue(decals.size() >= 4, "a moving confetti'd pig should leave a trail, decals: " +
                        decals.size());
                for (ConfettiDecal d : decals) {
                    DartTestKit.assertNear(helper, d.getY(), helper.absoluteVec(Vec3.ZERO).y + floor(helper) + 1.0,
                            0.001, "decal lies on the ground");
                    helper.assertTrue(d.life() == 200, "decals last 200");
                }
            });
        });

        FwipGameTests.test("dart/confetti_dart_on_block", helper -> {
            DartTestKit.seed(61L);
            BlockOutcome out = DartBehaviors.get(DartTypes.CONFETTI).onHitBlock(blockHit(helper, DartTypes.CONFETTI, 8, floor(helper), 8, Direction.UP));
            helper.assertTrue(out == BlockOutcome.CONSUMED, "the dart bursts");
            List<ConfettiDecal> decals = helper.getLevel().getEntitiesOfClass(ConfettiDecal.class, helper.getBounds());
            // The burst must settle as at least 10 decals.
            helper.assertTrue(decals.size() >= 10, "burst should settle as decals, found " + decals.size());
            // Nothing lands outside the radius-3 burst.
            Vec3 c = helper.absoluteVec(new Vec3(8.5, floor(helper) + 1, 8.5));
            for (ConfettiDecal d : decals) {
                // Only horizontal distance counts, and the extra 0.01 over 3 absorbs
                // floating-point rounding at the edge.
                helper.assertTrue(Math.hypot(d.getX() - c.x, d.getZ() - c.z) <= 3.01, "decal outside the radius of 3");
            }
            helper.succeed();
        });

        FwipGameTests.test("dart/confetti_dart_hit_burst", helper -> {
            Pig pig = DartTestKit.mob(helper, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.CONFETTI, pig);
            pig.damageCooldownTime = 0;
            // Being hurt after the hit must not strip the confetti effect.
            pig.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1.0f);
            DartTestKit.assertEffect(helper, pig, effect(DartTypes.CONFETTI), true);
            helper.succeed();
        });

        FwipGameTests.test("dart/confetti_dart_player", helper -> {
            Player p = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.CONFETTI, p);
            MobEffectInstance inst = p.getEffect(effect(DartTypes.CONFETTI));
            helper.assertTrue(inst != null && inst.getDuration() == 100, "players: x0.5 duration (100)");
            // The same test confirms that confetti's pull rule is NONE.
            helper.assertTrue(DartTypes.CONFETTI.pullRule() == PullRule.NONE, "Confetti's pull rule is None");
            helper.succeed();
        });
    }
}
