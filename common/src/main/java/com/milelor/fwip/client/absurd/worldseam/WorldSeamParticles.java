/*
 * Supplies the client particle providers for the seam's two effects, each capturing a sprite set
 * and building one new particle per spawn. Thread scraps take the spawn velocity plus random
 * jitter, then sink and sway. Glints ignore the spawn velocity and stay where they appear. Each
 * tick, both particles save their previous state for interpolation, advance their age, pick one of
 * four sprite frames from age over lifetime, and remove themselves once age reaches lifetime.
 */
package com.milelor.fwip.client.absurd.worldseam;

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
 * The seam's two particles: loose <b>thread</b> that drifts and sways, and a
 * brief self-lit <b>glint</b>. Both are single-quad particles that step through
 * a short {@code TRANSLUCENT} sprite track and remove themselves once their
 * lifetime runs out.
 */
public final class WorldSeamParticles {

    private WorldSeamParticles() {
    }

    public static ParticleProvider<SimpleParticleType> thread(final SpriteSet sprites) {
        return new ParticleProvider<>() {
            @Override
            public @Nullable Particle createParticle(final SimpleParticleType o, final ClientLevel level,
                                                     final double x, final double y, final double z,
                                                     final double xd, final double yd, final double zd,
                                                     final RandomSource random) {
                return new Thread(level, x, y, z, xd, yd, zd, sprites, random);
            }
        };
    }

    /**
     * The spawn velocity arguments are dropped here, so a glint stays at its spawn point whatever
     * the caller passes.
     */
    public static ParticleProvider<SimpleParticleType> glint(final SpriteSet sprites) {
        return new ParticleProvider<>() {
            @Override
            public @Nullable Particle createParticle(final SimpleParticleType o, final ClientLevel level,
                                                     final double x, final double y, final double z,
                                                     final double xd, final double yd, final double zd,
                                                     final RandomSource random) {
                return new Glint(level, x, y, z, sprites, random);
            }
        };
    }

    /** One scrap of thread: sways and sinks like loose yarn, eases over its life. */
    static final class Thread extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * Random sway offset in [0, 2π), so threads spawned together wobble out of step.
         */
        private final float phase;
        /**
         * Roll added each tick, within ±0.06 radians.
         */
        private final float spin;

        Thread(final ClientLevel level, final double x, final double y, final double z,
               final double xd, final double yd, final double zd,
               final SpriteSet sprites, final RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Sideways jitter is ±0.025 per axis, and the upward kick adds 0.01 to 0.04, so a
            // fresh scrap rises briefly before sinking.
            this.xd = xd + (random.nextDouble() - 0.5) * 0.05;
            this.yd = yd + 0.01 + random.nextDouble() * 0.03;
            this.zd = zd + (random.nextDouble() - 0.5) * 0.05;
            // Lives 24 to 37 ticks.
            this.lifetime = 24 + random.nextInt(14);
            this.quadSize = 0.07F + random.nextFloat() * 0.05F;
            this.phase = random.nextFloat() * Mth.TWO_PI;
            this.spin = (random.nextFloat() - 0.5F) * 0.12F;
            this.roll = random.nextFloat() * Mth.TWO_PI;
            // Matching oRoll to roll keeps the first rendered frame from interpolating from a zero
            // roll.
            this.oRoll = this.roll;
            this.hasPhysics = false; // Yarn doesn't collide. It does wander on the wind.
            this.setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            // Previous position and roll are stored before anything moves, so rendering can
            // interpolate between the last tick and this one.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            // Age is compared before it is incremented, so the particle moves on each of its
            // lifetime ticks and is removed on the next.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            // Vertical speed drops 0.0018 per tick with a floor of -0.025, so a 0.03 rise turns
            // into sinking after about 17 ticks and then falls at a steady rate.
            this.yd = Math.max(-0.025, this.yd - 0.0018);
            // Drift decays by 10% per tick, while sine and cosine pushes at slightly different
            // rates trace a slow, uneven wobble.
            this.xd = this.xd * 0.9 + Mth.sin(this.age * 0.2F + this.phase) * 0.0015;
            this.zd = this.zd * 0.9 + Mth.cos(this.age * 0.17F + this.phase) * 0.0015;
            this.move(this.xd, this.yd, this.zd);
            this.roll += this.spin;
            // Frame is age*4/lifetime capped at 3; with lifetime 30, ages 1–7 show frame 0, ages
            // 8–14 frame 1, ages 15–22 frame 2, and ages 23–30 frame 3.
            this.setSprite(this.sprites.get(Math.min(3, this.age * 4 / Math.max(1, this.lifetime)), 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /** One flash of glint: born bright, takes a couple of frames, gone. */
    static final class Glint extends SingleQuadParticle {
        private final SpriteSet sprites;

        Glint(final ClientLevel level, final double x, final double y, final double z,
              final SpriteSet sprites, final RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = this.yd = this.zd = 0.0;
            // Lives 8 to 11 ticks.
            this.lifetime = 8 + random.nextInt(4);
            this.quadSize = 0.06F + random.nextFloat() * 0.03F;
            this.hasPhysics = false;
            this.setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            // f runs from 0 to 5 over the life; with lifetime 10, age 1 shows frame 0, ages 2–3
            // frame 1, ages 4–7 frame 2, and ages 8–10 frame 3, so the middle frame lingers.
            final int f = this.age * 5 / Math.max(1, this.lifetime);
            this.setSprite(this.sprites.get(f <= 1 ? f : (f <= 3 ? 2 : 3), 3));
        }

        @Override
        protected int getLightCoords(final float partialTick) {
            // Packs block and sky light both at level 15, ignoring the light at the particle's
            // position.
            return 0xF000F0; // Self-lit at full brightness.
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }
}
