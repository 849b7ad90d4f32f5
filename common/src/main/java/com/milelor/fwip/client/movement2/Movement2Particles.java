/*
 * Defines six client particles, each a SingleQuadParticle subclass paired with a provider record
 * that only builds it from the spawn position, velocity, shared sprite set and random source.
 * Swirl, Fleck and SpeedLine switch physics off and move themselves in their own tick.
 * DriftFeather keeps collisions and uses the resulting ground flag to stop and fade. IronChip and
 * Scrap run the base tick for gravity and friction, then adjust velocity and frame. No state is
 * shared between particles; each picks its sprite again every tick from its own age, random fields
 * and ground state.
 */
package com.milelor.fwip.client.movement2;

import com.milelor.fwip.dart.behavior.movement.RubberScrap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side particle classes for the movement-tier-2 blowguns.
 */
public final class Movement2Particles {

    /**
     * Private constructor: the class only groups the nested particle and provider types.
     */
    private Movement2Particles() {}

    /** A short spinning puff of air. */
    public static final class Swirl extends SingleQuadParticle {
        /**
         * Kept so the frame can be re-picked from age on every tick.
         */
        private final SpriteSet sprites;
        /**
         * Signed roll change per tick: magnitude 0.25 to 0.45 radians, direction chosen by the
         * coin flip.
         */
        private final float spin;

        Swirl(ClientLevel level, double x, double y, double z,
              double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            // Lives 14 to 21 ticks.
            lifetime = 14 + random.nextInt(8);

            this.quadSize = 0.09f + random.nextFloat() * 0.05f;
            // Puffs spawned within one block of the camera are shrunk.
            var camera = Minecraft.getInstance().gameRenderer.mainCamera();
            // Squared distance below 1.0 means closer than one block; e.g. 0.8 blocks away gives
            // 0.64, so a 0.12 puff becomes 0.036. The test is skipped until the camera reports
            // itself initialised.
            if (camera.isInitialized() && camera.position().distanceToSqr(x, y, z) < 1.0) {
                this.quadSize *= 0.3f;
            }
            spin = (random.nextBoolean() ? 1 : -1) * (0.25f + random.nextFloat() * 0.2f);
            // Random starting angle; oRoll is set equal so the first rendered frame doesn't
            // interpolate from zero.
            roll = random.nextFloat() * (float) Math.PI * 2.0f;
            oRoll = roll;
            // With physics off, move ignores blocks, so puffs pass through walls.
            hasPhysics = false;
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            // Previous position is stored before moving so rendering can interpolate between
            // ticks.
            xo = x;
            yo = y;
            zo = z;
            oRoll = roll;
            // Post-increment compares the old age, so removal happens on the tick that starts with
            // age equal to lifetime.
            if (age++ >= lifetime) {
                remove();
                return;
            }
            move(xd, yd, zd);
            // Air drag slows the puff down.
            xd *= 0.86;
            yd *= 0.86;
            zd *= 0.86;
            roll += spin;
            setSpriteFromAge(sprites);
            // Fully opaque until the last six ticks; e.g. lifetime 20 at age 17 gives 3/6 = 0.5.
            alpha = Mth.clamp((lifetime - age) / 6.0f, 0.0f, 1.0f);
        }

        @Override
        protected Layer getLayer() {
            // Translucent layer so the alpha fade is visible.
            return Layer.TRANSLUCENT;
        }
    }

