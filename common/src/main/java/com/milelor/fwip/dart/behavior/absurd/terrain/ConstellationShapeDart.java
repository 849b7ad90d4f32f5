package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartType;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * A constellation dart bound to one shape: on hit it asks the {@link ConstellationDart}
 * to star the target with that shape, and fizzles when the shape is unknown or the
 * star can't be placed. Players are not affected.
 */
public class ConstellationShapeDart extends DartBehavior {
    private final Identifier shape;
    private final ConfigSpec.Builder shapeCfg = cfg.section("constellation_shape");
    private final ConfigValue.Dbl spanScale =
            shapeCfg.multiplier("spanScale", 1.0);

    public ConstellationShapeDart(DartType type, Identifier shape) {
        super(type);
        this.shape = shape;
    }

    /** This dart's shape data id. */
    public Identifier shape() { return shape; }

    private static @Nullable ConstellationDart stars() {
        return ConstellationDart.get();
    }

    /** The default plan, with this dart's span scale applied. */
    private ConstellationDart.Plan plan(ConstellationDart d) {
        ConstellationDart.Plan p = d.defaultPlan();
        // An exact 1.0 reuses the default plan unchanged; otherwise the span is scaled, e.g. span
        // 6 with scale 1.5 gives 9.
        return spanScale.d() == 1.0 ? p : p.withSpan(p.span() * spanScale.d());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        ConstellationDart d = stars();
        // A dead target or no loaded ConstellationDart ends the hit silently, without a fizzle.
        if (!t.isAlive() || d == null) return;
        if (hit.targetIsPlayer()) { controlBlocked(hit); return; }
        // The shape is looked up on every hit, so a data reload that removes it turns later hits
        // into fizzles.
        if (ConstellationShapes.get(shape) == null
                || d.star(hit.level(), t, hit.shooter(), shape, plan(d)) == null)
            d.fizzle(hit.level(), t);
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        ConstellationDart d = stars();
        // Only acts in a server level; on the client it does nothing.
        if (d == null || !(target.level() instanceof ServerLevel level)) return;
        if (ConstellationShapes.get(shape) == null
                || d.star(level, target, shooter, shape, plan(d)) == null)
            d.fizzle(level, target);
    }

    @Override
    public int defaultDuration() { return 0; }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return AbsurdTerrain.STAR_TWINKLE_PARTICLE.get();
    }

    @Override
    public boolean endPuff() { return false; }

    /** Detonation is handled by the {@link ConstellationDart}. */
    @Override
    public boolean trigger(LivingEntity target) {
        ConstellationDart d = stars();
        return d != null && d.trigger(target);
    }
}
