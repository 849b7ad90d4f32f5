/*
 * Poisons living targets hit by the dart, reading duration, level and stacking rules from its
 * on_mob config section. A direct hit may raise an existing poison's level by one per hit, up to a
 * configured cap. The stacking hooks instead map a stack count straight to an amplifier, and
 * clearing simply removes poison.
 */
package com.milelor.fwip.dart.behavior.basic;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.effect.EffectEndCue;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public final class PoisonDart extends DartBehavior {

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 80);
    private final ConfigValue.Int amplifier = onMob.integer("amplifier", 1, 0, 255);
    private final ConfigValue.Bool stacks = onMob.bool("hitsStack", false);
    private final ConfigValue.Int maxAmplifier = onMob.integer("maxStackAmplifier", 4, 0, 255);

    public PoisonDart() {
        super(DartTypes.POISON);
        pullAffects(MobEffects.POISON);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        if (!hit.target().isAlive()) return;
        int level = amplifier.i();
        MobEffectInstance had = hit.target().getEffect(MobEffects.POISON);
        if (stacks.on() && had != null) {
            // With amplifier 1, cap 4 and an existing poison at level 2, the new level is max(1,
            // min(4, 3)) = 3; the outer max keeps a weaker existing poison from pulling the level
            // below the configured amplifier.
            level = Math.max(amplifier.i(), Math.min(maxAmplifier.i(), had.getAmplifier() + 1));
        }
        // The end cue is only registered when addEffect reports that the poison was actually
        // applied.
        if (hit.target().addEffect(new MobEffectInstance(MobEffects.POISON, hit.duration(duration.i()), level), hit.shooter())) {
            EffectEndCue.watchVanilla(hit.target(), MobEffects.POISON);
        }
    }

    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Stack count 1 maps to amplifier 0 (Poison I), 3 to amplifier 2; counts of 0 or less are
        // clamped to 0.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, Math.max(0, stacks - 1)), shooter);
    }

    @Override public void clearEffect(LivingEntity target) { target.removeEffect(MobEffects.POISON); }

    @Override protected @Nullable ParticleOptions immuneParticle() { return ParticleTypes.ITEM_SLIME; }

}