    /** Factory for {@link Swirl}. */
    public record SwirlProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z,
                                                 double xd, double yd, double zd,
                                                 RandomSource random) {
            return new Swirl(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /** A small speck cycling through four frames. */
    public static final class Fleck extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * Starting frame 0 to 3, so flecks spawned together don't flash in step.
         */
        private final int frameOffset;
        private static final int FLECK_FRAMES = 4;

        Fleck(ClientLevel level, double x, double y, double z,
              double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            // Lives 9 to 14 ticks.
            lifetime = 9 + random.nextInt(6);
            quadSize = 0.055f + random.nextFloat() * 0.03f;
            frameOffset = random.nextInt(FLECK_FRAMES);
            hasPhysics = false;
            pick();
        }

        private void pick() {
            // Hard cycle through the four frames, phase-offset per fleck.
            setSprite(sprites.get((age / 2 + frameOffset) % FLECK_FRAMES, 3));
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            move(xd, yd, zd);
            // The growth compounds: after 10 ticks the speed is about 1.48 times the spawn speed.
            xd *= 1.04; // Speeds up slightly every tick.
            yd *= 1.04;
            zd *= 1.04;
            pick();
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    /** Factory for {@link Fleck}. */
    public record FleckProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z,
                                                 double xd, double yd, double zd,
                                                 RandomSource random) {
            return new Fleck(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /**
     * A short billboard streak stretched along the direction of travel. The
     * quad is rotated about the camera-facing axis so its long edge points
     * along the particle's velocity.
     */
    public static final class SpeedLine extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * Unit direction of the spawn velocity, fixed for the particle's whole life and used only
         * for orientation.
         */
        private final Vector3f dir;
        private final float baseSize;

        SpeedLine(ClientLevel level, double x, double y, double z,
                  double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            float len = (float) Math.sqrt(xd * xd + yd * yd + zd * zd);
            // A near-zero velocity would divide by almost zero, so it falls back to the +x
            // direction.
            this.dir = len > 1.0e-5f ? new Vector3f((float) xd / len, (float) yd / len, (float) zd / len)
                                     : new Vector3f(1, 0, 0);
            // The streak drifts at only 5% of the spawn velocity; the full velocity sets only
            // direction and size.
            this.xd = xd * 0.05;
            this.yd = yd * 0.05;
            this.zd = zd * 0.05;
            // Lives 7 to 9 ticks.
            this.lifetime = 7 + random.nextInt(3);
            // Longer for faster spawns, e.g. speed 0.5 gives 0.18 + 0.15 = 0.33; the bonus caps at
            // 0.35 from speed about 1.17 up, so size tops out at 0.53.
            this.baseSize = 0.18f + Math.min(0.35f, len * 0.3f);
            this.quadSize = baseSize;
            this.hasPhysics = false;
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            move(xd, yd, zd);
            // Fades out over the last four ticks.
            setSpriteFromAge(sprites);
            // e.g. lifetime 8 at age 6 gives alpha 0.5.
            alpha = Mth.clamp((lifetime - age) / 4.0f, 0.0f, 1.0f);
        }

        @Override
        public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
            // Turn the world-space travel direction into the camera's in-plane
            // axes, then spin the quad's local x-axis onto it.
            Quaternionf rot = new Quaternionf(camera.rotation());
            Vector3f d = new Vector3f(dir);
            // The conjugate of the unit camera quaternion is its inverse, taking the direction
            // into camera space, where x and y lie in the screen plane.
            new Quaternionf(camera.rotation()).conjugate().transform(d);
            // Screen-space angle from the camera's x-axis; a streak moving straight up on screen
            // gives π/2.
            float angle = (float) Math.atan2(d.y, d.x);
            rot.rotateZ(angle);
            // Draws with the combined rotation instead of the default camera-facing one.
            extractRotatedQuad(state, camera, rot, partialTick);
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /** Factory for {@link SpeedLine}. */
    public record SpeedLineProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z,
                                                 double xd, double yd, double zd,
                                                 RandomSource random) {
            return new SpeedLine(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /**
     * A feather that drifts down while swaying side to side. Once it lands it
     * lies still and fades out over 30 ticks before being removed.
     *
     * <p>The sway is a sine on a per-feather phase and period, so neighbouring
     * feathers rock out of step.
     */
    public static final class DriftFeather extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * Sets both the sway's time offset and its horizontal axis (cos phase, sin phase).
         */
        private final float phase;
        /**
         * Sway push amplitude, 0.02 to 0.035 per tick.
         */
        private final float swing;
        /**
         * Radians per tick; one full rock takes about 29 to 39 ticks.
         */
        private final float period;
        /**
         * Counts ticks spent on the ground.
         */
        private int rest;

        DriftFeather(ClientLevel level, double x, double y, double z,
                     double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (random.nextDouble() - 0.5) * 0.03;
            // Adds a small upward kick of 0.02 to 0.05, so feathers rise briefly before falling.
            this.yd = yd + 0.02 + random.nextDouble() * 0.03;
            this.zd = zd + (random.nextDouble() - 0.5) * 0.03;
            // Lives 70 to 109 ticks unless it lands and fades first.
            this.lifetime = 70 + random.nextInt(40);
            this.quadSize = 0.075f + random.nextFloat() * 0.035f;
            this.phase = random.nextFloat() * (float) Math.PI * 2.0f;
            this.swing = 0.02f + random.nextFloat() * 0.015f;
            this.period = 0.16f + random.nextFloat() * 0.06f;
            this.roll = (random.nextFloat() - 0.5f) * 0.6f;
            this.oRoll = roll;
            // Physics is not switched off here, so move collides using this 0.05 box and reports
            // onGround.
            this.setSize(0.05f, 0.05f);
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            oRoll = roll;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            // The lifetime check above still runs first, so a feather can vanish before its rest
            // fade ends.
            if (onGround) {
                setSprite(sprites.get(1, 3));
                if (++rest > 30) {
                    remove();
                }
                // Stays opaque until rest 18 and reaches 0 at rest 30; e.g. rest 24 gives 0.5.
                // Removal comes on the next tick, at rest 31.
                alpha = Mth.clamp((30 - rest) / 12.0f, 0.0f, 1.0f);
                return;
            }
            // Sway on this feather's own phase and period.
            float w = Mth.sin(age * period + phase);
            // Velocity decays by 10% and is pushed along the feather's fixed axis, so it rocks
            // back and forth along one line.
            xd = xd * 0.9 + Mth.cos(phase) * w * swing;
            zd = zd * 0.9 + Mth.sin(phase) * w * swing;
            // Falls slowly, a little faster at the ends of each swing; capped.
            yd = yd * 0.9 - 0.004 - Math.abs(w) * 0.004;
            if (yd < -0.045) {
                yd = -0.045;
            }
            move(xd, yd, zd);
            // Tilt follows the sway, up to ±0.55 radians.
            roll = w * 0.55f;
            // Pick the frame from the swing position.
            int frame = w < -0.45f ? 0 : w > 0.45f ? 2
                    : Mth.cos(age * period + phase) > 0.0f ? 1 : 3;
            setSprite(sprites.get(frame, 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /** Factory for {@link DriftFeather}. */
    public record DriftFeatherProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z,
                                                 double xd, double yd, double zd,
                                                 RandomSource random) {
            return new DriftFeather(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /**
     * A chip of iron flung upward, tumbling through its frames in flight and
     * lying on the ground after a single hop.
     */
    public static final class IronChip extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * Frame held on the ground and phase of the mid-air cycle, 0 to 3.
         */
        private final int spin;
        /**
         * Number of ticks spent on the ground, used only to allow a single hop.
         */
        private int bounces;

        IronChip(ClientLevel level, double x, double y, double z,
                 double xd, double yd, double zd, SpriteSet sprites, RandomSource random) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Horizontal jitter of ±0.075 and an upward boost of 0.10 to 0.22.
            this.xd = xd + (random.nextDouble() - 0.5) * 0.15;
            this.yd = yd + 0.10 + random.nextDouble() * 0.12;
            this.zd = zd + (random.nextDouble() - 0.5) * 0.15;
            // Gravity and friction take effect through the base tick.
            this.gravity = 0.9f;
            this.friction = 0.96f;
            this.lifetime = 24 + random.nextInt(14);
            this.quadSize = 0.04f + random.nextFloat() * 0.03f;
            this.spin = random.nextInt(4);
            this.setSize(0.04f, 0.04f);
        }

        @Override
        public void tick() {
            // The base tick ages, removes, applies gravity and friction and moves; onGround below
            // reflects this move.
            super.tick();
            // True only on the first grounded tick; later grounded ticks keep counting but never
            // match zero.
            if (onGround && bounces++ == 0) {
                // One small hop on the first landing.
                yd = 0.08;
            }
            if (onGround) {
                // Extra horizontal damping on every grounded tick, including the hop tick, so the
                // chip skids to a stop.
                xd *= 0.6;
                zd *= 0.6;
            }
            // Cycles through its frames mid-air; holds a single frame on the ground.
            setSprite(sprites.get(onGround ? spin : (age + spin) % 4, 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    /** Factory for {@link IronChip}. */
    public record IronChipProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z,
                                                 double xd, double yd, double zd,
                                                 RandomSource random) {
            return new IronChip(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /**
     * A shred of rubber in one of several colours, flung outward and
     * fluttering through four frames while in the air.
     */
    public static final class Scrap extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * Selects a block of four frames. With 23 as the top index, colours 0 through 5 fit.
         */
        private final int colour;
        /**
         * Frame rate in frames per tick (0.3 to 0.6), also scaling the spin.
         */
        private final float flap;

        Scrap(ClientLevel level, double x, double y, double z,
              double xd, double yd, double zd, SpriteSet sprites, RandomSource random, int colour) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.colour = colour;
            // Random horizontal direction at speed 0.12 to 0.3, plus an upward boost of 0.05 to
            // 0.25.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double out = 0.12 + random.nextDouble() * 0.18;
            this.xd = xd + Math.cos(angle) * out;
            this.yd = yd + 0.05 + random.nextDouble() * 0.2;
            this.zd = zd + Math.sin(angle) * out;
            // Lighter gravity and stronger drag than IronChip, so scraps float and slow sooner.
            this.gravity = 0.45f;
            this.friction = 0.88f;
            this.lifetime = 30 + random.nextInt(20);
            this.quadSize = 0.06f + random.nextFloat() * 0.05f;
            this.flap = 0.3f + random.nextFloat() * 0.3f;
            this.roll = random.nextFloat() * (float) Math.PI * 2.0f;
            this.oRoll = roll;
            this.setSize(0.05f, 0.05f);
            pick();
        }

        private void pick() {
            // e.g. flap 0.5 at age 5 gives floor(2.5) = 2; on the ground it is always frame 0.
            int frame = onGround ? 0 : Mth.floor(age * flap) % 4;
            // Colour 2 at frame 2 picks index 10 of 0..23.
            setSprite(sprites.get(colour * 4 + frame, 23));
        }

        @Override
        public void tick() {
            // Saved before the roll changes so rendering interpolates across this tick's spin.
            oRoll = roll;
            super.tick();
            if (!onGround) {
                // Spins 0.12 to 0.24 radians per tick in the air and stops once grounded.
                roll += flap * 0.4f;
            }
            pick();
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    /** Factory for {@link Scrap}; the colour comes from the particle options. */
    public record ScrapProvider(SpriteSet sprites) implements ParticleProvider<RubberScrap> {
        @Override
        public @Nullable Particle createParticle(RubberScrap scrap, ClientLevel level,
                                                 double x, double y, double z,
                                                 double xd, double yd, double zd,
                                                 RandomSource random) {
            // The colour index is read from the particle options and fixed for the scrap's life.
            return new Scrap(level, x, y, z, xd, yd, zd, sprites, random, scrap.colour());
        }
    }
}
