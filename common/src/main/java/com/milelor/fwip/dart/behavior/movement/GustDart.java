package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Gust Dart: blows the struck mob along the shot's heading and up, and shoves nearby mobs
 * sideways. On a block hit it sets off a small wind-charge burst and spares the players
 * inside its reach from fall damage for the impulse.
 */
public final class GustDart extends DartBehavior {

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Dbl forwardVelocity = onMob.number("forwardVelocity", 1.2, 0.0, 10.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl upVelocity = onMob.number("upVelocity", 0.4, 0.0, 10.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Bool pushesNearby = onMob.bool("pushesNearby", true);
    private final ConfigValue.Dbl splashRadius = onMob.blocks("nearbyRadius", 2.0);
    // The sideways kick is solved so each nearby mob is carried roughly this far (accounting
    // for drag and the kick's up-arc), rather than given a bare velocity.
    private final ConfigValue.Dbl splashDistance = onMob.blocks("nearbyPushDistance", 2.0);

    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Bool blockBlast = onBlock.bool("windBurstOnBlock", true);
    private final ConfigValue.Dbl blockReach = onBlock.blocks("blockBlastReach", 3.0);
    /** Knockback multiplier of the wind burst on block hits. */
    private final ConfigValue.Dbl blockKnockback = onBlock.number("blockBlastKnockback", 1.22, 0.0, 16.0, ConfigValue.Unit.MULTIPLIER);

    // Cached knockback calculator, rebuilt only when the configured strength changes (not
    // per detonation, so no allocation in the block-hit path).
    private net.minecraft.world.level.@Nullable SimpleExplosionDamageCalculator calculator;
    private double calculatorKnockback = Double.NaN;

    public GustDart() {
        super(DartTypes.GUST);
        // Drop the cached calculator on server stop, so a new server never inherits one
        // built against the old one.
        FwipServerHooks.onServerStopped(s -> calculator = null);
    }

    /** Blows the target along the shot's horizontal heading with an upward kick, scaled by its blast factor, and clears its fall distance. Nearby mobs get a lighter sideways shove. */
    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        ServerLevel level = hit.level();
        Vec3 dir = blastDirection(hit.dir());
        // At default config the target gets 1.2 blocks/tick along its heading plus 0.4 up, both
        // times its blast factor.
        Vec3 shove = dir.scale(forwardVelocity.d())
                .add(0.0, upVelocity.d(), 0.0)
                .scale(Movement1.blastFactor(t));
        Movement1.setVelocity(t, shove);
        // Cleared so that landing after the blast does not count the launch as a fall.
        t.resetFallDistance();

        // Nearby mobs get a sideways shove solved so they carry roughly splashDistance blocks.
        // They keep half their own momentum, and the shove is scaled by their own blast factor.
        double[] side = sidePush(splashDistance.d(), forwardVelocity.d(), upVelocity.d());
        double r = splashRadius.d();
        if (pushesNearby.on()) {
            for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                    t.getBoundingBox().inflate(r),
                    o -> o != t && o.isAlive() && !o.isSpectator())) {
                // The inflated box is a cube, so this trims the catch area to a sphere of radius r
                // around the target.
                if (o.distanceTo(t) > r) {
                    continue;
                }
                // Half of a bystander's own momentum is kept, and the solved kick is added on top
                // of it.
                Movement1.setVelocity(o, o.getDeltaMovement().scale(0.5)
                        .add(dir.scale(side[0]).add(0.0, side[1], 0.0)
                                .scale(Movement1.blastFactor(o))));
            }
        }

