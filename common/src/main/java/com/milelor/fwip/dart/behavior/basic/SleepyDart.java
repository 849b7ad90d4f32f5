/*
 * Makes mobs drowsy with slowness, weakness and the dart's own effect, and a second hit while
 * drowsy puts them asleep through a separately registered effect. Players hit get only slowness
 * and, if configured, the dart effect for screen dimming; they never sleep, because the asleep
 * effect removes itself from them. The asleep effect freezes the mob through MobControl and sets a
 * visual flag, registering a watcher that releases both when the effect ends, and damage can end
 * it early. Both effects emit Z particles at the shared configured interval, and the asleep one
 * may also snore.
 */
package com.milelor.fwip.dart.behavior.basic;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.effect.ResumableEffect;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.TintParticle;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public final class SleepyDart extends DartBehavior {

    public static final String VISUAL_ASLEEP = "fwip:asleep";
    public static final String VISUAL_DROWSY = "fwip:drowsy";
    /**
     * HOLD uses the same string as VISUAL_ASLEEP; one serves as a MobControl hold key, the other
     * as a visual key.
     */
    public static final String HOLD = "fwip:asleep";

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 100);
    private final ConfigValue.Int slownessLevel = onMob.integer("slownessAmplifier", 2, 0, 255);
    private final ConfigValue.Int weaknessLevel = onMob.integer("weaknessAmplifier", 0, 0, 255);

    private final ConfigSpec.Builder sleep = cfg.section("asleep");
    private final ConfigValue.Bool secondDartSleeps = sleep.bool("secondDartSleeps", true);
    private final ConfigValue.Int asleepTicks = sleep.ticks("asleepDuration", 120);
    private final ConfigValue.Bool wakeOnDamage = sleep.bool("wakeOnDamage", true);
    private final ConfigValue.Bool snores = sleep.bool("snores", true);
    private final ConfigValue.Dbl snoreChance = sleep.chance("snoreChance", 1.0 / 3.0);

    private final ConfigValue.Int zInterval = cfg.section("feedback").integer("zParticleInterval", 20, 1, 200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 50);
    private final ConfigValue.Int playerSlowness = players.integer("playerSlownessAmplifier", 1, 0, 255);
    private final ConfigValue.Bool playerDimming = players.bool("playerScreenDims", true);

    /**
     * Assigned in the constructor from registerExtraEffect; the supplier captures this dart so the
     * effect can read its config.
     */
    private final RegistryEntry<MobEffect, AsleepEffect> asleep;

    public SleepyDart() {
        super(DartTypes.SLEEPY);
        registerEffect(MobEffectCategory.HARMFUL, 0x9FB8FF);
        asleep = registerExtraEffect("sleepy_dart_asleep", () -> new AsleepEffect(this));
        pullAffects(MobEffects.SLOWNESS);
        pullAffects(MobEffects.WEAKNESS);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Players get the fixed playerDuration, not passed through hit.duration, and return before
        // the second-dart sleep check.
        if (t instanceof Player) {
            int d = playerDuration.i();
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, d, playerSlowness.i()), hit.shooter());
            if (playerDimming.on()) t.addEffect(new MobEffectInstance(effectHolder(), d, 0), hit.shooter());
            return;
        }
        // Read before the dart effect is applied below, so it tells whether the mob was already
        // drowsy from an earlier hit.
        boolean secondDart = t.hasEffect(effectHolder());
        int d = hit.duration(duration.i());
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, d, slownessLevel.i()), hit.shooter());
        t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, d, weaknessLevel.i()), hit.shooter());
        t.addEffect(new MobEffectInstance(effectHolder(), d, 0), hit.shooter());
        if (secondDart && secondDartSleeps.on()) {
            fallAsleep(hit.level(), t, hit.duration(asleepTicks.i()));
        }
    }

    /** Put a mob asleep: the asleep effect, and an optional first snore. */
    public void fallAsleep(ServerLevel level, LivingEntity t, int ticks) {
        t.addEffect(new MobEffectInstance(asleep.holder(), ticks, 0));
        // A null player argument makes the snore audible to every nearby listener.
        if (snores.on()) level.playSound(null, t.getX(), t.getY(), t.getZ(),
                FwipSounds.SLEEPY_SNORE.get(), SoundSource.NEUTRAL, 0.8F, 0.9F);
    }

    // --- the drowsy effect ---

    @Override public boolean effectTicksEvery(int tickCount, int amplifier) { return tickCount % Math.max(1, zInterval.i()) == 0; }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (e instanceof Player) return; // players get the duration + dimming, not the asleep state
        zParticle(level, e);
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // The drowsy visual is only set on non-players, but effectEnded clears it for any entity.
        if (!(e instanceof Player)) DartDataManager.setVisual(e, VISUAL_DROWSY, 1);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL_DROWSY);
    }

    // --- shared with the AsleepEffect behavior below ---

    static void zParticle(ServerLevel level, LivingEntity e) {
        // Spawns one particle 0.4 blocks above eye height with a small horizontal spread and zero
        // speed.
        level.sendParticles(FwipParticles.SLEEPY_Z.get(), e.getX(), e.getEyeY() + 0.4, e.getZ(),
                1, 0.15, 0.05, 0.15, 0.0);
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return FwipParticles.SLEEPY_Z.get(); }

    // --- stacking hooks ---

    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, slownessLevel.i()), shooter);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, weaknessLevel.i()), shooter);
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        // Unlike onHitEntity, sleep here uses the raw asleepTicks, needs a server level, and
        // triggers at a stack count of 2 or more.
        if (stacks >= 2 && secondDartSleeps.on() && target.level() instanceof ServerLevel sl
                && !(target instanceof Player)) {
            fallAsleep(sl, target, asleepTicks.i());
        }
    }

    @Override
    public void clearEffect(LivingEntity target) {
        target.removeEffect(MobEffects.SLOWNESS);
        target.removeEffect(MobEffects.WEAKNESS);
        target.removeEffect(effectHolder());
        // The asleep effect is cleared too, so the sleep goes away along with the drowsiness.
        target.removeEffect(asleep.holder());
    }

    /** Reduce → also shorten the sleep itself. */
    @Override
    protected void onReduced(LivingEntity host, double factor) {
        MobEffectInstance inst = host.getEffect(asleep.holder());
        if (inst != null) {
            // Example: 100 ticks left with factor 0.25 gives 25; a result that rounds to 0 leaves
            // the mob awake, since nothing is re-added.
            int remaining = (int) Math.round(inst.getDuration() * factor);
            // The old instance is removed first, so the shorter one replaces it rather than
            // merging with it.
            host.removeEffect(asleep.holder());
            if (remaining > 0) host.addEffect(new MobEffectInstance(asleep.holder(), remaining, 0));
        }
    }

    /**
     * Mob effect for the asleep state; it keeps the owning dart to read its snore, wake and
     * particle-interval settings at runtime.
     */
    public static final class AsleepEffect extends MobEffect implements ResumableEffect {

        private final SleepyDart dart;

        AsleepEffect(SleepyDart dart) {
            super(MobEffectCategory.HARMFUL, 0x5A4A9E);
            this.dart = dart;
        }

        @Override
        public ParticleOptions createParticleOptions(MobEffectInstance instance) {
            return TintParticle.effect(this, instance);
        }

        private Holder<MobEffect> self() {
            // Builds the holder used to remove or watch this effect on an entity.
            return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(this);
        }

        @Override
        public void onEffectAdded(LivingEntity e, int amplifier) {
            super.onEffectAdded(e, amplifier);
            // The hold, visual and watcher are only set up on the server side.
            if (e.level().isClientSide()) return;
            if (e instanceof Player) { // players don't sleep — the drowsy effect carries them
                // Removing the effect at once means players never keep the asleep state, even if
                // it is added to them.
                e.removeEffect(self());
                return;
            }
            fallAsleep(e);
        }

        /** Re-applies the sleep hold and visual when the effect is resumed on a mob. */
        @Override
        public void resume(LivingEntity e, int amplifier) {
            if (!(e instanceof Player)) fallAsleep(e);
        }

        private void fallAsleep(LivingEntity e) {
            // Freezes the mob under the HOLD key; the release below uses the same key, so only
            // this hold is lifted.
            MobControl.hold(e, HOLD, MobControl.Hold.FROZEN);
            DartDataManager.setVisual(e, VISUAL_ASLEEP, 1);
            // release the hold and clear the visual once the effect ends
            DartDataManager.watchEffect(e, self(), (level, ent) -> {
                MobControl.release(ent, HOLD);
                DartDataManager.clearVisual(ent, VISUAL_ASLEEP);
            });
        }

        public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
            // Same interval rule as effectTicksEvery, read from the dart's feedback config.
            return tickCount % Math.max(1, dart.zInterval.i()) == 0;
        }

        public boolean applyEffectTick(ServerLevel level, LivingEntity e, int amplifier) {
            SleepyDart.zParticle(level, e);
            // With the default chance of one third, roughly one Z tick in three also snores, at a
            // pitch between 0.8 and 1.0.
            if (dart.snores.on() && level.getRandom().nextDouble() < dart.snoreChance.d()) {
                level.playSound(null, e.getX(), e.getY(), e.getZ(),
                        FwipSounds.SLEEPY_SNORE.get(), SoundSource.NEUTRAL, 0.4F,
                        0.8F + level.getRandom().nextFloat() * 0.2F);
            }
            // Returning true keeps the effect active.
            return true;
        }

        /**
         * When wakeOnDamage is off, the mob stays asleep until the effect runs out.
         */
        public void onMobHurt(ServerLevel level, LivingEntity e, int amplifier, DamageSource source, float damage) {
            // only damage that actually landed wakes the mob
            if (damage > 0 && dart.wakeOnDamage.on()) e.removeEffect(self());
        }
    }
}
