/*
 * Defines three sprite-animated particles, each with its own provider record that passes along the
 * sprite set. Each tick saves the previous position, advances the age and removes the particle
 * once age reaches its lifetime. It then picks a sprite frame from the age and moves the particle
 * by hand, since gravity is zero and physics is off. All three draw on the translucent layer.
 */
package com.milelor.fwip.client.movement1;

import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * movement_1's sprite-animated particles:
 *
 * - [DartBubble] small bubbles that wobble upward and pop with a sound.
 * - [ReverseArrow] a camera-facing arrow rolled to its flight direction, braking over a few ticks.
 * - [RewindClock] a short clock animation that grows in and rises slowly.
 */
public final class Movement1Particles {
    private Movement1Particles() {}

    // ---------- DartBubble: rising bubbles that pop ----------

    public static final class DartBubble extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * A random phase offset keeps bubbles spawned together from wobbling in step.
         */
        private final float phase;
        /**
         * This flag makes the pop sound play only once, on the first frame-5 tick.
         */
        private boolean popped;

        DartBubble(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Lifetime is 32 to 49 ticks.
            this.lifetime = 32 + r.nextInt(18);
            // Size is 0.07 to 0.12.
            this.quadSize = 0.07f + r.nextFloat() * 0.05f;
            this.gravity = 0f;
            this.hasPhysics = false;
            this.xd = xd;
            // Upward speed has a floor of 0.015, so a bubble spawned with zero or downward yd
            // still rises.
            this.yd = Math.max(0.015, yd);
            this.zd = zd;
            this.phase = r.nextFloat() * Mth.TWO_PI;
            // SpriteSet.get(i, 5) picks one of six evenly spaced frames, index 0 to 5.
            setSprite(sprites.get(0, 5));
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            // age is compared before it is incremented, so the last drawn tick has age equal to
            // lifetime.
            if (age++ >= lifetime) { remove(); return; }
            int frame;
            // Trace with lifetime 40: ages 1–3 show frame 0, 4–34 cycle, 35–37 show frame 4 and
            // 38–40 show frame 5, the pop.
            if (age < 4) {
                frame = 0;
            } else if (age < lifetime - 5) {
                // The cycle changes every 4 ticks: ages 4–7 show frame 2, 8–11 frame 3, 12–15
                // frame 1, then it repeats.
                frame = (age / 4) % 3 == 0 ? 1 : ((age / 4) % 3 == 1 ? 2 : 3);
            } else if (age < lifetime - 2) {
                frame = 4;
            } else {
                frame = 5;
            }
            setSprite(sprites.get(frame, 5));
            if (frame == 5 && !popped) {
                popped = true;
                level.playLocalSound(x, y, z, FwipSounds.BUBBLE_POP.get(), SoundSource.NEUTRAL, 0.18f, 1.7f + random.nextFloat() * 0.3f, false);
            }
            // Once popping, the bubble stops in place for its last ticks.
            if (frame < 5) {
                // A sideways sine wobble of ±0.008 is added on top of the decaying drift.
                x += Mth.sin(age * 0.5f + phase) * 0.008 + xd;
                y += yd;
                z += Mth.cos(age * 0.43f + phase) * 0.008 + zd;
                // Horizontal drift loses 10% per tick. The rise loses 1.5% per tick but never
                // falls below 0.012.
                xd *= 0.9;
                zd *= 0.9;
                yd = Math.max(0.012, yd * 0.985);
            }
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    public record DartBubbleProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z, double xd, double yd, double zd,
                                                 RandomSource random) {
            return new DartBubble(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    // ---------- ReverseArrow: the arrow flash at the flip moment ----------

    public static final class ReverseArrow extends SingleQuadParticle {
        private final SpriteSet sprites;

        ReverseArrow(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Lifetime is 9 to 11 ticks.
            this.lifetime = 9 + r.nextInt(3);
            this.quadSize = 0.20f;
            this.gravity = 0f;
            this.hasPhysics = false;
            // a real impulse: it slides and brakes in the flip direction instead of sitting in place
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            // roll the camera-facing quad so the bitmap points along the velocity projected onto the screen
            Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
            Vector3fc left = cam.leftVector();
            Vector3fc up = cam.upVector();
            // Velocity is projected onto the screen axes. Right is the negated camera left, and sy
            // is along camera up. atan2 then gives the on-screen angle from the right, so straight
            // up gives π/2.
            double sx = -(xd * left.x() + yd * left.y() + zd * left.z());
            double sy = xd * up.x() + yd * up.y() + zd * up.z();
            this.roll = (float) Math.atan2(sy, sx);
            // The roll is fixed once from the camera at spawn. Setting oRoll to match avoids an
            // interpolated sweep from zero on the first frame.
            this.oRoll = this.roll;
            setSprite(sprites.get(0, 4));
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (age++ >= lifetime) { remove(); return; }
            // Trace with lifetime 10: age 1 shows frame 0, ages 2–5 alternate 1 on even and 2 on
            // odd, 6–7 show frame 3 and 8–10 show frame 4.
            int frame = age < 2 ? 0 : (age < lifetime - 4 ? (age % 2 == 0 ? 1 : 2) : (age < lifetime - 2 ? 3 : 4));
            setSprite(sprites.get(frame, 4));
            x += xd;
            y += yd;
            z += zd;
            // Speed keeps 82% per tick; after 5 ticks about 0.37 of the launch speed is left.
            xd *= 0.82;
            yd *= 0.82;
            zd *= 0.82;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    public record ReverseArrowProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z, double xd, double yd, double zd,
                                                 RandomSource random) {
            return new ReverseArrow(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    // ---------- RewindClock: a short clock animation ----------

    public static final class RewindClock extends SingleQuadParticle {
        private final SpriteSet sprites;

        /**
         * Incoming velocity is ignored; the clock only rises at its own fixed speed.
         */
        RewindClock(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.lifetime = 24;
            this.quadSize = 0.20f;
            this.gravity = 0f;
            this.hasPhysics = false;
            this.yd = 0.012; // slow rise
            setSprite(sprites.get(0, 5));
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (age++ >= lifetime) { remove(); return; }
            // Ages 1–3 show frame 0, 4–7 frame 1, 8–11 frame 2, 12–15 frame 3, 16–19 frame 4 and
            // 20–24 frame 5.
            int frame = age < 16 ? age / 4 : (age < 20 ? 4 : 5);
            setSprite(sprites.get(frame, 5));
            float grow = Math.min(1f, age / 3f);
            // The clock grows from 60% to full size over 3 ticks. Age 1 gives 0.20 × 0.733 ≈
            // 0.147, and age 3 onward gives 0.20.
            quadSize = 0.20f * (0.6f + 0.4f * grow);
            y += yd;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    public record RewindClockProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z, double xd, double yd, double zd,
                                                 RandomSource random) {
            // The provider drops the spawn velocity, because RewindClock takes none.
            return new RewindClock(level, x, y, z, sprites, random);
        }
    }
}
