/*
 * Defines four client-side particle kinds (still shimmer chips, rising glow motes, short sparks
 * and smoke wisps), each a SingleQuadParticle paired with a record provider that builds it from
 * its sprite set. Every particle steps through a four-frame sprite set (indices 0 to 3) as it
 * ages. Shimmer, Glow and Wisp also recompute alpha each tick to fade in or out. Shimmer, Glow and
 * Spark ignore world light by returning a fixed packed light value. All four draw in the
 * translucent layer.
 */
package com.milelor.fwip.client.absurd.fishing;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** Particles of the Reality Hook. */
final class FishingParticles {

    /**
     * Packed light coordinates returned by getLightCoords, so these particles do not darken with
     * block or sky light.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private FishingParticles() {
    }

    /** Still, full-bright chips that fade in and out over a short life. */
    static final class Shimmer extends SingleQuadParticle {
        private final SpriteSet sprites;

        Shimmer(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = 0.0;
            this.yd = 0.0;
            this.zd = 0.0;
            this.gravity = 0.0F;
            this.hasPhysics = false;
            // nextInt(10) yields 0 to 9, so a chip lives 14 to 23 ticks.
            this.lifetime = 14 + random.nextInt(10);
            this.quadSize = 0.12F + random.nextFloat() * 0.1F;
            // Starts invisible; tick raises alpha from the first update on.
            this.alpha = 0.0F;
            this.setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            super.tick();
            // super.tick may have removed the particle once it reached its lifetime; skipping the
            // sprite and alpha updates then avoids working on a dead particle.
            if (this.removed) {
                return;
            }
            float t = (float) this.age / (float) this.lifetime;
            // t runs from 0 toward 1 over the life, so the frame is floor(t*4) capped at 3; for
            // example, age 10 of lifetime 20 gives t 0.5 and frame 2.
            this.setSprite(this.sprites.get(Math.min(3, (int) (t * 4.0F)), 3));
            // The sine curve peaks mid-life and the 1.3 gain is clipped to 0.85, giving a flat
            // bright middle: t 0.5 gives 1.3, clamped to 0.85, while t 0.1 gives about 0.40.
            this.alpha = Mth.clamp(Mth.sin(t * (float) Math.PI) * 1.3F, 0.0F, 0.85F);
        }

        @Override
        public FacingCameraMode getFacingCameraMode() {
            // Every chip keeps the same fixed orientation instead of turning to face the camera.
            return (target, camera, pt) -> target.rotationX(-Mth.HALF_PI);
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

    record ShimmerProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            // The velocity arguments are dropped, so a shimmer chip never moves.
            return new Shimmer(level, x, y, z, sprites, random);
        }
    }

    /** Slow, rising, full-bright glowing motes. */
    static final class Glow extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final int phase;

        Glow(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Adds a random horizontal drift of up to 0.005 either way on x and z, and an upward
            // push of 0.004 to 0.010 on top of the given yd.
            this.xd = xd + (random.nextDouble() - 0.5) * 0.01;
            this.yd = yd + 0.004 + random.nextDouble() * 0.006;
            this.zd = zd + (random.nextDouble() - 0.5) * 0.01;
            this.gravity = 0.0F;
            // With friction below 1 the motion is damped every tick, so the mote slows as it
            // rises.
            this.friction = 0.94F;
            this.hasPhysics = false;
            this.lifetime = 30 + random.nextInt(20);
            this.quadSize = 0.07F + random.nextFloat() * 0.05F;
            // A random starting frame from 0 to 3, so motes spawned together do not all show the
            // same frame.
            this.phase = random.nextInt(4);
            this.alpha = 0.0F;
            this.setSprite(sprites.get(phase, 3));
        }

        @Override
        public void tick() {
            super.tick();
            if (this.removed) {
                return;
            }
            // Ping-pong through the sprite frames every four ticks, starting at the mote's phase.
            int frame = (this.phase + this.age / 4) % 6;
            // The index cycles through 0,1,2,3,2,1; values 4 and 5 fold back to 2 and 1. For
            // example, phase 2 at age 8 gives (2+2)%6 = 4, which maps to sprite 2.
            this.setSprite(this.sprites.get(frame < 4 ? frame : 6 - frame, 3));
            float t = (float) this.age / (float) this.lifetime;
            // Alpha ramps in over the first fifth of life and out over the last two fifths, capped
            // at 0.9: t 0.1 gives min(0.5, 2.25) = 0.5, and t 0.8 gives min(4, 0.5) = 0.5.
            this.alpha = Mth.clamp(Math.min(t * 5.0F, (1.0F - t) * 2.5F), 0.0F, 0.9F);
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

    record GlowProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            return new Glow(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /** Short-lived, randomly rolled full-bright sparks. */
    static final class Spark extends SingleQuadParticle {
        private final SpriteSet sprites;

        Spark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = 0.0F;
            // The strong friction makes the launch velocity die out within the spark's few ticks.
            this.friction = 0.8F;
            this.hasPhysics = false;
            // The spark lives 5 to 8 ticks.
            this.lifetime = 5 + random.nextInt(4);
            this.quadSize = 0.1F + random.nextFloat() * 0.08F;
            // A random spin angle; oRoll is set to match so the first frame does not interpolate
            // from a zero roll.
            this.roll = random.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            this.setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            super.tick();
            if (!this.removed) {
                // Integer division maps age to frames 0 to 3, and Math.max keeps the divisor
                // nonzero. For example, lifetime 6 at age 3 gives 12/6 = frame 2.
                this.setSprite(this.sprites.get(
                        Math.min(3, this.age * 4 / Math.max(1, this.lifetime)), 3));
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

    record SparkProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            return new Spark(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /** Large smoke wisps, drifting upward, growing and fading. */
    static final class Wisp extends SingleQuadParticle {
        private final SpriteSet sprites;

        Wisp(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (random.nextDouble() - 0.5) * 0.02;
            this.yd = yd + random.nextDouble() * 0.01;
            this.zd = zd + (random.nextDouble() - 0.5) * 0.02;
            // A negative gravity pushes the wisp upward a little more each tick instead of pulling
            // it down.
            this.gravity = -0.002F;
            this.friction = 0.92F;
            this.hasPhysics = false;
            this.lifetime = 24 + random.nextInt(16);
            this.quadSize = 0.25F + random.nextFloat() * 0.2F;
            this.roll = random.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            this.setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            super.tick();
            if (this.removed) {
                return;
            }
            float t = (float) this.age / (float) this.lifetime;
            this.setSprite(this.sprites.get(Math.min(3, (int) (t * 4.0F)), 3));
            // Growth compounds by 1% per tick, so after 30 ticks the wisp is about 1.35 times its
            // starting size.
            this.quadSize *= 1.01F;
            // (1-t)*1.6 stays at or above 1 until t reaches 0.375, so the wisp is fully opaque for
            // its first stretch and then fades linearly to 0.
            this.alpha = Mth.clamp((1.0F - t) * 1.6F, 0.0F, 1.0F);
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    record WispProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            return new Wisp(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }
}
