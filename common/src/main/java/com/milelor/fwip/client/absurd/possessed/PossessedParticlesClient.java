package com.milelor.fwip.client.absurd.possessed;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * Particle providers and particles for the possessed building effects, all
 * built on {@link SingleQuadParticle} with 4-frame sprite sets:
 * <ul>
 *   <li>{@link Spark} - short-lived, full-bright, no physics.</li>
 *   <li>{@link Shard} - tumbling chips with gravity.</li>
 *   <li>{@link Wind} - ribbons steering toward a target point.</li>
 *   <li>{@link Smoke} - rising, growing, fading puffs.</li>
 *   <li>{@link Fizzle} - small vapor with light gravity.</li>
 * </ul>
 */
public final class PossessedParticlesClient {

    private PossessedParticlesClient() {
    }

    /** {@code ParticleProvider} factory for {@link PossessedParticles#SPARK}. */
    public static ParticleProvider<SimpleParticleType> spark(SpriteSet sprites) {
        return new ParticleProvider<SimpleParticleType>() {
            @Override
            public @Nullable Particle createParticle(SimpleParticleType opts, ClientLevel level,
                                           double x, double y, double z,
                                           double xd, double yd, double zd, RandomSource r) {
                return new Spark(level, x, y, z, xd, yd, zd, sprites, r);
            }
        };
    }

    /** {@code ParticleProvider} factory for {@link PossessedParticles#SMOKE}. */
    public static ParticleProvider<SimpleParticleType> smoke(SpriteSet sprites) {
        return new ParticleProvider<SimpleParticleType>() {
            @Override
            public @Nullable Particle createParticle(SimpleParticleType opts, ClientLevel level,
                                           double x, double y, double z,
                                           double xd, double yd, double zd, RandomSource r) {
                return new Smoke(level, x, y, z, xd, yd, zd, sprites, r);
            }
        };
    }

    /** {@code ParticleProvider} factory for {@link PossessedParticles#FIZZLE}. */
    public static ParticleProvider<SimpleParticleType> fizzle(SpriteSet sprites) {
        return new ParticleProvider<SimpleParticleType>() {
            @Override
            public @Nullable Particle createParticle(SimpleParticleType opts, ClientLevel level,
                                           double x, double y, double z,
                                           double xd, double yd, double zd, RandomSource r) {
                return new Fizzle(level, x, y, z, xd, yd, zd, sprites, r);
            }
        };
    }

    /** {@code ParticleProvider} factory for {@link PossessedParticles#WIND}. */
    public static ParticleProvider<SimpleParticleType> wind(SpriteSet sprites) {
        return new ParticleProvider<SimpleParticleType>() {
            @Override
            public @Nullable Particle createParticle(SimpleParticleType opts, ClientLevel level,
                                           double x, double y, double z,
                                           double xd, double yd, double zd, RandomSource r) {
                return new Wind(level, x, y, z, xd, yd, zd, sprites, r);
            }
        };
    }

    /** {@code ParticleProvider} factory for {@link PossessedParticles#CHAIN_SHARD}. */
    public static ParticleProvider<SimpleParticleType> shard(SpriteSet sprites) {
        return new ParticleProvider<SimpleParticleType>() {
            @Override
            public @Nullable Particle createParticle(SimpleParticleType opts, ClientLevel level,
                                           double x, double y, double z,
                                           double xd, double yd, double zd, RandomSource r) {
                return new Shard(level, x, y, z, xd, yd, zd, sprites, r);
            }
        };
    }

    /**
     * Short-lived full-bright spark. No physics - the given velocity plus a
     * small random jitter and upward push carries it, damped each tick.
     */
    static final class Spark extends SingleQuadParticle {
        private final SpriteSet sprites;

