/*
 * Builds two client particle types for a dash, a puff of dust and a drop of sweat, each created by
 * its own provider from a sprite set. Both extend a shared base that is given a random size and
 * lifetime; each tick runs step() first and only then updates velocity, position and fade.
 */
package com.milelor.fwip.client.absurd.motion;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * Dash particles: a tumbling dust puff and a falling sweat drop.
 */
final class DashParticles {
    private DashParticles() {
    }

    /** Provider for {@link Dust}. */
    static ParticleProvider<SimpleParticleType> dust(SpriteSet s) {
        return new ParticleProvider<>() {
            @Override
            public @Nullable Particle createParticle(SimpleParticleType o, ClientLevel level, double x, double y,
                    double z, double xd, double yd, double zd, RandomSource r) {
                return new Dust(level, x, y, z, xd, yd, zd, s, r);
            }
        };
    }

    /** Provider for {@link Sweat}. */
    static ParticleProvider<SimpleParticleType> sweat(SpriteSet s) {
        return new ParticleProvider<>() {
            @Override
            public @Nullable Particle createParticle(SimpleParticleType o, ClientLevel level, double x, double y,
                    double z, double xd, double yd, double zd, RandomSource r) {
                return new Sweat(level, x, y, z, xd, yd, zd, s, r);
            }
        };
    }

    /** A kicked puff: instant pop, drift, tumble to nothing. */
    static final class Dust extends MotionParticleProviders.Base {
        private final float spin;

        Dust(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites,
                RandomSource r) {
            // The size is between 0.13 and 0.20 and the lifetime is 12 to 17 ticks.
            super(level, x, y, z, sprites, 0.13f + r.nextFloat() * 0.07f, 12 + r.nextInt(6), false);
            this.xd = xd + (r.nextDouble() - 0.5) * 0.03;
            // Besides the spawn velocity, each puff gets a horizontal jitter of up to ±0.015 and
            // an extra lift of 0.015 to 0.035.
            this.yd = yd + 0.015 + r.nextDouble() * 0.02;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.03;
            // Spin is up to ±0.06 radians per tick, added to a random starting roll.
            this.spin = (r.nextFloat() - 0.5f) * 0.12f;
            this.roll = r.nextFloat() * Mth.TWO_PI;
        }

        @Override
        public void tick() {
            // If step() returns false, nothing else in the tick runs.
            if (!step()) {
                return;
            }
            float p = age / (float) lifetime;
            // Fully opaque until 55% of the lifetime, then a linear fade to zero; at p = 0.775
            // alpha is 0.5.
            alpha = p < 0.55f ? 1f : 1f - (p - 0.55f) / 0.45f;
            oRoll = roll;
            roll += spin;
            xd *= 0.82;
            // The upward bias makes vertical speed settle at 0.002 / 0.15 ≈ 0.013 per tick, so the
            // puff keeps drifting up slowly.
            yd = yd * 0.85 + 0.002;
            zd *= 0.82;
            x += xd;
            y += yd;
            z += zd;
        }

        public float getQuadSize(float pt) {
            float p = progress(pt);
            // The back-eased pop plays over the first 20% of the puff's life; from then on pop
            // stays at 1.
            float pop = p < 0.2f ? MotionDraw.easeOutBack(p / 0.2f) : 1f;
            // After the pop the scale is 1 + 0.6p, growing to 1.6 times baseSize at the end of the
            // life.
            return baseSize * (0.5f + 0.5f * pop + 0.6f * p);
        }
    }

    /** A drop that falls under a touch of drag. */
    static final class Sweat extends MotionParticleProviders.Base {
        Sweat(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites,
                RandomSource r) {
            // The size is between 0.07 and 0.09 and the lifetime is 14 to 17 ticks; the spawn
            // velocity is used without jitter.
            super(level, x, y, z, sprites, 0.07f + r.nextFloat() * 0.02f, 14 + r.nextInt(4), false);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
        }

        @Override
        public void tick() {
            if (!step()) {
                return;
            }
            // Gravity adds 0.025 downward speed per tick; horizontal speed loses 5% per tick.
            yd -= 0.025;
            xd *= 0.95;
            zd *= 0.95;
            x += xd;
            y += yd;
            z += zd;
            float p = age / (float) lifetime;
            // Fully opaque until 75% of the lifetime, then fading at four times the rate; at p =
            // 0.875 alpha is 0.5, and it reaches 0 at the end.
            alpha = p < 0.75f ? 1f : 1f - (p - 0.75f) * 4f;
        }
    }
}