        Vec3 c = t.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.GUST, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WIND_CHARGE_BURST.value(),
                SoundSource.NEUTRAL, 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
    }

    /** The horizontal part of the shot's heading, unit length. A near-vertical shot falls back to its true direction, and a zero vector to a fixed horizontal axis. */
    static Vec3 blastDirection(Vec3 travel) {
        Vec3 flat = new Vec3(travel.x, 0.0, travel.z);
        // 0.04 is 0.2 squared: a unit heading whose horizontal part is under 0.2 is treated as
        // near-vertical. The 1.0E-8 guard keeps normalize away from a zero vector.
        if (flat.lengthSqr() < 0.04) {
            return travel.lengthSqr() > 1.0E-8 ? travel.normalize() : new Vec3(0.0, 0.0, 1.0);
        }
        return flat.normalize();
    }

    // -- bystander trajectory: the sideways kick that carries each nearby mob.

    /**
     * The kick components {@code {forward, up}} for a nearby mob so it is carried roughly
     * {@code distance} blocks horizontally, keeping the ratio of {@code up} to {@code forward}.
     * Found by bisection against the per-tick simulation in {@link #carry}.
     */
    public static double[] sidePush(double distance, double forward, double up) {
        // The floor keeps a zero forward speed from dividing by zero. With forward 1.2 and up 0.4,
        // the ratio is 1/3.
        double lenF = Math.max(1.0E-6, forward);
        double ratio = up / lenF; // vertical kick per unit of lateral kick
        // carry(kLat) is increasing in kLat, so bisect for carry == distance.
        double lo = 0.0;
        // Distances beyond carry(4.0, 4.0 * ratio) settle at 4.0.
        double hi = 4.0;
        for (int i = 0; i < 48; i++) {
            double mid = (lo + hi) * 0.5;
            if (carry(mid, mid * ratio) < distance) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double scale = (lo + hi) * 0.5;
        return new double[]{scale, scale * ratio};
    }

    /**
     * The horizontal distance a mob covers when launched with lateral speed {@code forward} and
     * vertical speed {@code up}: an airborne arc with gravity and air drag, then a ground slide
     * with ground friction.
     */
    public static double carry(double forward, double up) {
        double x = 0.0;
        double y = 0.0;
        double vx = forward;
        double vy = up;
        int ticks = 0;
        // A kick with no upward part skips the arc and only slides.
        if (vy > 0.0) { // airborne arc until it comes back down
            do {
                x += vx;
                y += vy;
                // Horizontal speed loses 0.91 per airborne tick.
                vy = (vy - GravityDart.BASE_GRAVITY) * GravityDart.VERTICAL_DRAG;
                vx *= 0.91;
            } while (y > 0.0 && ++ticks < 400);
        }
        // The tick caps bound both loops, so a very large kick still ends.
        while (vx > 0.003 && ticks++ < 800) { // ground slide until the speed is negligible
            x += vx;
            // Each sliding tick keeps 54.6% of the speed.
            vx *= 0.546; // ground friction: 0.6 * 0.91
        }
        return x;
    }

    /** The kick split {@code {forward, up}} for the current config (see {@link #sidePush}). */
    public double[] currentSidePush() {
        return sidePush(splashDistance.d(), forwardVelocity.d(), upVelocity.d());
    }

    /** On block hit: sets off a small wind-charge burst just off the hit face, spares players within reach from fall damage for the impulse, then sticks. */
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        if (!blockBlast.on()) {
            return BlockOutcome.STICK;
        }
        // Moving 0.05 blocks out along the face normal keeps the burst centre outside the struck
        // block.
        Vec3 p = hit.location().add(Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(0.05));
        // A reach of 3.0 gives a radius of 1.5.
        float radius = (float) (blockReach.d() * 0.5); // explosion radius is half the configured reach
        level.explode(hit.dart(), null, calculator(),
                p.x, p.y, p.z, radius, false, Level.ExplosionInteraction.TRIGGER,
                ParticleTypes.GUST_EMITTER_SMALL, ParticleTypes.GUST_EMITTER_LARGE,
                net.minecraft.util.random.WeightedList.of(),
                SoundEvents.WIND_CHARGE_BURST);
        // Players within reach don't take fall damage from this impulse.
        AABB box = new AABB(p, p).inflate(blockReach.d());
        for (ServerPlayer sp : level.getEntitiesOfClass(ServerPlayer.class, box,
                pl -> pl.distanceToSqr(p) <= blockReach.d() * blockReach.d())) {
            sp.setIgnoreFallDamageFromCurrentImpulse(true, sp.position());
        }
        return BlockOutcome.STICK;
    }

    /** Wind-charge style damage calculator with the configured knockback; rebuilt only when that value changes. */
    private net.minecraft.world.level.SimpleExplosionDamageCalculator calculator() {
        double kb = blockKnockback.d();
        // The cached calculator is reused until the configured knockback value changes.
        if (calculator == null || kb != calculatorKnockback) {
            calculatorKnockback = kb;
            calculator = new net.minecraft.world.level.SimpleExplosionDamageCalculator(
                    true, false, java.util.Optional.of((float) kb),
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK
                            .get(net.minecraft.tags.BlockTags.BLOCKS_WIND_CHARGE_EXPLOSIONS)
                            .map(java.util.function.Function.identity()));
        }
        return calculator;
    }
}
