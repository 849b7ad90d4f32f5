/*
 * Builds client particle providers for six sprite-animated particle kinds. Each public factory
 * method pairs a sprite set with a particle constructor reference in a Provider, whose
 * createParticle forwards the spawn position, velocity and random source to that constructor.
 * Every particle class extends Base, which sets size, lifetime, translucent layer and optional
 * full-bright lighting and starts on frame 0. Each tick calls step first, which saves the previous
 * position and roll and removes the particle once its lifetime is spent; only after it returns
 * true does the subclass update frame, alpha, roll and motion.
 */
package com.milelor.fwip.client.absurd.meta;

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
 * Sprite-animated particles for the meta dart. Each particle steps through the four frames of its
 * sprite set over its lifetime:
 *
 * <ul>
 *   <li>{@code omen} — a glowing mote that rises, turns slowly and fades out.
 *   <li>{@code shard} — pieces thrown outward that tumble, fall and settle.
 *   <li>{@code snow} — flakes twirling down.
 *   <li>{@code wind} — quick gusts fading and slowing.
 *   <li>{@code quill} — rises with a sideways wobble.
 *   <li>{@code wisp} — glowing wisps that sink, drift, swell and dissolve.
 * </ul>
 */
public final class MetaParticleProviders {
    private MetaParticleProviders() {
    }

    /**
     * Its parameters match every particle constructor below, so Omen::new and the others can be
     * passed as a Factory.
     */
    private interface Factory {
        Particle make(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource random);
    }

