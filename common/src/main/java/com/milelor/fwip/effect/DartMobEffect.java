/*
 * Runs a mob effect owned by one dart behavior, forwarding tick, add, resume, hurt and end hooks
 * to it and drawing tinted particles. On the server, adding or resuming the effect registers an
 * end callback with DartDataManager. That callback also shows the shared end puff when this is the
 * behavior's main effect.
 */
package com.milelor.fwip.effect;

import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.registry.TintParticle;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** A dart-owned MobEffect: tinted particles, hooks forwarded to the dart's behavior, and DataManager tracking. */
public class DartMobEffect extends MobEffect implements ResumableEffect {

    private final DartBehavior behavior;

    public DartMobEffect(MobEffectCategory category, int color, DartBehavior behavior) {
        super(category, color);
        this.behavior = behavior;
    }

    public DartBehavior behavior() {
        return behavior;
    }

    @Override
    public ParticleOptions createParticleOptions(MobEffectInstance instance) {
        return TintParticle.effect(this, instance);
    }

    /**
     * The behavior decides on which ticks applyEffectTick runs, from the tick count and amplifier.
     */
    public boolean shouldApplyEffectTickThisTick(int tick, int amplifier) {
        return behavior.effectTicksEvery(tick, amplifier);
    }

    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        behavior.effectTick(level, entity, amplifier);
        return true;                            // keep the effect active
    }

    /** Server side only: starts tracking the effect and notifies the behavior. */
    @Override
    public void onEffectAdded(LivingEntity entity, int amplifier) {
        super.onEffectAdded(entity, amplifier);
        // Client-side adds return here, so end tracking and effectAdded happen only on the server.
        if (entity.level().isClientSide()) return;
        watch(entity);
        behavior.effectAdded(entity, amplifier);
    }

    /** Re-tracks a persisted effect and notifies the behavior that it resumed. */
    @Override
    public void resume(LivingEntity entity, int amplifier) {
        // Unlike onEffectAdded, resume makes no client-side check before tracking.
        watch(entity);
        behavior.effectResumed(entity, amplifier);
    }

    private void watch(LivingEntity entity) {
        Holder<MobEffect> main = behavior.effectHolder();
        // The puff is added only when this instance is the behavior's main effect and the behavior
        // enables it; any other effect of the same behavior ends with just effectEnded.
        boolean puff = main != null && main.value() == this && behavior.endPuff();
        // In the puff case the behavior's end hook runs first, then EffectEndCue.puff, which
        // itself skips dead or removed entities and respects the End Puffs setting.
        DartDataManager.watchEffect(entity, BuiltInRegistries.MOB_EFFECT.wrapAsHolder(this),
                puff ? (level, e) -> { behavior.effectEnded(level, e); EffectEndCue.puff(level, e); }
                     : behavior::effectEnded);
    }

    public void onMobHurt(ServerLevel level, LivingEntity entity, int amplifier,
                          DamageSource source, float amount) {
        behavior.effectHurt(level, entity, amplifier, source, amount);
    }
}
