package com.milelor.fwip.client.absurd.souls;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** Hand-built particle providers for the souls effects: wisps, echoes, sparkles, sparks and auras. */
public final class SoulsParticleProviders {
    private SoulsParticleProviders() {}

    /**
     * Common constructor shape for every particle kind, so one Provider can build any of them from
     * a constructor reference.
     */
    private interface Factory {
        Particle make(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                      SpriteSet sprites, RandomSource random);
    }

    /**
     * The particle options are ignored; every particle of a kind uses the sprite set given at
     * registration.
     */
    private record Provider(SpriteSet sprites, Factory factory) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                double x, double y, double z, double xd, double yd, double zd,
                                                RandomSource random) {
            // Never returns null, even though the method is declared nullable.
            return factory.make(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /** Floating soul wisps — slow rise with a sinusoidal sway. */
    public static ParticleProvider<SimpleParticleType> wisp(SpriteSet s) { return new Provider(s, Wisp::new); }
    /** After-image — expands and fades while drifting to a stop. */
    public static ParticleProvider<SimpleParticleType> echo(SpriteSet s) { return new Provider(s, Echo::new); }
    /** Sparkle — fades and grows in quickly, then fades out while hovering. */
    public static ParticleProvider<SimpleParticleType> sparkle(SpriteSet s) { return new Provider(s, Sparkle::new); }
    /** Spark — bursts outward, spins and falls back. */
    public static ParticleProvider<SimpleParticleType> spark(SpriteSet s) { return new Provider(s, Spark::new); }
    /** Aura — orbits its spawn point while rising. */
    public static ParticleProvider<SimpleParticleType> aura(SpriteSet s) { return new Provider(s, Aura::new); }

    abstract static class Base extends SingleQuadParticle {
        final SpriteSet sprites;
        final float baseSize;

        Base(ClientLevel level, double x, double y, double z, SpriteSet sprites, float size, int life) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.lifetime = life;
            this.quadSize = size;
            this.baseSize = size;
            this.hasPhysics = false;
            // start on the first of the four animation frames
            setSprite(sprites.get(0, 3));
        }

        /**
         * Fraction of life used, including the partial tick, clamped to 0..1; max(1, lifetime)
         * avoids dividing by zero. Example: age 9, pt 0.5, lifetime 19 gives 0.5.
         */
        float progress(float pt) {
            return Mth.clamp((age + pt) / Math.max(1, lifetime), 0f, 1f);
        }

        /**
         * Splits life into four equal frames; min(3) keeps p = 1 on frame 3 rather than an
         * out-of-range 4. Example: p 0.74 gives frame 2.
         */
        void frame(float p) {
            setSprite(sprites.get(Math.min(3, (int) (p * 4)), 3));
        }

        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float pt) {
            return 0xF000F0; // full bright, glows in the dark
        }
    }

    /** Soul wisps: slow upward drift, gentle sway, quadratic fade out. */
    static final class Wisp extends Base {
        private final float phase;
        Wisp(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
             SpriteSet sprites, RandomSource r) {
            // Size 0.08 to 0.14, life 18 to 27 ticks.
            super(level, x, y, z, sprites, 0.08f + r.nextFloat() * 0.06f, 18 + r.nextInt(10));
            this.xd = xd + (r.nextDouble() - 0.5) * 0.02;
            this.yd = yd + 0.02 + r.nextDouble() * 0.02;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.02;
            // A random phase so wisps spawned together do not sway in step; the constant is 2π as
            // a float.
            this.phase = r.nextFloat() * Mth.TWO_PI;
        }
        @Override
        public void tick() {
            // The previous position is saved before the removal check so render interpolation
            // always has a valid start. p reaches exactly 1 on the last live tick, so alpha ends
            // at 0.
            xo = x; yo = y; zo = z;
            if (age++ >= lifetime) { remove(); return; }
            float p = (float) age / lifetime;
            frame(p);
            alpha = 1f - p * p;
            xd = xd * 0.9 + Mth.sin(age * 0.35f + phase) * 0.004;
            zd = zd * 0.9 + Mth.cos(age * 0.31f + phase) * 0.004;
            // With 0.93 damping the rise settles near 0.002 / 0.07, about 0.029 blocks per tick.
            yd = yd * 0.93 + 0.002;
            x += xd; y += yd; z += zd;
        }
        public float getQuadSize(float pt) {
            // Shrinks to 60% of its base size by the end of life.
            return baseSize * (1f - 0.4f * progress(pt));
        }
    }

    /** Soul echoes: expand ease-out and fade; each gets a random roll. */
    static final class Echo extends Base {
        Echo(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
             SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.10f + r.nextFloat() * 0.05f, 14 + r.nextInt(6));
            this.xd = xd;
            this.yd = yd + 0.005;
            this.zd = zd;
            // oRoll matches roll so the first frame does not interpolate from zero.
            this.roll = oRoll = r.nextFloat() * Mth.TWO_PI;
        }
        @Override
        public void tick() {
            xo = x; yo = y; zo = z;
            if (age++ >= lifetime) { remove(); return; }
            float p = (float) age / lifetime;
            frame(p);
            alpha = 1f - p * p * p;
            x += xd; y += yd; z += zd;
            xd *= 0.9; yd *= 0.9; zd *= 0.9;
        }
        public float getQuadSize(float pt) {
            float p = progress(pt);
            // Grows from 0.6x to 2.0x base size; at p 0.5 it is 0.6 + 1.4 * 0.75 = 1.65x.
            return baseSize * (0.6f + 1.4f * (1f - (1f - p) * (1f - p))); // ease-out expansion
        }
    }

    /** Sparkles: fade and grow in over the first fifth of their life, then fade out, rising very slowly. */
    static final class Sparkle extends Base {
        Sparkle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.06f + r.nextFloat() * 0.04f, 12 + r.nextInt(8));
            this.xd = 0;
            this.yd = 0.002;
            this.zd = 0;
        }
        @Override
        public void tick() {
            xo = x; yo = y; zo = z;
            if (age++ >= lifetime) { remove(); return; }
            float p = (float) age / lifetime;
            frame(p);
            // Linear fade in to full at p 0.2, then linear fade out; at p 0.6 alpha is 0.5.
            alpha = p < 0.2f ? p / 0.2f : 1f - (p - 0.2f) / 0.8f;
            y += yd;
        }
        public float getQuadSize(float pt) {
            float p = progress(pt);
            // 0.4x at spawn up to exactly 1.0x at p 0.2 (0.4 + 3 * 0.2), so there is no jump at
            // the switch.
            return baseSize * (p < 0.2f ? 0.4f + 3f * p : 1f);
        }
    }

    /** Sparks: burst outward in a random horizontal direction and upward, spin, and arc back down
     *  under a little gravity while fading. */
    static final class Spark extends Base {
        Spark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
              SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.05f + r.nextFloat() * 0.04f, 16 + r.nextInt(8));
            // A random horizontal heading; 0.05 is added along it on top of the spawn velocity.
            double a = r.nextDouble() * Math.PI * 2;
            this.xd = xd + Math.cos(a) * 0.05;
            this.yd = yd + 0.04 + r.nextDouble() * 0.04;
            this.zd = zd + Math.sin(a) * 0.05;
            this.roll = oRoll = r.nextFloat() * Mth.TWO_PI;
        }
        @Override
        public void tick() {
            // oRoll is saved with the position so the spin interpolates between ticks.
            xo = x; yo = y; zo = z; oRoll = roll;
            if (age++ >= lifetime) { remove(); return; }
            float p = (float) age / lifetime;
            frame(p);
            alpha = 1f - p * p;          // square in — holds bright longer, then vanishes
            roll += 0.15f;
            yd -= 0.004;                 // just enough gravity to arc a touch
            xd *= 0.92; zd *= 0.92;
            x += xd; y += yd; z += zd;
        }
    }

    /** Soul aura: no gravity — rises while orbiting its spawn point, fading in and then out. */
    static final class Aura extends Base {
        private final double cx, cz, radius;
        private double angle;
        Aura(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
             SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.07f + r.nextFloat() * 0.05f, 24 + r.nextInt(12));
            // The orbit centre stays fixed at spawn; x and z are overwritten every tick, so xd and
            // zd never move an aura.
            cx = x; cz = z;
            radius = 0.15 + r.nextDouble() * 0.25;
            angle = r.nextDouble() * Math.PI * 2;
            // Only half of the spawn vertical speed is inherited.
            this.yd = 0.03 + r.nextDouble() * 0.03 + yd * 0.5;
        }
        @Override
        public void tick() {
            xo = x; yo = y; zo = z;
            if (age++ >= lifetime) { remove(); return; }
            float p = (float) age / lifetime;
            frame(p);
            alpha = p < 0.15f ? p / 0.15f : 1f - (p - 0.15f) / 0.85f;
            angle += 0.18;
            // 0.18 rad per tick is one full circle in about 35 ticks.
            x = cx + Math.cos(angle) * radius;
            z = cz + Math.sin(angle) * radius;
            y += yd;
            yd *= 0.97;
        }
    }
}
