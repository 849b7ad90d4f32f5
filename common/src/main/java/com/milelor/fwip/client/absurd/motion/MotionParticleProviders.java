/*
 * Builds the client particle providers for the motion effects. frame builds Frame from a lambda
 * that scales its size by the spawn options; the other five wrap a subclass constructor in
 * Provider, which forwards position, velocity and random. Base owns the lifecycle: step saves the
 * old position, ages the particle, removes it at end of life and picks a sprite by progress. Each
 * subclass tick calls step first and then updates motion or alpha, and getQuadSize overrides use
 * progress with the partial tick.
 */
package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveFrame;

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
 * Providers for the six absurd-motion particles. The five simple types share
 * one {@link Provider}; {@link Frame} takes its scale from the spawn options.
 * All of them animate through a four-frame sprite set on the translucent layer.
 */
public final class MotionParticleProviders {
    private MotionParticleProviders() {}

    /**
     * Spawn velocity is ignored, so a frame stays where it spawns.
     */
    public static ParticleProvider<PerspectiveFrame> frame(SpriteSet sprites) {
        return (options, level, x, y, z, dx, dy, dz, random) -> new Frame(level, x, y, z, sprites, random, options.scale());
    }

    public static ParticleProvider<SimpleParticleType> smoke(SpriteSet sprites) {
        return new Provider(sprites, Smoke::new);
    }

    public static ParticleProvider<SimpleParticleType> spark(SpriteSet sprites) {
        return new Provider(sprites, Spark::new);
    }

    public static ParticleProvider<SimpleParticleType> paint(SpriteSet sprites) {
        return new Provider(sprites, Paint::new);
    }

    public static ParticleProvider<SimpleParticleType> flash(SpriteSet sprites) {
        return new Provider(sprites, Flash::new);
    }

    public static ParticleProvider<SimpleParticleType> scrap(SpriteSet sprites) {
        return new Provider(sprites, Scrap::new);
    }

