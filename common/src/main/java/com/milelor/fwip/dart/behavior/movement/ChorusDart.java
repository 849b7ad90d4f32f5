package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Chorus Dart — teleports the struck entity to a random spot nearby.
 *
 * The radius and number of attempts are config-tunable; the search itself
 * is {@link Movement2Teleports#chorus}. The stuck dart is added to the
 * target before it teleports.
 */
public final class ChorusDart extends DartBehavior {
    /**
     * The search span passed to chorus is twice this value; the default 8 gives 16.
     */
    private final ConfigValue.Dbl radius = cfg.section("on_mob").blocks("radius", 8.0);
    /**
     * Attempts are limited to 1..64.
     */
    private final ConfigValue.Int attempts = cfg.section("on_mob").integer("attempts", 16, 1, 64);

    public ChorusDart() {
        super(DartTypes.CHORUS);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Stick the dart first, with the pre-teleport position and direction.
        StuckDarts.add(t, type, hit.barbed(), hit.pos(), hit.dir(), hit.shooter());
        teleport(hit.level(), t);
    }

    /** Only sticks when control is blocked or the target is dead; otherwise
     *  the stuck dart is added in {@link #onHitEntity}. */
    @Override
    public boolean sticks(DartHit hit) {
        // Otherwise false, because onHitEntity adds the stuck dart itself and a second one would
        // duplicate it. A dead target returns early there without sticking.
        return hit.controlBlocked() || !hit.target().isAlive();
    }

    /** Try to teleport {@code t} to a random spot (search span is twice the
     *  radius). Thin wrapper over {@link Movement2Teleports#chorus}; returns
     *  whether it succeeded. */
    public boolean teleport(ServerLevel level, LivingEntity t) {
        return Movement2Teleports.chorus(level, t, radius.d() * 2, attempts.i(), FwipRandom.get(level));
    }

    /** Config radius in blocks. */
    public double radius() {
        return radius.d();
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ParticleTypes.PORTAL;
    }

    // Applying the effect directly teleports the target.
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Teleports only on the server; ticks and stacks are unused.
        if (target.level() instanceof ServerLevel sl) teleport(sl, target);
    }
}
