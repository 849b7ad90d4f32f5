/*
 * Defines two animated single-quad particles for the fight cloud, each paired with a record
 * provider that builds it from the registered sprite set. Both pick a random starting frame from a
 * four-sprite set and then advance one frame every two ticks of age. Spiral rises on negative
 * gravity and fades its alpha over the second half of its life, so it renders on the translucent
 * layer. Debris falls under positive gravity, stops changing frames once it is on the ground, and
 * renders opaque.
 */
package com.milelor.fwip.client.absurd.fightcloud;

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
 * Particles for the fight cloud: rising spiral stars and tumbling debris. Both are plain
 * single-quad animated particles stepping through 4-frame strips.
 */
final class FightCloudParticles {
    private FightCloudParticles() {}

    /** A star that drifts upward, cycles its 4-frame strip and fades out. */
    static final class Spiral extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final int offset;

        Spiral(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            // Particle starts on the first sprite; the chosen frame is set at the end of the
            // constructor.
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd + 0.02; // a slight upward drift
            this.zd = zd;
            // Negative gravity makes the particle rise each tick instead of fall, while friction
            // 0.88 shrinks its velocity by 12% per tick.
            this.gravity = -0.02f;
            this.friction = 0.88f;
            // Lives 16 to 25 ticks.
            this.lifetime = 16 + r.nextInt(10);
            this.quadSize = 0.11f + r.nextFloat() * 0.06f;
            // Random starting frame 0–3, so stars spawned together do not animate in step.
            this.offset = r.nextInt(4);
            this.setSize(0.1f, 0.1f);
            // Passing a 0–3 index with a maximum of 3 selects that sprite directly from a
            // four-sprite strip.
            this.setSprite(sprites.get(offset, 3));
        }

        @Override
        public void tick() {
            super.tick();
            // Frame advances every two ticks and wraps with % 4; the removed check skips sprite
            // updates once the base tick has removed the particle.
            if (!this.removed) this.setSprite(sprites.get((offset + this.age / 2) % 4, 3));
            // fade out over the second half of its life so they don't pop
            float left = 1f - (float) this.age / this.lifetime;
            this.alpha = Mth.clamp(left * 2f, 0f, 1f);
        }

        @Override
        protected SingleQuadParticle.Layer getLayer() {
            // Translucent because the alpha fade needs blending.
            return SingleQuadParticle.Layer.TRANSLUCENT;
        }
    }

    record SpiralProvider(SpriteSet sprites)
            implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(
                SimpleParticleType options, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            // Options are not read; every call returns a new particle using the provider's sprite
            // set.
            return new Spiral(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /** A chunk of debris: falls, tumbling through its frames until it lands. */
    static final class Debris extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final int spin;

        Debris(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            // Positive gravity pulls debris down, and friction 0.96 keeps most of its sideways
            // speed.
            this.gravity = 0.9f;
            this.friction = 0.96f;
            // Lives 26 to 39 ticks, with a quad size of 0.07 to 0.10.
            this.lifetime = 26 + r.nextInt(14);
            this.quadSize = 0.07f + r.nextFloat() * 0.03f;
            this.spin = r.nextInt(4);
            this.setSize(0.08f, 0.08f);
            this.setSprite(sprites.get(spin, 3));
        }

        @Override
        public void tick() {
            super.tick();
            // spin the bits while airborne
            if (!this.removed && !this.onGround) this.setSprite(sprites.get((spin + this.age / 2) % 4, 3));
        }

        @Override
        protected SingleQuadParticle.Layer getLayer() {
            // Opaque layer, since debris never changes its alpha.
            return SingleQuadParticle.Layer.OPAQUE;
        }
    }

    record DebrisProvider(SpriteSet sprites)
            implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(
                SimpleParticleType options, ClientLevel level,
                double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            return new Debris(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }
}
