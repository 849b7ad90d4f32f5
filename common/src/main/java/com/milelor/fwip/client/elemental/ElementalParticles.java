package com.milelor.fwip.client.elemental;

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
 * Sprite-sheet particles for the elemental darts. Every effect here is a drawn quad
 * animating through its 4-frame sheet: crisp crystal-like sparkles, lively embers and static
 * arcs, soft glowing motes, drifting spores, and inky blots that blossom and fade.
 */
public final class ElementalParticles {
    private ElementalParticles() {}

    /** Shared build: a single-quad particle driven through a {@link SpriteSet} frame range. */
    abstract static class Base extends SingleQuadParticle {
        final SpriteSet sprites;
        final boolean glows;
        final Layer layer;

        Base(ClientLevel level, double x, double y, double z, SpriteSet sprites, boolean glows, boolean translucent) {
            // Starts on the first sprite until the subclass calls frame().
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.glows = glows;
            this.layer = translucent ? Layer.TRANSLUCENT : Layer.OPAQUE;
        }

        void frame(int i) {
            // The index is clamped to 0..3 and read as i out of 3. With a four-sprite set, i*3/3
            // selects sprite i exactly.
            setSprite(sprites.get(Math.max(0, Math.min(3, i)), 3));
        }

        protected Layer getLayer() {
            return layer;
        }

        @Override
        protected int getLightCoords(float a) {
            // Glowing kinds render at full brightness.
            return glows ? 0xF000F0 : super.getLightCoords(a);
        }

        /** Fades alpha out over the last {@code ticks} ticks of life. */
        void fadeTail(int ticks) {
            // Example with ticks 6: 3 ticks left gives alpha 0.5. Past the end, left goes negative
            // and alpha clamps to 0.
            int left = lifetime - age;
            if (left < ticks) {
                setAlpha(Math.max(0f, left / (float) ticks));
            }
        }
    }

    /** Frost sparkle: a small crystal that twinkles through its frames and drifts down. */
    static final class FrostSparkle extends Base {
        private final int phase;