    private record Provider(SpriteSet sprites, Factory factory) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z, double dx, double dy, double dz, RandomSource random) {
            return factory.make(level, x, y, z, dx, dy, dz, sprites, random);
        }
    }

    /**
     * Its signature matches the subclass constructors so that each one fits as a method reference.
     */
    private interface Factory {
        Particle make(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, RandomSource random);
    }

    /** Shared sprite-set driver: life progress picks sprite index 0..3 of 4. */
    abstract static class Base extends SingleQuadParticle {
        final SpriteSet sprites;
        /**
         * The unscaled size is kept apart from quadSize so that getQuadSize overrides can scale
         * from it every frame.
         */
        final float baseSize;
        final boolean bright;

        /**
         * hasPhysics is turned off so the particle does not collide with blocks, and get(0, 3)
         * resets it to the first sprite of the set.
         */
        Base(ClientLevel level, double x, double y, double z, SpriteSet sprites, float size, int life, boolean bright) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.lifetime = life;
            this.quadSize = size;
            this.baseSize = size;
            this.bright = bright;
            this.hasPhysics = false;
            setSprite(sprites.get(0, 3));
        }

        float progress(float pt) {
            // This is the life fraction including the partial tick: age 7, pt 0.5 and lifetime 15
            // give 0.5. Math.max guards against a zero lifetime.
            return Mth.clamp((age + pt) / Math.max(1, lifetime), 0f, 1f);
        }

        void frame(float t01) {
            // t01 = 0.5 picks index 2, while t01 = 1 would give 4, so the index is capped at 3.
            setSprite(sprites.get(Math.min(3, (int) (t01 * 4f)), 3));
        }

        /** False once dead; subclass ticks gate on this. */
        boolean step() {
            xo = x;
            yo = y;
            zo = z;
            // The old age is compared, so the last live tick reaches age == lifetime and shows the
            // final sprite; the tick after that removes the particle.
            if (age++ >= lifetime) {
                remove();
                return false;
            }
            frame((float) age / (float) lifetime);
            return true;
        }

        @Override
        protected SingleQuadParticle.Layer getLayer() {
            return SingleQuadParticle.Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float pt) {
            // Bright particles use a fixed light value; the others take the world light at their
            // position.
            return bright ? 15728880 : super.getLightCoords(pt);
        }
    }

    /** Fullbright panel that swells mid-life and fades out over its last quarter. */
    static final class Frame extends Base {
        Frame(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource random, float scale) {
            super(level, x, y, z, sprites, (0.16f + random.nextFloat() * 0.06f) * scale, 14 + random.nextInt(4), true);
        }

        @Override
        public void tick() {
            if (!step()) {
                return;
            }
            float t01 = (float) age / (float) lifetime;
            // The frame is opaque for three quarters of its life, then fades linearly: t01 = 0.875
            // gives 0.5.
            this.alpha = t01 < 0.75f ? 1f : 1f - (t01 - 0.75f) * 4f;
        }

        @Override
        public float getQuadSize(float a) {
            float t01 = progress(a);
            // The size peaks at 1.25 times base at half life and returns to base at the end.
            return baseSize * (1f + 0.25f * Mth.sin(t01 * (float) Math.PI));
        }
    }

    static final class Smoke extends Base {
        private final float spin;

        Smoke(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, RandomSource random) {
            // Size is 0.14 to 0.20 and life is 30 to 41 ticks; the spawn velocity gains up to
            // ±0.0075 sideways and 0.06 to 0.08 of lift.
            super(level, x, y, z, sprites, 0.14f + random.nextFloat() * 0.06f, 30 + random.nextInt(12), false);
            this.xd = dx + (random.nextDouble() - 0.5) * 0.015;
            this.yd = dy + 0.06 + random.nextDouble() * 0.02;
            this.zd = dz + (random.nextDouble() - 0.5) * 0.015;
            this.spin = (random.nextFloat() - 0.5f) * 0.08f;
            this.roll = random.nextFloat() * ((float) Math.PI * 2f);
        }

        @Override
        public void tick() {
            if (!step()) {
                return;
            }
            float t01 = (float) age / (float) lifetime;
            // Alpha holds at 0.95 until 0.6 of life, then falls to 0: t01 = 0.8 gives 0.475.
            this.alpha = t01 < 0.6f ? 0.95f : 0.95f * (1f - (t01 - 0.6f) / 0.4f);
            this.oRoll = this.roll;
            this.roll += spin;
            this.xd *= 0.94;
            this.zd *= 0.94;
            // The vertical speed tends toward 0.04, where yd * 0.9 + 0.004 equals yd, so smoke
            // keeps rising.
            this.yd = this.yd * 0.9 + 0.004;
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
        }

        @Override
        public float getQuadSize(float a) {
            float t01 = progress(a);
            // The size eases out from 1 to 3.2 times base: t01 = 0.5 gives 1 + 2.2 * 0.75 = 2.65
            // times.
            return baseSize * (1f + 2.2f * (1f - (1f - t01) * (1f - t01)));
        }
    }

    static final class Spark extends Base {
        Spark(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites, 0.07f + random.nextFloat() * 0.05f, 10 + random.nextInt(6), true);
            this.xd = dx + (random.nextDouble() - 0.5) * 0.18;
            this.yd = dy + 0.08 + random.nextDouble() * 0.10;
            this.zd = dz + (random.nextDouble() - 0.5) * 0.18;
        }

        @Override
        public void tick() {
            if (!step()) {
                return;
            }
            // Spark has gravity and horizontal drag, and keeps the constant quadSize and full
            // alpha because neither is overridden.
            this.yd -= 0.03;
            this.xd *= 0.92;
            this.zd *= 0.92;
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
        }
    }

    static final class Paint extends Base {
        Paint(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites, 0.08f + random.nextFloat() * 0.06f, 16 + random.nextInt(8), false);
            this.xd = dx + (random.nextDouble() - 0.5) * 0.06;
            this.yd = dy + random.nextDouble() * 0.05;
            this.zd = dz + (random.nextDouble() - 0.5) * 0.06;
        }

        @Override
        public void tick() {
            if (!step()) {
                return;
            }
            this.yd -= 0.012;
            this.xd *= 0.9;
            this.zd *= 0.9;
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
        }
    }

    static final class Flash extends Base {
        Flash(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, RandomSource random) {
            // Life is a fixed 8 ticks, and since velocity is ignored it never moves.
            super(level, x, y, z, sprites, 0.5f + random.nextFloat() * 0.3f, 8, true);
        }

        @Override
        public void tick() {
            if (!step()) {
                return;
            }
            // Alpha stays full for the first half, then falls linearly: age 6 of 8 gives 0.5.
            this.alpha = 1f - Math.max(0f, ((float) age / (float) lifetime - 0.5f) * 2f);
        }

        @Override
        public float getQuadSize(float anchor) {
            float t01 = progress(anchor);
            return baseSize * (0.6f + 1.2f * (1f - (1f - t01) * (1f - t01)));
        }
    }

    static final class Scrap extends Base {
        private final float sway;
        private final float spin;

        Scrap(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites, 0.08f + random.nextFloat() * 0.06f, 30 + random.nextInt(14), false);
            this.xd = dx + (random.nextDouble() - 0.5) * 0.12;
            this.yd = dy + 0.04 + random.nextDouble() * 0.05;
            this.zd = dz + (random.nextDouble() - 0.5) * 0.12;
            this.sway = random.nextFloat() * ((float) Math.PI * 2f);
            this.spin = (random.nextFloat() - 0.5f) * 0.30f;
            this.roll = random.nextFloat() * ((float) Math.PI * 2f);
        }

        @Override
        public void tick() {
            // Step's bookkeeping is repeated inline because this sprite cycles by age instead of
            // following progress.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            // The sprite advances every 3 ticks and wraps after 4: age 7 shows sprite 2, and age
            // 12 shows sprite 0.
            setSprite(sprites.get((age / 3) % 4, 3));
            this.oRoll = this.roll;
            this.roll += spin;
            // The fall speed grows by 0.01 per tick but is capped at 0.05.
            this.yd = Math.max(-0.05, this.yd - 0.01);
            // Damped horizontal speed plus sine and cosine pushes at different rates, offset by
            // sway, make the two axes drift out of step.
            this.xd = this.xd * 0.9 + Mth.sin(age * 0.3f + sway) * 0.006;
            this.zd = this.zd * 0.9 + Mth.cos(age * 0.27f + sway) * 0.006;
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
            float t01 = (float) age / (float) lifetime;
            // Opaque for 80% of life, then alpha falls linearly: t01 = 0.9 gives 0.5.
            this.alpha = t01 < 0.8f ? 1f : (1f - t01) * 5f;
        }
    }
}
