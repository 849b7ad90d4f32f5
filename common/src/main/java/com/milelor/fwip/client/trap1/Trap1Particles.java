/*
 * Defines the client particles for the trap1 darts and one provider record per variant, each of
 * which builds its particle from the sprite set it holds. There are four particle kinds: sparks,
 * ghost quads (trail and ripple), tumbling bits (ballistic and flutter) and an impact thump. Each
 * particle shows one of four frames through SpriteSet.get(index, 3). Spark and Bit let the base
 * class move them in super.tick() and then adjust. Ghost and Thump replace tick, advancing age and
 * removing themselves. Trail and ripple share Ghost through a flag, as bit and flutter share Bit.
 */
package com.milelor.fwip.client.trap1;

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
 * Client particles for the trap1 darts. Each sprite set holds four frames,
 * picked by age or spin.
 */
public final class Trap1Particles {

    /**
     * Packed block-and-sky light value for full brightness, returned by getLightCoords so sparks
     * and ghosts look the same whatever the light at their position.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private Trap1Particles() {
    }

    /** Frame index from age: 0..3 spread across the particle's life. */
    private static int frameByAge(int age, int lifetime) {
        // Math.max guards against division by zero when lifetime is 0, and Math.min clamps the
        // last tick. With lifetime 8, ages 0–1 give frame 0, 2–3 give 1, 4–5 give 2, 6–7 give 3,
        // and age 8 computes 4, which is clamped to 3.
        return Math.min(3, age * 4 / Math.max(1, lifetime));
    }

    // --- spark ---

    public static final class Spark extends SingleQuadParticle {

        private final SpriteSet sprites;