        FrostSparkle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                     SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, false, true);
            this.xd = xd + (r.nextDouble() - 0.5) * 0.01;
            this.yd = yd - 0.005 - r.nextDouble() * 0.01;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.01;
            this.gravity = 0.02f;
            this.friction = 0.92f;
            this.lifetime = 16 + r.nextInt(14);
            this.quadSize = 0.06f + r.nextFloat() * 0.05f;
            // A random starting phase keeps neighbouring sparkles from twinkling in step.
            this.phase = r.nextInt(4);
            frame(this.phase);
        }

        @Override
        public void tick() {
            super.tick();
            // Twinkle: ping-pongs through the sheet on a per-sparkle beat.
            int t = (age / 2 + phase) % 6;
            frame(t < 4 ? t : 6 - t);
            fadeTail(6);
        }
    }

    /** Ember spark: lively flickers rising off the burst. */
    static final class EmberSpark extends Base {
        EmberSpark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                   SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, true, true);
            this.xd = xd + (r.nextDouble() - 0.5) * 0.02;
            this.yd = yd + 0.02 + r.nextDouble() * 0.03;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.02;
            // Negative gravity makes embers rise.
            this.gravity = -0.01f;
            this.friction = 0.94f;
            this.lifetime = 12 + r.nextInt(12);
            this.quadSize = 0.04f + r.nextFloat() * 0.03f;
            frame(0);
        }

        @Override
        public void tick() {
            super.tick();
            xd += (random.nextDouble() - 0.5) * 0.006; // a little flicker sideways
            // age*4/lifetime walks frames 0 to 3 over the life. At age == lifetime the result is
            // 4, which frame() clamps to 3.
            frame(age * 4 / Math.max(1, lifetime));
            fadeTail(4);
        }
    }

    /** Static crackle: short-lived sparks snapping on and off with a random spin. */
    static final class StaticSpark extends Base {
        StaticSpark(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                    SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, true, true);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = 0f;
            this.friction = 0.7f;
            // No collision, so sparks pass through blocks.
            this.hasPhysics = false;
            this.lifetime = 3 + r.nextInt(4);
            this.quadSize = 0.08f + r.nextFloat() * 0.08f;
            // A random spin so each spark looks distinct.
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            frame(r.nextInt(4));
        }

        @Override
        public void tick() {
            super.tick();
            // The previous roll is saved before changing it so rendering interpolates between the
            // two.
            oRoll = roll;
            roll += (random.nextFloat() - 0.5f) * 1.5f;
            frame(random.nextInt(4)); // hard flicker
        }
    }

    /** Spore: single drifting puff with a lazy corkscrew. */
    static final class Spore extends Base {
        private final float swirl;

        Spore(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
              SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, false, true);
            this.xd = xd + (r.nextDouble() - 0.5) * 0.01;
            // The -0.3 bias skews drift upward, giving a range of -0.003 to +0.007.
            this.yd = yd + (r.nextDouble() - 0.3) * 0.01;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.01;
            this.gravity = 0.002f;
            this.friction = 0.95f;
            this.lifetime = 30 + r.nextInt(40);
            this.quadSize = 0.05f + r.nextFloat() * 0.06f;
            this.swirl = (r.nextFloat() - 0.5f) * 0.2f;
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = roll;
            frame(r.nextInt(4));
        }

        @Override
        public void tick() {
            super.tick();
            oRoll = roll;
            roll += swirl;
            xd += Mth.sin(age * 0.2f) * 0.0015;
            zd += Mth.cos(age * 0.17f) * 0.0015;
            if (age % 10 == 0) {
                // The frame changes only every 10th tick.
                frame((age / 10) % 4); // very lazy cycle
            }
            fadeTail(10);
        }
    }

    /**
     * Firefly glint: a hovering mote that brightens and dims once over its life,
     * ping-ponging through its frames.
     */
    static final class FireflyGlint extends Base {
        FireflyGlint(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                     SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, true, true);
            this.xd = xd;
            this.yd = yd + 0.003;
            this.zd = zd;
            this.gravity = 0f;
            this.friction = 0.9f;
            this.hasPhysics = false;
            this.lifetime = 14 + r.nextInt(8);
            this.quadSize = 0.05f + r.nextFloat() * 0.03f;
            frame(0);
        }

        @Override
        public void tick() {
            super.tick();
            // t runs 0 to 7 over life and maps to frames 0,1,2,3,3,2,1,0. At age == lifetime, t =
            // 8 gives -1, which is clamped to 0.
            int t = age * 8 / Math.max(1, lifetime);
            frame(t < 4 ? t : 7 - t);
        }
    }

    /** Glow mote: soft, lingering, rising gently. */
    static final class GlowMote extends Base {
        GlowMote(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                 SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, true, true);
            this.xd = xd + (r.nextDouble() - 0.5) * 0.006;
            this.yd = yd + 0.008 + r.nextDouble() * 0.01;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.006;
            this.gravity = -0.002f;
            this.friction = 0.96f;
            this.lifetime = 24 + r.nextInt(20);
            this.quadSize = 0.05f + r.nextFloat() * 0.05f;
            frame(0);
        }

        @Override
        public void tick() {
            super.tick();
            frame(age * 4 / Math.max(1, lifetime));
            fadeTail(8);
        }
    }

    /** Ink blot: blooms from a splat to a drifting wisp and fades. */
    static final class InkBlot extends Base {
        InkBlot(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, false, true);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = 0.01f;
            this.friction = 0.9f;
            this.lifetime = 20 + r.nextInt(20);
            this.quadSize = 0.12f + r.nextFloat() * 0.14f;
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = roll;
            frame(0);
        }

        @Override
        public void tick() {
            super.tick();
            frame(age * 4 / Math.max(1, lifetime));
            // Grows 1.5% per tick, so a 40-tick blot ends about 1.81 times its starting size.
            quadSize *= 1.015f;
            fadeTail(10);
        }
    }

    /**
     * Petal / leaf flutter: launched upward with gravity pulling it back down, swaying and
     * tumbling as it falls, then lying still on the first surface it touches until it fades.
     */
    static final class Flutter extends Base {
        private final float spin, swayPhase;

        Flutter(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, false, true);
            this.xd = xd + (r.nextDouble() - 0.5) * 0.04;
            this.yd = yd + 0.02 + r.nextDouble() * 0.03;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.04;
            this.gravity = 0.25f;
            this.friction = 0.92f;
            this.lifetime = 40 + r.nextInt(30);
            this.quadSize = 0.06f + r.nextFloat() * 0.04f;
            this.spin = (r.nextFloat() - 0.5f) * 0.3f;
            this.swayPhase = r.nextFloat() * Mth.TWO_PI;
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = roll;
            frame(0);
        }

        @Override
        public void tick() {
            // Custom motion in place of the base tick so grounded petals lie still.
            this.xo = x;
            this.yo = y;
            this.zo = z;
            this.oRoll = roll;
            // Post-increment compares the old age. Removal happens on the tick after age has
            // reached lifetime.
            if (age++ >= lifetime) {
                remove();
                return;
            }
            // onGround is set by move(). Once grounded, the early return skips move(), so the
            // particle stays put.
            if (onGround) {
                // Resting on a surface: lie still.
                xd = 0;
                zd = 0;
                frame(0);
                fadeTail(12);
                return;
            }
            // With gravity 0.25, yd drops 0.01 per tick.
            yd -= 0.04 * gravity;
            // Soften the fall speed past a cap.
            if (yd < -0.05) yd = -0.05 + (yd + 0.05) * 0.5;
            // Drift side to side while coasting down.
            xd += Mth.sin(age * 0.22f + swayPhase) * 0.004;
            zd += Mth.cos(age * 0.19f + swayPhase) * 0.004;
            move(xd, yd, zd);
            // Friction damps only horizontal speed. Vertical speed is limited by the cap above.
            xd *= friction;
            zd *= friction;
            roll += spin;
            // Advances one frame every 3 ticks, so a cycle lasts 12 ticks.
            frame((age / 3) % 4);
        }
    }

    /** Shared factory shape so one provider class serves every kind. */
    @FunctionalInterface
    interface Factory {
        /**
         * Its parameter list matches every particle constructor here, so each can be passed as
         * ::new.
         */
        Particle make(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                      SpriteSet sprites, RandomSource random);
    }

    /** Provider that hands the sprite set to a kind's factory. */
    record Provider(SpriteSet sprites, Factory factory) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return factory.make(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }
}
