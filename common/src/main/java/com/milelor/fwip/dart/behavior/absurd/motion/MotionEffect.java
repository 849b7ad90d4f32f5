package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.effect.ResumableEffect;
import com.milelor.fwip.registry.TintParticle;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * The status-effect carrier the motion darts share.
 *
 * <p>Each dart locks one of these onto its victim and supplies {@link Hooks}. The
 * {@link DartDataManager} effect watcher runs the {@code ended} teardown, and {@link #resume} re-registers
 * the watch after a reload.
 */
public final class MotionEffect extends MobEffect implements ResumableEffect {
    /**
     * The same hooks serve add, resume, end and tick for this effect instance.
     */
    private final Hooks hooks;

    /** What each lifecycle stage runs. By default {@code resumed} does the same work as {@code added}. */
    public interface Hooks {
        default void added(LivingEntity e, int amplifier) {}

        /** Re-applied after a reload. */
        default void resumed(LivingEntity e, int amplifier) {
            // A dart that must not repeat its `added` work after a reload overrides this.
            added(e, amplifier);
        }

        default void ended(ServerLevel level, LivingEntity e) {}

        /** Whether {@link #tick} runs this tick. It never runs by default. */
        default boolean ticks(int tickCount, int amplifier) {
            return false;
        }

        default void tick(ServerLevel level, LivingEntity e, int amplifier) {}
    }

    public MotionEffect(MobEffectCategory category, int color, Hooks hooks) {
        super(category, color);
        this.hooks = hooks;
    }

    private Holder<MobEffect> self() {
        // The watcher is keyed by this effect's registry holder.
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(this);
    }

    @Override
    public ParticleOptions createParticleOptions(MobEffectInstance instance) {
        return TintParticle.effect(this, instance);
    }

    @Override
    public void onEffectAdded(LivingEntity e, int amplifier) {
        super.onEffectAdded(e, amplifier);
        // The watcher and hooks are server-side only.
        if (e.level().isClientSide()) return;
        // The watcher is registered before `added` runs, so the teardown is in place even if
        // `added` fails.
        DartDataManager.watchEffect(e, self(), hooks::ended);
        hooks.added(e, amplifier);
    }

    @Override
    public void resume(LivingEntity e, int amplifier) {
        // The watch is registered again on resume, as on add. Resume doesn't call
        // `super.onEffectAdded`.
        DartDataManager.watchEffect(e, self(), hooks::ended);
        hooks.resumed(e, amplifier);
    }

    /**
     * Whether this runs on a given tick is left entirely to the hooks.
     */
    public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
        return hooks.ticks(tickCount, amplifier);
    }

    public boolean applyEffectTick(ServerLevel level, LivingEntity e, int amplifier) {
        hooks.tick(level, e, amplifier);
        // Returning false would make the game remove the effect, so ticking never ends it here.
        return true;
    }
}