        /**
         * The caller's velocity is kept and random jitter is added on top. Horizontal jitter is
         * ±0.075; vertical jitter is only upward, from 0 to 0.12.
         */
        Spark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource rng) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (rng.nextDouble() - 0.5) * 0.15;
            this.yd = yd + rng.nextDouble() * 0.12;
            this.zd = zd + (rng.nextDouble() - 0.5) * 0.15;
            this.gravity = 0.6F;
            this.friction = 0.82F;
            // Lives 6 to 10 ticks.
            this.lifetime = 6 + rng.nextInt(5);
            this.quadSize = 0.05F + rng.nextFloat() * 0.04F;
            setSize(0.04F, 0.04F);
            // sprites.first() only satisfies the super constructor; the animation starts on frame
            // 0.
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            super.tick();
            // super.tick() can remove the particle once its age passes lifetime, and then the
            // sprite is not updated.
            if (!this.removed) {
                this.setSprite(sprites.get(frameByAge(this.age, this.lifetime), 3));
            }
        }

        @Override
        protected int getLightCoords(float partialTick) {
            return FULL_BRIGHT;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /**
     * Passes the spawn velocity through to Spark, which adds its own jitter.
     */
    public record SparkProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {

        @Override
        public @org.jspecify.annotations.Nullable Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource rng) {
            return new Spark(level, x, y, z, xd, yd, zd, sprites, rng);
        }
    }

    // --- ghost (trail / ripple) ---

    /** Growing, fading ghost quad with no physics. */
    public static final class Ghost extends SingleQuadParticle {

        private final SpriteSet sprites;
        private final float startAlpha;
        private final float grow;

        /**
         * The ripple flag picks every tuning value. A ripple lives 9–11 ticks, starts larger and
         * brighter, grows fast and stays put. A trail lives 12–17 ticks, starts smaller and
         * fainter, and rises 0.004 per tick.
         */
        Ghost(ClientLevel level, double x, double y, double z,
                SpriteSet sprites, RandomSource rng, boolean ripple) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.hasPhysics = false;
            this.gravity = 0.0F;
            this.lifetime = ripple ? 9 + rng.nextInt(3) : 12 + rng.nextInt(6);
            this.quadSize = ripple ? 0.12F + rng.nextFloat() * 0.06F : 0.07F + rng.nextFloat() * 0.03F;
            this.grow = ripple ? 0.035F : 0.004F;
            // startAlpha is kept so that tick can fade from the initial alpha rather than
            // compounding on the current one.
            this.startAlpha = ripple ? 0.7F : 0.45F;
            this.alpha = this.startAlpha;
            this.yd = ripple ? 0.0 : 0.004;
            // Random starting roll; setting oRoll to the same value stops the first frame from
            // interpolating from zero.
            this.roll = rng.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            // This tick replaces base physics entirely. Saving the previous position and roll lets
            // rendering interpolate between ticks.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            // The comparison uses age before the increment. The particle is removed on the tick
            // after age has reached lifetime, so the last rendered tick has age equal to lifetime
            // and alpha 0.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            this.y += this.yd;
            // Growth is linear: a ripple gains 0.035 per tick, about 0.35 over 10 ticks.
            this.quadSize += this.grow;
            float t = (float) this.age / this.lifetime;
            // Quadratic fade keeps the ghost bright early. With startAlpha 0.7, lifetime 10 and
            // age 5, t is 0.5 and alpha is 0.7 × 0.75 = 0.525.
            this.alpha = this.startAlpha * (1.0F - t * t);
            this.setSprite(sprites.get(frameByAge(this.age, this.lifetime), 3));
        }

        @Override
        protected int getLightCoords(float partialTick) {
            return FULL_BRIGHT;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /** Trail ghost: small, faint, slowly rising. */
    public record TrailProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @org.jspecify.annotations.Nullable Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource rng) {
            // Velocity arguments are ignored; Ghost sets its own vertical drift.
            return new Ghost(level, x, y, z, sprites, rng, false);
        }
    }

    /** Ripple ghost: larger, brighter, quickly growing, stationary. */
    public record RippleProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @org.jspecify.annotations.Nullable Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource rng) {
            return new Ghost(level, x, y, z, sprites, rng, true);
        }
    }

    // --- bit ---

    /**
     * A small tumbling scrap (four-frame tile). Flutter: slow, swaying fall
     * with a capped fall speed. Otherwise: a ballistic hop that lands and stops.
     */
    public static final class Bit extends SingleQuadParticle {

        private final SpriteSet sprites;
        private final int spin;
        private final boolean flutter;
        private final float phase;

        /**
         * The flutter flag picks the tuning. Flutter has ±0.02 horizontal jitter, a fixed +0.02
         * lift, gravity 0.12 and a 30–49 tick life. Ballistic has ±0.05 jitter, a 0.08–0.16 lift,
         * gravity 0.9 and a 14–25 tick life. All jitter is added to the caller's velocity.
         */
        Bit(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource rng, boolean flutter) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.flutter = flutter;
            this.xd = xd + (rng.nextDouble() - 0.5) * (flutter ? 0.04 : 0.10);
            this.yd = yd + (flutter ? 0.02 : 0.08 + rng.nextDouble() * 0.08);
            this.zd = zd + (rng.nextDouble() - 0.5) * (flutter ? 0.04 : 0.10);
            this.gravity = flutter ? 0.12F : 0.9F;
            this.friction = flutter ? 0.94F : 0.90F;
            this.lifetime = flutter ? 30 + rng.nextInt(20) : 14 + rng.nextInt(12);
            this.quadSize = 0.045F + rng.nextFloat() * 0.035F;
            // spin is a random starting frame from 0 to 3 that offsets the whole animation.
            this.spin = rng.nextInt(4);
            // A random phase puts neighbouring flutter bits out of step with each other.
            this.phase = rng.nextFloat() * Mth.TWO_PI;
            this.roll = rng.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            setSize(0.05F, 0.05F);
            setSprite(sprites.get(spin, 3));
        }

        @Override
        public void tick() {
            // Saved before the roll changes below, so rendering interpolates the sway.
            this.oRoll = this.roll;
            super.tick();
            if (this.removed) {
                return;
            }
            if (flutter && !this.onGround) {
                // The cap is applied after super.tick() has added gravity, so a fluttering bit
                // never falls faster than 0.04 per tick.
                if (this.yd < -0.04) {
                    this.yd = -0.04;  // Cap the fall speed.
                }
                // Sine and cosine at slightly different rates nudge x and z, so the drift wanders
                // instead of tracing a straight line.
                this.xd += Mth.sin(this.age * 0.3F + this.phase) * 0.004;
                this.zd += Mth.cos(this.age * 0.27F + this.phase) * 0.004;
                this.roll += Mth.sin(this.age * 0.3F + this.phase) * 0.12F;
            }
            if (!this.onGround) {
                // Frames cycle only while airborne; once the bit lands, the last frame stays. For
                // a flutter bit with spin 2 at age 9: (2 + 9/4) % 4 = 0. A ballistic bit changes
                // frame every 2 ticks.
                this.setSprite(sprites.get((spin + this.age / (flutter ? 4 : 2)) % 4, 3));
            }
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    /** Ballistic bit: hops up and falls quickly. */
    public record BitProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @org.jspecify.annotations.Nullable Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource rng) {
            // Unlike Ghost and Thump, Bit adds to the caller's velocity.
            return new Bit(level, x, y, z, xd, yd, zd, sprites, rng, false);
        }
    }

    /** Fluttering bit: sways and drifts down slowly. */
    public record FlutterProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @org.jspecify.annotations.Nullable Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource rng) {
            return new Bit(level, x, y, z, xd, yd, zd, sprites, rng, true);
        }
    }

    // --- thump ---

    /** One impact quad that grows and fades over a short fixed lifetime. */
    public static final class Thump extends SingleQuadParticle {

        private final SpriteSet sprites;

        /**
         * No RandomSource: every thump is identical, with a fixed 8-tick life.
         */
        Thump(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.hasPhysics = false;
            this.gravity = 0.0F;
            this.lifetime = 8;
            this.quadSize = 0.20F;
            this.alpha = 0.85F;
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Same removal timing as Ghost: the last tick shown has age equal to lifetime.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            this.quadSize += 0.06F;  // the flash stretches as it fades
            // Linear fade: at age 4 of 8, alpha is 0.85 × 0.5 = 0.425. Over the eight growth
            // ticks, quadSize goes from 0.20 to 0.68.
            this.alpha = 0.85F * (1.0F - (float) this.age / this.lifetime);
            this.setSprite(sprites.get(frameByAge(this.age, this.lifetime), 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    public record ThumpProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @org.jspecify.annotations.Nullable Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource rng) {
            // Velocity and RandomSource are ignored.
            return new Thump(level, x, y, z, sprites);
        }
    }
}