    /**
     * The options argument of createParticle is not read; only the sprite set captured here and
     * the spawn arguments reach the particle.
     */
    private record Provider(SpriteSet sprites, Factory factory) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y,
                double z, double xd, double yd, double zd, RandomSource random) {
            return this.factory.make(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }

    public static ParticleProvider<SimpleParticleType> omen(SpriteSet sprites) {
        return new Provider(sprites, Omen::new);
    }

    public static ParticleProvider<SimpleParticleType> shard(SpriteSet sprites) {
        return new Provider(sprites, Shard::new);
    }

    public static ParticleProvider<SimpleParticleType> snow(SpriteSet sprites) {
        return new Provider(sprites, Snow::new);
    }

    public static ParticleProvider<SimpleParticleType> wind(SpriteSet sprites) {
        return new Provider(sprites, Wind::new);
    }

    public static ParticleProvider<SimpleParticleType> quill(SpriteSet sprites) {
        return new Provider(sprites, Quill::new);
    }

    public static ParticleProvider<SimpleParticleType> wisp(SpriteSet sprites) {
        return new Provider(sprites, Wisp::new);
    }

    /** Shared plumbing: a single quad playing a short stepped frame sequence over its lifetime. */
    abstract static class Base extends SingleQuadParticle {
        final SpriteSet sprites;
        final float baseSize;
        final boolean bright;

        /**
         * Size is stored twice so that getQuadSize overrides can scale from the untouched starting
         * size while quadSize remains the plain value. Physics is off by default, and Shard and
         * Snow turn it back on.
         */
        Base(ClientLevel level, double x, double y, double z, SpriteSet sprites, float size, int life,
                boolean bright) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.lifetime = life;
            this.quadSize = size;
            this.baseSize = size;
            this.bright = bright;
            this.hasPhysics = false;
            // Index 0 out of a maximum of 3 picks the first of the four frames.
            this.setSprite(sprites.get(0, 3));
        }

        /** 0 → 1 over the lifetime. */
        float progress(float partialTick) {
            // Math.max(1, lifetime) guards against division by zero. For example, age 5,
            // partialTick 0.5 and lifetime 22 give 5.5 / 22 = 0.25.
            return Mth.clamp((this.age + partialTick) / Math.max(1, this.lifetime), 0.0F, 1.0F);
        }

        /** Chunky four-frame progression: the sprite steps, it never crawls. */
        void frame(float progress) {
            // Progress 0.5 gives (int) 2.0, which is frame 2. Progress 1.0 gives 4, which Math.min
            // caps to frame 3.
            this.setSprite(this.sprites.get(Math.min(3, (int) (progress * 4.0F)), 3));
        }

        protected SingleQuadParticle.Layer getLayer() {
            return SingleQuadParticle.Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // 0xF000F0 packs full block and sky light, so bright particles (Omen, Wisp) keep
            // glowing in dark places.
            return this.bright ? 0xF000F0 : super.getLightCoords(partialTick);
        }

        /** Advances age and retires the particle when the lifetime is spent. */
        boolean step() {
            // The previous values are copied before anything moves, so rendering can interpolate
            // between the last tick and this one.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            // The comparison uses the age before the increment. With lifetime 16, the particle is
            // removed on the tick that starts at age 16, so after a true return age lies between 1
            // and lifetime and age / lifetime in tick is above 0 and at most 1.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return false;
            }
            return true;
        }
    }

    static final class Omen extends Base {
        Omen(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            // Omen size is 0.07 to 0.13, life is 16 to 25 ticks, and it is lit at full brightness.
            super(level, x, y, z, sprites, 0.07F + r.nextFloat() * 0.06F, 16 + r.nextInt(10), true);
            this.xd = xd;
            // An extra upward push of 0.012 to 0.022 makes the mote rise even when it is spawned
            // with zero velocity.
            this.yd = yd + 0.012 + r.nextDouble() * 0.01;
            this.zd = zd;
            this.roll = this.oRoll = r.nextFloat() * Mth.TWO_PI;
        }

        @Override
        public void tick() {
            if (!this.step()) {
                return;
            }
            float p = (float) this.age / this.lifetime;
            // The frame thresholds are uneven. For example, p = 0.5 passes 0.2 and 0.45 but not
            // 0.75, which selects frame 2.
            int f = p < 0.2F ? 0 : p < 0.45F ? 1 : p < 0.75F ? 2 : 3;
            this.setSprite(this.sprites.get(f, 3));
            // Alpha stays at full until 80% of the life and then falls linearly. At p = 0.9, alpha
            // is 1 - 0.1 / 0.2 = 0.5.
            this.alpha = p < 0.8F ? 1.0F : 1.0F - (p - 0.8F) / 0.2F;
            this.roll += 0.04F;

            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
            // Horizontal drag (0.9) is stronger than vertical drag (0.96), so the sideways drift
            // dies out before the rise does.
            this.xd *= 0.9;
            this.zd *= 0.9;
            this.yd *= 0.96;
        }

        public float getQuadSize(float partialTick) {
            float p = this.progress(partialTick);
            // Size is 0.6 times the base at birth and death and 1.2 times the base at mid-life,
            // where the sine peaks.
            return this.baseSize * (0.6F + 0.6F * Mth.sin(p * Mth.PI));
        }
    }

    static final class Shard extends Base {
        Shard(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.06F + r.nextFloat() * 0.05F, 18 + r.nextInt(12), false);
            // A random horizontal angle with a fixed speed of 0.06 throws the shards evenly
            // outward, and 0.08 to 0.14 is added upward.
            double a = r.nextDouble() * Math.PI * 2.0;
            double s = 0.06D;
            this.xd = xd + Math.cos(a) * s;
            this.yd = yd + 0.08 + r.nextDouble() * 0.06;
            this.zd = zd + Math.sin(a) * s;
            this.roll = this.oRoll = r.nextFloat() * Mth.TWO_PI;
            this.hasPhysics = true;
            this.gravity = 0.9F;
        }

        @Override
        public void tick() {
            if (!this.step()) {
                return;
            }
            // Cycles the first three frames every three ticks, settling on the last one near the end.
            float p = (float) this.age / this.lifetime;
            // With lifetime 20, ages 1 and 2 show frame 0, ages 3 to 5 show frame 1, and ages 6 to
            // 8 show frame 2. From age 18 on, p exceeds 0.85 and frame 3 holds.
            this.setSprite(this.sprites.get(p > 0.85F ? 3 : this.age / 3 % 3, 3));
            this.alpha = p < 0.8F ? 1.0F : 1.0F - (p - 0.8F) / 0.2F;

            // Tumbling stops once move has set onGround.
            this.roll += this.onGround ? 0.0F : 0.3F;
            // With gravity 0.9, the shard loses 0.036 of vertical speed per tick. Collisions are
            // resolved inside move because hasPhysics was set to true.
            this.yd -= 0.04 * this.gravity;
            this.move(this.xd, this.yd, this.zd);
            if (this.onGround) {
                // Ground contact brakes horizontal speed much harder (0.6) than air drag does
                // (0.96), so the shards settle quickly.
                this.xd *= 0.6;
                this.zd *= 0.6;
            } else {
                this.xd *= 0.96;
                this.zd *= 0.96;
            }
            this.yd *= 0.98;
        }
    }

    static final class Snow extends Base {
        Snow(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.06F + r.nextFloat() * 0.07F, 22 + r.nextInt(12), false);
            this.xd = xd + (r.nextDouble() - 0.5) * 0.04;
            this.yd = yd + (r.nextDouble() - 0.5) * 0.02;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.04;
            this.roll = this.oRoll = r.nextFloat() * Mth.TWO_PI;
            this.hasPhysics = true;
        }

        @Override
        public void tick() {
            if (!this.step()) {
                return;
            }
            float p = (float) this.age / this.lifetime;
            this.frame(p);
            // Snow fades later than the other kinds, starting at 75% of its life and reaching 0 at
            // the end.
            this.alpha = p < 0.75F ? 1.0F : 1.0F - (p - 0.75F) / 0.25F;
            this.roll += 0.12F;

            // Vertical speed is never damped, so the flake keeps accelerating downward by 0.006
            // per tick until move stops it on the ground.
            this.yd -= 0.006;
            this.move(this.xd, this.yd, this.zd);
            if (this.onGround) {
                this.xd *= 0.5;
                this.zd *= 0.5;
            } else {
                this.xd *= 0.97;
                this.zd *= 0.97;
            }
        }
    }

    static final class Wind extends Base {
        Wind(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            // Wind gusts are the largest particles (0.12 to 0.2) and the shortest-lived (10 to 15
            // ticks).
            super(level, x, y, z, sprites, 0.12F + r.nextFloat() * 0.08F, 10 + r.nextInt(6), false);
            this.xd = xd;
            this.yd = yd + 0.01;
            this.zd = zd;
            this.roll = this.oRoll = r.nextFloat() * Mth.TWO_PI;
        }

        @Override
        public void tick() {
            if (!this.step()) {
                return;
            }
            float p = (float) this.age / this.lifetime;
            this.frame(p);
            // Alpha fades quadratically from 0.85. At p = 0.5, it is 0.85 * 0.75 = 0.6375.
            this.alpha = 0.85F * (1.0F - p * p);
            this.roll += 0.35F;

            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
            // Equal 0.88 drag on all three axes slows the gust without changing its direction.
            this.xd *= 0.88;
            this.yd *= 0.88;
            this.zd *= 0.88;
        }
    }

    static final class Quill extends Base {
        /**
         * A random phase keeps quills spawned together from wobbling in step.
         */
        private final float phase;

        Quill(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.08F + r.nextFloat() * 0.04F, 28 + r.nextInt(10), false);
            this.xd = xd;
            this.yd = yd + 0.01;
            this.zd = zd;
            this.phase = r.nextFloat() * Mth.TWO_PI;
        }

        @Override
        public void tick() {
            if (!this.step()) {
                return;
            }
            float p = (float) this.age / this.lifetime;
            this.frame(p);
            this.alpha = p < 0.7F ? 1.0F : 1.0F - (p - 0.7F) / 0.3F;

            // The sine term is added to the position rather than to xd, so the sway stays bounded
            // at ±0.004 per tick instead of building up speed.
            this.x += this.xd + Mth.sin(this.age * 0.4F + this.phase) * 0.004;
            this.y += this.yd;
            this.z += this.zd;
            // Only vertical speed decays; the sideways velocity from the spawn call carries on
            // undamped.
            this.yd *= 0.97;
        }
    }

    static final class Wisp extends Base {
        private final float phase;

        Wisp(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.09F + r.nextFloat() * 0.06F, 20 + r.nextInt(12), true);
            this.xd = xd + (r.nextDouble() - 0.5) * 0.01;
            // The particle sinks by 0.004 to 0.010 per tick. yd is never damped afterward, so the
            // sinking stays steady.
            this.yd = yd - 0.004 - r.nextDouble() * 0.006;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.01;
            this.phase = r.nextFloat() * Mth.TWO_PI;
        }

        @Override
        public void tick() {
            if (!this.step()) {
                return;
            }
            float p = (float) this.age / this.lifetime;
            this.frame(p);
            // Alpha falls linearly from 0.9 to 0 over the whole life, with no hold at full
            // opacity.
            this.alpha = 0.9F * (1.0F - p);

            // The sine and cosine nudges use different rates (0.3 and 0.27), so the drift traces a
            // wandering path. Because they feed the 0.92-damped velocity, each nudge carries on
            // for a few ticks.
            this.xd = this.xd * 0.92 + Mth.sin(this.age * 0.3F + this.phase) * 0.003;
            this.zd = this.zd * 0.92 + Mth.cos(this.age * 0.27F + this.phase) * 0.003;
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
        }

        public float getQuadSize(float partialTick) {
            // The wisp swells linearly from 1 times to 1.5 times its base size, for example 1.25
            // times at half its life.
            return this.baseSize * (1.0F + 0.5F * this.progress(partialTick));
        }
    }
}
