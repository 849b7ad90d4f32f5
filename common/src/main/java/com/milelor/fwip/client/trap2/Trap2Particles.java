/*
 * Supplies six client particle providers for the trap2 darts, each a Provider record that pairs
 * the sprite set handed to it with a constructor reference for one particle class. When the engine
 * asks a provider for a particle, the constructor randomises velocity, lifetime, size and often a
 * phase or roll, then tick moves the quad and picks one of four animation frames from its age.
 * Spore, Ring and Swirl skip block collision and move themselves by hand, Feather and Thread
 * collide through move, and Straw leaves motion, gravity and expiry to the base tick. Frames are
 * picked from the sprite set with a span of 3, so frame 0 is the set's first sprite and frame 3
 * its last.
 */
package com.milelor.fwip.client.trap2;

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
 * Billboard particles for the trap2 darts, all rendered as {@link SingleQuadParticle} quads.
 */
public final class Trap2Particles {

    private Trap2Particles() {
    }

    /**
     * Shape shared by every particle constructor below, so each can be passed as Spore::new and
     * the like and called with the sprite set and random source the engine supplies.
     */
    private interface Factory {
        Particle make(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource random);
    }

    /**
     * Adapter the engine calls per spawn; it ignores the options object, forwards position and
     * velocity unchanged and lets the stored constructor apply all randomisation, so with the
     * factories shown it never returns null.
     */
    private record Provider(SpriteSet sprites, Factory factory) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y,
                double z, double xd, double yd, double zd, RandomSource random) {
            return factory.make(level, x, y, z, xd, yd, zd, sprites, random);
        }
    }

    /**
     * Each public factory binds one particle class to the sprite set loaded for its particle type;
     * the returned provider keeps that set for every particle it creates.
     */
    public static ParticleProvider<SimpleParticleType> spore(SpriteSet s) {
        return new Provider(s, Spore::new);
    }

    public static ParticleProvider<SimpleParticleType> straw(SpriteSet s) {
        return new Provider(s, Straw::new);
    }

    public static ParticleProvider<SimpleParticleType> feather(SpriteSet s) {
        return new Provider(s, Feather::new);
    }

    public static ParticleProvider<SimpleParticleType> ring(SpriteSet s) {
        return new Provider(s, Ring::new);
    }

    public static ParticleProvider<SimpleParticleType> thread(SpriteSet s) {
        return new Provider(s, Thread::new);
    }

    public static ParticleProvider<SimpleParticleType> swirl(SpriteSet s) {
        return new Provider(s, Swirl::new);
    }

    /** Slow drifting spore that rises gently while wobbling sideways. */
    static final class Spore extends SingleQuadParticle {
        /**
         * Kept so tick can switch frames as the spore ages.
         */
        private final SpriteSet sprites;
        /**
         * Random offset in radians, 0 to 2π, so spores spawned together do not wobble in step.
         */
        private final float phase;

        Spore(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (r.nextDouble() - 0.5) * 0.02;
            // Always adds a lift of 0.01 to 0.025 on top of the spawn velocity, so spores start
            // rising even when spawned at rest.
            this.yd = yd + 0.01 + r.nextDouble() * 0.015;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.02;
            this.lifetime = 30 + r.nextInt(20);
            this.quadSize = 0.05F + r.nextFloat() * 0.05F;
            this.phase = r.nextFloat() * (float) (Math.PI * 2.0);
            // No collision, so tick advances the position directly and spores pass through blocks.
            this.hasPhysics = false;
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            // This tick does not call super.tick, so the previous position must be copied here or
            // interpolation between frames would jump.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Age is compared before it is incremented, so a spore gets exactly lifetime moving
            // ticks and is removed on the next one.
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            // Progress runs from 1/lifetime to 1; with a 40-tick lifetime, age 6 gives 0.15 and
            // frame 1, age 22 gives 0.55 and frame 2, age 32 gives 0.8 and the last frame.
            float p = (float) this.age / this.lifetime;
            setSprite(sprites.get(p < 0.15F ? 0 : p < 0.55F ? 1 : p < 0.8F ? 2 : 3, 3));
            // Damping by 0.94 stops drift from building up, while sine and cosine at slightly
            // different rates add a 0.002 nudge each tick that traces a looping wobble.
            this.xd = this.xd * 0.94 + Mth.sin(this.age * 0.2F + this.phase) * 0.002;
            this.zd = this.zd * 0.94 + Mth.cos(this.age * 0.17F + this.phase) * 0.002;
            // The rise settles where yd equals 0.95·yd + 0.0008, that is at 0.016 blocks per tick,
            // whatever the starting lift.
            this.yd = this.yd * 0.95 + 0.0008; // gentle buoyancy
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /** Straw segment that tumbles in flight and stops tumbling once it lands. */
    static final class Straw extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * Random first frame from 0 to 3; the tumble cycle counts on from it modulo 4.
         */
        private final int start;
        /**
         * Spin gained per tick, 0.35 to 0.75, driving both the frame cycle and a quarter as much
         * visual roll.
         */
        private final float spinSpeed;
        /**
         * Accumulated spin; only its integer part picks the frame.
         */
        private float spin;

        Straw(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (r.nextDouble() - 0.5) * 0.14;
            this.yd = yd + 0.08 + r.nextDouble() * 0.12;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.14;
            // Gravity and friction are used by the base tick, which does the movement for Straw,
            // so no velocity update appears in its own tick.
            this.gravity = 0.7F;
            this.friction = 0.94F;
            this.lifetime = 30 + r.nextInt(25);
            this.quadSize = 0.07F + r.nextFloat() * 0.05F;
            this.start = r.nextInt(4);
            this.spinSpeed = 0.35F + r.nextFloat() * 0.4F;
            this.roll = r.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            // A 0.05 collision box, so movement in the base tick can bring the straw to rest on
            // blocks and set onGround.
            setSize(0.05F, 0.05F);
            setSprite(sprites.get(start, 3));
        }

        @Override
        public void tick() {
            // Saved before super.tick so rendering interpolates roll from last tick's value.
            this.oRoll = this.roll;
            super.tick();
            // The base tick removes the particle once its age runs out; returning here keeps a
            // removed straw from being animated further.
            if (this.removed) {
                return;
            }
            if (this.onGround) {
                // landed: stop tumbling and keep at most 15 more ticks of life
                if (this.lifetime - this.age > 15) {
                    // With lifetime 50 and landing at age 20, 30 ticks remain, so age jumps to 35
                    // and the straw vanishes 15 ticks later; one landing with 15 or fewer left
                    // keeps its age.
                    this.age = this.lifetime - 15;
                }
                // Returning skips spin and frame changes, so a landed straw freezes on whatever
                // frame it showed.
                return;
            }
            this.spin += this.spinSpeed;
            this.roll += this.spinSpeed * 0.25F;
            // Example: start 2 with spin 1.4 gives floor 1 and frame 3; spin 2.1 wraps round to
            // frame 0.
            setSprite(sprites.get((this.start + Mth.floor(this.spin)) % 4, 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    /** Feather that drops lazily with side-to-side flutter. */
    static final class Feather extends SingleQuadParticle {
        /**
         * Ping-pong frame order so the flutter swings from frame 0 to 3 and back without a jump.
         */
        private static final int[] SWING = {0, 1, 2, 3, 2, 1};
        private final SpriteSet sprites;
        private final float phase;

        Feather(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (r.nextDouble() - 0.5) * 0.08;
            this.yd = yd + 0.04 + r.nextDouble() * 0.06;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.08;
            // Lives 60 to 99 ticks, longer than the other particles, which leaves time for the
            // slow descent.
            this.lifetime = 60 + r.nextInt(40);
            this.quadSize = 0.08F + r.nextFloat() * 0.04F;
            this.phase = r.nextFloat() * (float) (Math.PI * 2.0);
            this.roll = r.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            setSize(0.05F, 0.05F);
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            // On landing the same 15-tick cap as Straw applies, the feather stops moving since
            // move is skipped, and it shows frame 0 while it waits out its last ticks.
            if (this.onGround) {
                if (this.lifetime - this.age > 15) {
                    this.age = this.lifetime - 15;
                }
                setSprite(sprites.get(0, 3));
                return;
            }
            // slow drop with side-to-side flutter
            this.yd -= 0.003;
            // Fall speed beyond 0.035 has its excess halved each tick; with the 0.003 pull added
            // first, yd settles near -0.038. For example -0.045 becomes -0.04.
            if (this.yd < -0.035) {
                this.yd = -0.035 + (this.yd + 0.035) * 0.5;
            }
            // One sine value feeds both the x push and the roll, so the feather tilts in step with
            // its sideways swing; z gets a weaker cosine push at the same rate.
            float swing = Mth.sin(this.age * 0.16F + this.phase);
            this.xd = this.xd * 0.9 + swing * 0.008;
            this.zd = this.zd * 0.9 + Mth.cos(this.age * 0.16F + this.phase) * 0.004;
            // Unlike Spore, movement goes through move, which collides with blocks and sets
            // onGround for the landing branch.
            move(this.xd, this.yd, this.zd);
            // Roll is assigned, not accumulated, so it stays within ±0.7 radians.
            this.roll = swing * 0.7F;
            // The SWING position advances about every three ticks, shifted by the random phase so
            // a burst of feathers does not flutter in step; floorMod keeps the index in 0..5.
            setSprite(sprites.get(SWING[Math.floorMod(Mth.floor(this.age * 0.33F + this.phase * 3.0F), SWING.length)], 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    /** Ring that drifts, slows down horizontally and steps through its frames over its life. */
    static final class Ring extends SingleQuadParticle {
        private final SpriteSet sprites;

        Ring(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Keeps half the spawn velocity plus a constant upward 0.012 that is never damped, so
            // rings keep rising while horizontal drift fades by 0.9 per tick.
            this.xd = xd * 0.5;
            this.yd = 0.012 + yd * 0.5;
            this.zd = zd * 0.5;
            this.lifetime = 16 + r.nextInt(6);
            this.quadSize = 0.14F + r.nextFloat() * 0.06F;
            this.hasPhysics = false;
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            float p = (float) this.age / this.lifetime;
            // Each quarter of life moves one frame on; the min covers the final tick, where age
            // equals lifetime, p is 1 and floor would give 4. With lifetime 20, age 5 reaches
            // frame 1.
            setSprite(sprites.get(Math.min(3, Mth.floor(p * 4.0F)), 3));
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
            this.xd *= 0.9;
            this.zd *= 0.9;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /** Slowly sinking thread fragment. */
    static final class Thread extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final float phase;

        Thread(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.xd = xd + (r.nextDouble() - 0.5) * 0.04;
            // The vertical kick is only upward, 0 to 0.03, before the steady 0.0015 pull per tick
            // brings the thread down.
            this.yd = yd + r.nextDouble() * 0.03;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.04;
            this.lifetime = 30 + r.nextInt(20);
            this.quadSize = 0.08F + r.nextFloat() * 0.06F;
            this.phase = r.nextFloat() * (float) (Math.PI * 2.0);
            this.roll = r.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            // sink slowly with a capped fall speed
            this.yd -= 0.0015;
            // Starting at rest, fall speed reaches this -0.02 cap after about 14 ticks and stays
            // there.
            if (this.yd < -0.02) {
                this.yd = -0.02;
            }
            // Only x gets the sway term; z is plainly damped, so the fragment wavers along one
            // axis.
            this.xd = this.xd * 0.93 + Mth.sin(this.age * 0.13F + this.phase) * 0.002;
            this.zd *= 0.93;
            move(this.xd, this.yd, this.zd);
            this.roll += 0.03F;
            // The frame advances every 5 ticks; (int)(phase·2) adds a per-particle offset of 0 to
            // 12 and floorMod wraps the sum into 0..3.
            setSprite(sprites.get(Math.floorMod(this.age / 5 + (int) (this.phase * 2.0F), 4), 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }

    /** Short-lived swirl that spirals inward while spinning. */
    static final class Swirl extends SingleQuadParticle {
        private final SpriteSet sprites;

        Swirl(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Velocity is taken exactly as spawned, so the caller sets the swirl's starting
            // direction and speed.
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.lifetime = 8 + r.nextInt(5);
            this.quadSize = 0.07F + r.nextFloat() * 0.04F;
            this.hasPhysics = false;
            this.roll = r.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            // Starts on frame 0 or 1 at random; tick then switches frames by life progress.
            setSprite(sprites.get(r.nextInt(2), 3));
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            // spiral: rotate the horizontal velocity each tick and damp it
            double c = Math.cos(0.45);
            double s = Math.sin(0.45);
            double nx = this.xd * c - this.zd * s;
            double nz = this.xd * s + this.zd * c;
            this.xd = nx * 0.82;
            this.zd = nz * 0.82;
            // Vertical motion is not rotated, only damped by 0.8, so any rise or fall dies out
            // quickly.
            this.yd *= 0.8;
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
            this.roll += 0.4F;
            // With lifetime 10, ages 1 and 2 show frame 0, ages 3 to 5 frame 1, ages 6 to 8 frame
            // 2 and ages 9 and 10 frame 3.
            float p = (float) this.age / this.lifetime;
            setSprite(sprites.get(p < 0.3F ? 0 : p < 0.6F ? 1 : p < 0.85F ? 2 : 3, 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }
    }
}
