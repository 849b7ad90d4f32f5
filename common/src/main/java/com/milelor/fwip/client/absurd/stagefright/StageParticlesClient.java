/*
 * Client halves of the rose, juice and dust particle types. Each type has a provider record that
 * builds it from the sprite set and the random source handed over by the particle engine. A rose
 * falls slowly with no drag and cycles four frames in the air, then stops sliding on landing and
 * fades over its last 20 ticks. Juice is a short, heavy, opaque drop with random spread. Dust
 * drifts upward, slows quickly and grows each tick while its sprite follows its age.
 */
package com.milelor.fwip.client.absurd.stagefright;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** Client halves of the stage particle types: rose petals, tomato juice and dust. */
final class StageParticlesClient {
    private StageParticlesClient() {}

    /** A rose petal: settles on the floor, fades near the end of its life. */
    static final class Rose extends SingleQuadParticle {
        private final SpriteSet sprites;
        private boolean landed;
        private int landedAt;
        private final int frameOffset;

        Rose(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            // Starts on the first sprite; the constructor picks the real starting frame below.
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = 0.04F;
            // A friction of 1 means no damping, so the launch velocity carries until the petal
            // lands.
            this.friction = 1F;
            // Lifetime falls between 90 and 119 ticks; quad size falls between 0.20 and 0.26.
            this.lifetime = 90 + r.nextInt(30);
            this.quadSize = 0.2F + r.nextFloat() * 0.06F;
            this.hasPhysics = true;
            // Random starting frame per petal.
            this.frameOffset = r.nextInt(4);
            // get(i, 3) picks the sprite at fraction i/3 of the set, so indexes 0 to 3 span the
            // first to the last frame.
            setSprite(sprites.get(frameOffset, 3));
        }

        @Override
        public void tick() {
            super.tick();
            // Landing is latched once, on the first tick the physics reports ground contact.
            if (!landed && onGround) {
                landed = true;
                landedAt = age;
                // Horizontal motion is zeroed on touchdown so the petal stops where it lands
                // instead of sliding.
                xd = 0;
                zd = 0;
            }
            if (landed) {
                // On later ticks any horizontal velocity that returns is halved each tick.
                xd *= 0.5;
                zd *= 0.5;
                // The alpha stays at 1 until 20 ticks remain, then falls linearly; with lifetime
                // 100 at age 90 it is (100-90)/20 = 0.5. A petal still in the air never fades.
                alpha = Mth.clamp((lifetime - age) / 20F, 0F, 1F);
            } else {
                // Cycle through the frames mid-air.
                setSprite(sprites.get((age / 2 + frameOffset) % 4, 3));
            }
        }

        @Override
        protected Layer getLayer() {
            // Translucent, so the alpha fade above is visible.
            return Layer.TRANSLUCENT;
        }
    }

    record RoseProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                double z, double xd, double yd, double zd, RandomSource random) {
            return new Rose(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /** A glob of tomato juice. */
    static final class Juice extends SingleQuadParticle {
        private final SpriteSet sprites;

        Juice(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Adds up to ±0.09 of random sideways spread and an upward kick of 0.08 to 0.20 on top
            // of the spawn velocity.
            this.xd = xd + (r.nextDouble() - 0.5) * 0.18;
            this.yd = yd + 0.08 + r.nextDouble() * 0.12;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.18;
            // Heavy gravity and a lifetime of only 10 to 17 ticks make a brief arcing drop.
            this.gravity = 0.9F;
            this.friction = 0.92F;
            this.lifetime = 10 + r.nextInt(8);
            this.quadSize = 0.06F + r.nextFloat() * 0.05F;
            this.hasPhysics = true;
            // setSpriteFromAge maps age over lifetime onto the sprite set, so the frames advance
            // once across the particle's life.
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            setSpriteFromAge(sprites);
        }

        @Override
        protected Layer getLayer() {
            // Opaque, since the juice never changes its alpha.
            return Layer.OPAQUE;
        }
    }

    record JuiceProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                double z, double xd, double yd, double zd, RandomSource random) {
            return new Juice(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /** A dust puff that slowly rises and grows. */
    static final class Dust extends SingleQuadParticle {
        private final SpriteSet sprites;

        Dust(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd;
            // A small upward nudge on top of the spawn velocity.
            this.yd = yd + 0.01;
            this.zd = zd;
            // A negative gravity pulls the puff upward each tick.
            this.gravity = -0.005F; // dust rises a touch
            this.friction = 0.82F;
            // Friction 0.82 bleeds off most of the spawn velocity within a few ticks.
            this.lifetime = 16 + r.nextInt(8);
            this.quadSize = 0.28F + r.nextFloat() * 0.14F;
            this.hasPhysics = true;
            this.roll = r.nextFloat() * (float) Math.PI * 2F;
            // oRoll matches roll so the first rendered frame does not interpolate from an
            // unrotated quad.
            this.oRoll = roll;
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            setSpriteFromAge(sprites);
            // Compound growth: 1.03^16 is about 1.60 and 1.03^23 about 1.97, so a puff ends at
            // roughly 1.6 to 2 times its starting size.
            quadSize *= 1.03F; // billow outward
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    record DustProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
                double z, double xd, double yd, double zd, RandomSource random) {
            return new Dust(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }
}