        Spark(ClientLevel level, double x, double y, double z,
              double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (r.nextDouble() - 0.5) * 0.01;
            this.yd = yd + 0.01 + r.nextDouble() * 0.015;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.01;
            // Lives 10 to 17 ticks.
            this.lifetime = 10 + r.nextInt(8);
            this.quadSize = 0.13F + r.nextFloat() * 0.09F;
            // No block collision: move() applies the velocity as given.
            this.hasPhysics = false;
            // With a maximum of 3, the index picks a frame of the 4-frame set directly.
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            // Position history is copied before any exit or move, because this tick does not call
            // super.tick() to do it.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Checked before the increment, so the particle moves on lifetime ticks and is removed
            // on the next one.
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            this.xd *= 0.9;
            this.yd *= 0.92;
            this.zd *= 0.9;
            this.move(this.xd, this.yd, this.zd);
            // Step through the 4 frames over the lifetime.
            int f = this.age * 5 / Math.max(1, this.lifetime);
            // f runs 0 to 5 because age reaches lifetime; 0 and 1 map to frames 0 and 1, 2-3 to
            // frame 2, 4-5 to frame 3. With lifetime 10 the last frame shows from age 8 on.
            setSprite(this.sprites.get(f <= 1 ? f : (f <= 3 ? 2 : 3), 3));
        }

