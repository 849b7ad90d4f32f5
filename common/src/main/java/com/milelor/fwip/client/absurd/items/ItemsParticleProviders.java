/*
 * Supplies the particle classes behind the five simple particle types, each built through a
 * factory method that pairs the registered sprite sheet with one constructor. Every particle
 * extends Base, which fixes the translucent layer, keeps a four-frame sprite sheet, and provides
 * ageOut as the first step of each tick: store the previous position, advance age, and remove when
 * the lifetime is reached. After ageOut, each subclass picks a sheet frame from its life fraction
 * or a spin counter, fades alpha and updates velocity. Crumb and Coin move through collision-aware
 * move and react to landing, while the others add velocity to the position directly.
 */
package com.milelor.fwip.client.absurd.items;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** Simple-type particles for the Absurd Items scenes.
 *
 *  <ul>
 *    <li>{@link Crumb} — chunky gravity quads.</li>
 *    <li>{@link Sparkle} — small luminous twinkles.</li>
 *    <li>{@link Glint} — a quick luminous glint.</li>
 *    <li>{@link Coin} — spinning coins that arc, bounce and settle
 *        (the spin cycles the sheet's frames).</li>
 *    <li>{@link Wave} — expanding rings.</li>
 *  </ul> */
public final class ItemsParticleProviders {
    private ItemsParticleProviders() {}

    /** Constructor shape shared by the quad particles below. */
    private interface Factory {
        Particle make(ClientLevel level, double x, double y, double z,
                      double xd, double yd, double zd, SpriteSet sprites, RandomSource random);
    }

    /**
     * Adapts a Factory to ParticleProvider, handing every created particle the sprite set captured
     * when the provider was registered; the particle options are not read.
     */
    private record Provider(SpriteSet sprites, Factory factory) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level,
                                                 double x, double y, double z,
                                                 double xd, double yd, double zd, RandomSource random) {
            return factory.make(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /**
     * Each factory method is the provider constructor passed to registerParticleProvider, one per
     * particle type.
     */
    public static ParticleProvider<SimpleParticleType> crumb(SpriteSet s) { return new Provider(s, Crumb::new); }
    public static ParticleProvider<SimpleParticleType> sparkle(SpriteSet s) { return new Provider(s, Sparkle::new); }
    public static ParticleProvider<SimpleParticleType> glint(SpriteSet s) { return new Provider(s, Glint::new); }
    public static ParticleProvider<SimpleParticleType> coin(SpriteSet s) { return new Provider(s, Coin::new); }
    public static ParticleProvider<SimpleParticleType> wave(SpriteSet s) { return new Provider(s, Wave::new); }

    /** Shared scaffolding: sprite frames 0..3 from the sheet, translucent
     *  layer, optional full-bright lighting. */
    abstract static class Base extends SingleQuadParticle {
        final SpriteSet sprites;
        final float baseSize;
        final boolean bright;

        Base(ClientLevel level, double x, double y, double z,
             SpriteSet sprites, float size, int life, boolean bright) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.lifetime = life;
            this.quadSize = size;
            this.baseSize = size;
            this.bright = bright;
            // Collision is off by default; Crumb and Coin turn it on because they move through
            // move() and read onGround.
            this.hasPhysics = false;
            setSprite(sprites.get(0, 3));
        }

        /** Progress through this particle's life, 0 → 1. */
        float progress(float pt) {
            // Adding the partial tick pt smooths the value between ticks; the lifetime is floored
            // at 1 so a zero lifetime cannot divide by zero, and the result is clamped so pt past
            // the last tick cannot exceed 1.
            return Mth.clamp((age + pt) / Math.max(1, lifetime), 0f, 1f);
        }

        /** Show sheet frame 0..3. */
        void frame(int f) {
            setSprite(sprites.get(Mth.clamp(f, 0, 3), 3));
        }

        void frameBy(float p) {
            // Splits life into four equal quarters, e.g. p=0.6 gives frame 2; p=1 would give 4, so
            // it is capped at 3.
            frame(Math.min(3, (int) (p * 4f)));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        protected int getLightCoords(float pt) {
            // Bright particles ignore the world light at their position; the others use the
            // inherited light lookup.
            return bright ? 15728880 : super.getLightCoords(pt);
        }

        /** Boilerplate: snapshot, age, remove. Returns true if the
         *  particle just expired. */
        boolean ageOut() {
            this.xo = x;
            this.yo = y;
            this.zo = z;
            // Age starts at 0 and is checked before it is incremented, so the particle is removed
            // on the tick that finds age == lifetime; the ticks that run on see age from 1 to
            // lifetime, so p in the subclasses runs from 1/lifetime up to exactly 1.
            if (age++ >= lifetime) {
                remove();
                return true;
            }
            return false;
        }
    }

    // -- crumb: gravity chunk --

    static final class Crumb extends Base {
        Crumb(ClientLevel level, double x, double y, double z,
              double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            // Size ranges 0.06 to 0.10 and life 16 to 23 ticks; crumbs do not glow.
            super(level, x, y, z, sprites, 0.06F + r.nextFloat() * 0.04F, 16 + r.nextInt(8), false);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.hasPhysics = true;
        }

        @Override
        public void tick() {
            if (ageOut()) return;
            float p = (float) age / lifetime;
            frameBy(p);
            // Gravity of 0.035 per tick plus 8% horizontal drag in the air; on landing, horizontal
            // speed is halved again, so crumbs skid briefly and stop.
            yd -= 0.035;
            xd *= 0.92;
            zd *= 0.92;
            move(xd, yd, zd);
            if (onGround) {
                xd *= 0.5;
                zd *= 0.5;
            }
        }
    }

    // -- sparkle: luminous twinkle --

    static final class Sparkle extends Base {
        private final float phase;

        Sparkle(ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.07F + r.nextFloat() * 0.05F, 12 + r.nextInt(8), true);
            this.xd = xd;
            // A slight 0.01 upward bias makes sparkles rise even when spawned with zero velocity,
            // as the stream particles in ItemsClient are.
            this.yd = yd + 0.01;
            this.zd = zd;
            // A random phase keeps the swirls of sparkles spawned on the same tick out of step.
            this.phase = r.nextFloat() * Mth.TWO_PI;
        }

        @Override
        public void tick() {
            if (ageOut()) return;
            float p = (float) age / lifetime;
            // The frames are held for unequal spans: 20%, 20%, 35% and the last 25% of life.
            frame(p < 0.2f ? 0 : p < 0.4f ? 1 : p < 0.75f ? 2 : 3);
            // Quadratic fade: nearly opaque early, reaching 0 at p=1 on the last drawn tick, e.g.
            // p=0.5 gives alpha 0.75.
            alpha = 1f - p * p;
            // A small swirl on the horizontal drift.
            xd = xd * 0.88 + Mth.sin(age * 0.5F + phase) * 0.002;
            zd = zd * 0.88 + Mth.cos(age * 0.45F + phase) * 0.002;
            yd *= 0.9;
            x += xd;
            y += yd;
            z += zd;
        }
    }

    // -- glint: quick glint burst --

    static final class Glint extends Base {
        Glint(ClientLevel level, double x, double y, double z,
              double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites, 0.08F + r.nextFloat() * 0.06F, 10 + r.nextInt(6), true);
            this.xd = xd * 0.5;
            this.yd = yd * 0.5 + 0.01;
            this.zd = zd * 0.5;
            // A small random roll of up to ±0.3 radians; oRoll is set to the same value so the
            // first interpolated frame does not rotate.
            this.roll = this.oRoll = (r.nextFloat() - 0.5F) * 0.6F;
        }

        @Override
        public void tick() {
            if (ageOut()) return;
            float p = (float) age / lifetime;
            // The frame sequence 0,1,2,1,3 in fifths of life flares and then dims once before the
            // last frame.
            frame(p < 0.2f ? 0 : p < 0.4f ? 1 : p < 0.6f ? 2 : p < 0.8f ? 1 : 3);
            x += xd;
            y += yd;
            z += zd;
            // Velocity decays by 15% per tick after moving, so the glint coasts to a stop.
            xd *= 0.85;
            yd *= 0.85;
            zd *= 0.85;
        }
    }

    // -- coin: spinning arc --

    static final class Coin extends Base {
        /** Randomised spin phase so a handful of coins don't flip in
         *  lockstep. */
        private final int spinOffset;

        Coin(ClientLevel level, double x, double y, double z,
             double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            // Coins are the longest-lived particles here, 24 to 37 ticks, and are lit by the
            // world, not full-bright.
            super(level, x, y, z, sprites, 0.07F + r.nextFloat() * 0.03F, 24 + r.nextInt(14), false);
            this.xd = xd;
            this.yd = yd + 0.08; // kick upward so the shower arcs
            this.zd = zd;
            this.hasPhysics = true;
            this.spinOffset = r.nextInt(4);
        }

        @Override
        public void tick() {
            if (ageOut()) return;
            // Each frame holds for two ticks, and spinOffset shifts the starting frame by 0 to 3.
            frame((age / 2 + spinOffset) % 4); // 8-tick spin cycle
            float p = (float) age / lifetime;
            // Fully opaque for the first 80% of life, then linear fade to 0, e.g. p=0.9 gives 0.5.
            alpha = p > 0.8f ? 1f - (p - 0.8f) / 0.2f : 1f;
            yd -= 0.04;
            move(xd, yd, zd);
            if (onGround) {
                // With yd=-0.3 on landing the coin rebounds at 0.135; once the speed is at most
                // 0.08 it stops bouncing, and ground contact cuts horizontal speed by 40% per tick
                // against 3% in the air.
                yd = Math.abs(yd) > 0.08 ? -yd * 0.45 : 0; // bounce, then settle
                xd *= 0.6;
                zd *= 0.6;
            } else {
                xd *= 0.97;
                zd *= 0.97;
            }
        }
    }

    // -- wave: expanding ring --

    static final class Wave extends Base {
        Wave(ClientLevel level, double x, double y, double z,
             double xd, double yd, double zd, SpriteSet sprites, RandomSource r) {
            // Velocity is damped to 30% of the spawn velocity and never decays afterwards, so the
            // ring drifts at constant speed.
            super(level, x, y, z, sprites, 0.12F + r.nextFloat() * 0.06F, 12 + r.nextInt(5), true);
            this.xd = xd * 0.3;
            this.yd = yd * 0.3;
            this.zd = zd * 0.3;
            // A random starting roll so overlapping rings do not line up.
            this.roll = this.oRoll = r.nextFloat() * Mth.TWO_PI;
        }

        @Override
        public void tick() {
            if (ageOut()) return;
            float p = (float) age / lifetime;
            frameBy(p);
            alpha = 1f - p * p;
            x += xd;
            y += yd;
            z += zd;
        }

        @Override
        public float getQuadSize(float pt) {
            // The ring grows from 0.6 to 2.0 times its base size over its life, e.g. base 0.15
            // draws at 0.09 at spawn and 0.30 at the end.
            return baseSize * (0.6F + 1.4F * progress(pt));
        }
    }
}
