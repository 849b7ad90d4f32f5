package com.milelor.fwip.gametest;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.stuck.StuckDarts;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.npc.villager.Villager;

/** Per-dart behavior checks: hit resolution and effect application. */
final class BasicDartTests {

    private BasicDartTests() {}

    static void register() {
        // Hit resolution: damage applies and the dart sticks in the mob.
        FwipGameTests.test("dart/plain_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, DartTypes.PLAIN, pig);
            // Health is a float, so the 2.0 damage is compared with a 0.01 tolerance.
            DartTestKit.assertNear(h, before - pig.getHealth(), 2.0, 0.01, "plain dart damage");
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });

        // A barbed dart adds its bonus damage and marks the sticking dart.
        FwipGameTests.test("dart/plain_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, DartTypes.PLAIN, pig, null, true);
            // Expected 2.5 is the plain dart's 2.0 plus the 0.5 barb bonus.
            DartTestKit.assertNear(h, before - pig.getHealth(), 2.5, 0.01, "barbed dart damage (+0.5)");
            // One hit should leave exactly one stuck dart, so index 0 is that dart.
            h.assertTrue(StuckDarts.list(pig).get(0).barbed(), "stuck dart not barbed");
            h.succeed();
        });

        // Effects, immunities, and the pull.
        FwipGameTests.test("dart/poison_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.POISON, pig);
            DartTestKit.assertEffect(h, pig, MobEffects.POISON, true);
            // Amplifiers count from zero, so amplifier 1 is Poison II.
            h.assertTrue(pig.getEffect(MobEffects.POISON).getAmplifier() == 1, "poison is not level II");
            h.succeed();
        });

        // Undead mobs take no poison.
        FwipGameTests.test("dart/poison_dart_undead_immune", h -> {
            var z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.POISON, z);
            DartTestKit.assertEffect(h, z, MobEffects.POISON, false);
            h.succeed();
        });

        FwipGameTests.test("dart/poison_dart_pull_reduce", h -> {
            DartTestKit.seed(3L);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.POISON, v);
            // Duration right after the hit, used as the baseline for the pull.
            int start = v.getEffect(MobEffects.POISON).getDuration();
            // The check is retried until it passes or the test times out.
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                // Once the dart is pulled, the remaining poison is shortened.
                var inst = v.getEffect(MobEffects.POISON);
                // No effect at all also passes, since the pull may remove the poison entirely;
                // otherwise at least 30 ticks must be gone from the baseline.
                h.assertTrue(inst == null || inst.getDuration() < start - 30, "poison not reduced by the pull");
            });
        });

        // Slowness III and Weakness.
        FwipGameTests.test("dart/sleepy_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SLEEPY, pig);
            DartTestKit.assertEffect(h, pig, MobEffects.SLOWNESS, true);
            DartTestKit.assertEffect(h, pig, MobEffects.WEAKNESS, true);
            // Amplifier 2 is Slowness III.
            h.assertTrue(pig.getEffect(MobEffects.SLOWNESS).getAmplifier() == 2, "slowness is not III");
            h.succeed();
        });

        // Hitting an already-drowsy mob puts it fully to sleep.
        FwipGameTests.test("dart/sleepy_dart_second_hit_asleep", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SLEEPY, pig);
            // The second hit lands 12 ticks later, while the first hit's drowsiness is still
            // active.
            h.runAfterDelay(12, () -> {
                DartTestKit.hit(h, DartTypes.SLEEPY, pig);
                var asleep = BuiltInRegistries.MOB_EFFECT.get(Fwip.id("sleepy_dart_asleep")).orElseThrow();
                h.assertTrue(pig.hasEffect(asleep), "second sleepy dart did not put the mob to sleep");
                h.succeed();
            });
        });

        // Sleeping effects must survive an entity reload (chunk unload / restart):
        // the sleep watch has to re-arm on a loaded entity, or it ends the sleep and
        // un-holds the mob on the very first tick.
        FwipGameTests.test("dart/sleepy_dart_asleep_survives_reload", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            var asleep = BuiltInRegistries.MOB_EFFECT.get(Fwip.id("sleepy_dart_asleep")).orElseThrow();
            // The asleep effect is applied directly for 30 ticks without a dart, and applying it
            // must hold the mob at once.
            pig.addEffect(new MobEffectInstance(asleep, 30, 0));
            h.assertTrue(com.milelor.fwip.ai.MobControl.isHeld(pig, "fwip:asleep"), "fresh sleeper not held");
            // Round-trip through NBT like a chunk save/load.
            var out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                    net.minecraft.util.ProblemReporter.DISCARDING, h.getLevel().registryAccess());
            // A false result means nothing was written, and then the load below would have no
            // data.
            h.assertTrue(pig.saveAsPassenger(out), "pig did not save");
            var tag = out.buildResult();
            // The original is discarded so the reloaded copy is the only pig left.
            pig.discard();
            var loaded = net.minecraft.world.entity.EntityType.loadEntityRecursive(
                    net.minecraft.world.level.storage.TagValueInput.create(
                            net.minecraft.util.ProblemReporter.DISCARDING,
                            h.getLevel().registryAccess(), tag),
                    h.getLevel(), net.minecraft.world.entity.EntitySpawnReason.LOAD,
                    net.minecraft.world.entity.EntityProcessor.NOP);
            h.assertTrue(loaded instanceof Pig, "pig did not load");
            Pig again = (Pig) loaded;
            // Straight after loading, before joining the level, the effect is back but the hold is
            // not. The hold is only re-armed on join.
            h.assertTrue(again.hasEffect(asleep) && !com.milelor.fwip.ai.MobControl.isHeld(again, "fwip:asleep"),
                    "loaded pig: effect or hold state unexpected");
            // A fresh UUID keeps the copy from clashing with the discarded original's UUID when it
            // is added.
            again.setUUID(java.util.UUID.randomUUID());
            // The effect resumes (and the hold re-arms) once the entity joins the level.
            h.assertTrue(h.getLevel().addFreshEntity(again), "loaded pig did not join the level");
            // Two ticks give the join handling time to resume the effect and re-arm the hold.
            h.runAfterDelay(2, () -> {
                h.assertTrue(com.milelor.fwip.ai.MobControl.isHeld(again, "fwip:asleep"),
                        "loaded sleeper was not held again (effect not resumed)");
                // And the sleep watch runs on the loaded entity: it times out and lets go.
                h.succeedWhen(() -> {
                    h.assertTrue(!again.hasEffect(asleep), "still asleep");
                    h.assertTrue(!com.milelor.fwip.ai.MobControl.isHeld(again, "fwip:asleep"),
                            "sleep ended but the loaded pig is still held (watch not re-armed)");
                });
            });
        });

        // Bosses get none of the sleepy dart's effects.
        FwipGameTests.test("dart/sleepy_dart_boss_immune", h -> {
            var w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SLEEPY, w);
            // effectHolder is the Sleepy Dart's own effect, which a boss must not get either.
            DartTestKit.assertEffect(h, w, DartBehaviors.get(DartTypes.SLEEPY).effectHolder(), false);
            DartTestKit.assertEffect(h, w, MobEffects.SLOWNESS, false);
            h.succeed();
        });
    }
}