        @Override
        protected int getLightCoords(float partialTicks) {
            return 0xF000F0; // full-bright
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /**
     * Smoke puff: slow upward drift with a small sideways wobble, growing each
     * tick while its alpha fades out over the lifetime.
     */
    static final class Smoke extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final float grow;
        private final float phase;

        Smoke(ClientLevel level, double x, double y, double z,
              double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (r.nextDouble() - 0.5) * 0.01;
            this.yd = yd + 0.03 + r.nextDouble() * 0.02;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.01;
            this.lifetime = 40 + r.nextInt(25);
            this.quadSize = 0.18F + r.nextFloat() * 0.10F;
            this.grow = 1.012F + r.nextFloat() * 0.008F;
            this.phase = r.nextFloat() * Mth.TWO_PI;
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            this.hasPhysics = false;
            this.alpha = 0.9F; // nearly opaque at spawn
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            // Position and roll history are copied before any exit or change, because this tick
            // does not call super.tick().
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            // Vertical speed settles toward 0.0008 / 0.03, about 0.027 per tick, whatever the
            // spawn speed.
            this.yd = this.yd * 0.97 + 0.0008; // rise, then hang
            // With 0.96 damping the wobble term alone keeps the sideways speed within about 0.0012
            // / 0.04 = 0.03.
            this.xd = this.xd * 0.96 + Mth.sin(this.age * 0.12F + this.phase) * 0.0012;
            this.zd = this.zd * 0.96 + Mth.cos(this.age * 0.1F + this.phase) * 0.0012;
            this.move(this.xd, this.yd, this.zd);
            // Growth compounds: 1.012 over 40 ticks gives about 1.6 times the spawn size, 1.02
            // over 64 ticks about 3.5 times.
            this.quadSize *= this.grow;
            this.roll += 0.01F;
            float t = (float) this.age / this.lifetime;
            // At half the lifetime alpha is 0.9 * 0.75 = 0.675; it reaches 0 on the final tick.
            this.alpha = 0.9F * (1.0F - t * t); // hard fade - dissipates
            // t reaches 1 on the final tick, so the min keeps the frame index at 3.
            setSprite(this.sprites.get(Math.min(3, (int) (t * 4.0F)), 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /**
     * Shard: unlike {@link Spark} this uses vanilla physics with gravity so it
     * falls; it tumbles while airborne and fades over its last ticks.
     */
    static final class Shard extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final float spin;

        Shard(ClientLevel level, double x, double y, double z,
              double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.lifetime = 24 + r.nextInt(14);
            this.quadSize = 0.07F + r.nextFloat() * 0.05F;
            this.gravity = 1.1F; // chips should rain, not float
            this.friction = 0.92F;
            this.spin = (r.nextFloat() - 0.5F) * 0.8F; // ~+-23 deg per tick
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            // The random starting frame is kept for the whole life; tick() never changes the
            // sprite.
            setSprite(sprites.get(r.nextInt(4), 3));
        }

        @Override
        public void tick() {
            // super.tick() keeps position history, age, gravity and friction, but roll is animated
            // here, so its history is copied first.
            this.oRoll = this.roll;
            super.tick();
            // Spin only while airborne, so a landed chip lies still at its last roll.
            if (!this.onGround) {
                this.roll += this.spin;
            }
            // Linear fade over the last 6 ticks: with lifetime 30, age 25 gives 5/6 and age 30
            // gives 0; the max keeps alpha from going negative.
            if (this.age > this.lifetime - 6) {
                this.alpha = Math.max(0.0F, (this.lifetime - this.age) / 6.0F);
            }
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /**
     * Wind ribbon: the velocity arguments are a target point. The particle
     * steers toward it with a sideways swirl and is removed on arrival.
     */
    static final class Wind extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final double tx, ty, tz;
        private final float turn;

        Wind(ClientLevel level, double x, double y, double z,
             double tx, double ty, double tz, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.tx = tx;
            this.ty = ty;
            this.tz = tz;
            // Fixed lifetime: a ribbon that has not arrived within 40 ticks is removed anyway.
            this.lifetime = 40;
            this.quadSize = 0.16F + r.nextFloat() * 0.12F;
            this.hasPhysics = false;
            this.turn = r.nextBoolean() ? 1.0F : -1.0F;
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            this.alpha = 0.0F; // fades in after spawn, out near the target
            setSprite(sprites.get(r.nextInt(4), 3));
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            double dx = this.tx - this.x, dy = this.ty - this.y, dz = this.tz - this.z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Removing inside 0.35 also keeps d well above zero for the divisions below.
            if (d < 0.35) {
                remove(); // arrived
                return;
            }
            // Steer toward the target, faster as it closes in, with a
            // sideways swirl that shrinks near the target.
            double speed = 0.18 + 2.2 / (d + 1.5);
            // Horizontal perpendicular of the direction; turn picks the swirl side. Its length is
            // at most 1 and shrinks as the path gets steeper.
            double tgx = -dz / d * this.turn, tgz = dx / d * this.turn;
            // Swirl strength grows with distance, capped at 0.25 from d = 6.25 on.
            double swirl = Math.min(0.25, d * 0.04);
            this.xd = dx / d * speed + tgx * swirl;
            this.yd = dy / d * speed;
            this.zd = dz / d * speed + tgz * swirl;
            this.move(this.xd, this.yd, this.zd);
            this.roll += 0.25F * this.turn;
            // Fade in over the first ticks, out near the target.
            float in = Math.min(0.8F, this.age / 5.0F);
            // age is at least 1 here, so alpha starts at 0.2 and reaches the 0.8 cap by age 4; the
            // distance factor only dims it within 1.2 blocks.
            this.alpha = in * Mth.clamp((float) d / 1.2F, 0.0F, 1.0F);
            // Cycles through all 4 frames every 12 ticks.
            setSprite(this.sprites.get((this.age / 3) % 4, 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /**
     * Fizzle: small vapor with a random outward and upward kick and light
     * gravity, stepping through its frames over the lifetime.
     */
    static final class Fizzle extends SingleQuadParticle {
        private final SpriteSet sprites;

        Fizzle(ClientLevel level, double x, double y, double z,
               double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (r.nextDouble() - 0.5) * 0.06;
            this.yd = yd + r.nextDouble() * 0.05;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.06;
            this.lifetime = 12 + r.nextInt(8);
            this.quadSize = 0.10F + r.nextFloat() * 0.06F;
            this.gravity = 0.4F; // hangs rather than rains
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            super.tick();
            // age * 4 / lifetime reaches 4 on the last tick, so it is clamped to frame 3; the max
            // guards a zero lifetime.
            setSprite(this.sprites.get(Math.min(3, this.age * 4 / Math.max(1, this.lifetime)), 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }
}
