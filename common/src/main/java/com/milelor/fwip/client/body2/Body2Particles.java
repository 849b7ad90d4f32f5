/*
 * Defines five client particle kinds for the body2 dart effects, each a quad particle paired with
 * a provider record. The provider keeps the sprite set and builds one particle per spawn.
 * Confetti, husk flakes and hiccup bubbles replace the base tick with their own motion, ageing and
 * frame choice. Bone chips and tar drips let the base tick move and age them, and only change
 * their sprite afterwards. Frames are picked with SpriteSet.get(index, max), so with max + 1
 * sprites in the set, index i selects sprite i. Confetti, husk flakes and tar drips end shortly
 * after they land.
 */
package com.milelor.fwip.client.body2;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/** Client particles for the body2 dart effects. */
public final class Body2Particles {

    /**
     * Holds only nested types and constants, so it is never instantiated.
     */
    private Body2Particles() {}

    // ---------------- confetti ----------------

    /** Confetti sprite sheet layout: colours times shapes pieces, each with its flutter frames. */
    public static final int CONFETTI_COLOURS = 6;
    public static final int CONFETTI_SHAPES = 4;
    public static final int CONFETTI_FRAMES = 4;
    /**
     * Equals 6 colours × 4 shapes × 4 frames. Passing 95 as the max to SpriteSet.get makes index i
     * pick sprite i of the 96.
     */
    private static final int CONFETTI_SPRITES = 96;

    /**
     * A paper strip that falls slowly, sways on sine and cosine drift, tips its roll with the
     * drift and steps through a back-and-forth frame cycle. Once grounded it holds frame 0 of its
     * piece.
     */
    public static final class Confetti extends SingleQuadParticle {
        private final SpriteSet sprites;
        /** Which colour/shape piece this strip uses. */
        private final int piece;
        private final float flutterSpeed;
        private final float swayPhase;
        private final float swayAmount;
        /**
         * Frame position, advanced by flutterSpeed each tick; its floor indexes FLUTTER.
         */
        private float flutter;
        /**
         * Counts ticks spent on the ground; it only grows while onGround is set.
         */
        private int restTicks;

        Confetti(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                 SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // The piece is 0..23, one of the 6 × 4 colour/shape pieces, and its four sprites start
            // at piece × 4.
            this.piece = r.nextInt(CONFETTI_COLOURS * CONFETTI_SHAPES);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            // Feeds the custom tick's pull of 0.04 × gravity, which is 0.014 to 0.02 per tick.
            this.gravity = 0.35F + r.nextFloat() * 0.15F;
            this.friction = 0.9F;
            this.lifetime = 70 + r.nextInt(50);
            this.quadSize = 0.07F + r.nextFloat() * 0.04F;
            this.flutterSpeed = 0.35F + r.nextFloat() * 0.35F;
            // Starts at a random point inside the 6-step flutter cycle, so neighbouring strips
            // flap out of step.
            this.flutter = r.nextFloat() * FLUTTER.length;
            this.swayPhase = r.nextFloat() * Mth.TWO_PI;
            this.swayAmount = 0.004F + r.nextFloat() * 0.006F;
            // random starting angle so the strips don't all line up
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            setSize(0.05F, 0.05F);
            pickFrame();
        }

        /**
         * Example: piece 5 with flutter 3.7 gives FLUTTER[3] = 3, so sprite 5 × 4 + 3 = 23.
         */
        private void pickFrame() {
            // step back and forth through the flutter frames
            int frame = FLUTTER[Mth.floor(flutter) % FLUTTER.length];
            setSprite(sprites.get(piece * CONFETTI_FRAMES + frame, CONFETTI_SPRITES - 1));
        }

        /**
         * Ping-pong order over the four frames. Its length of 6 sets the cycle used by the modulo
         * in pickFrame and by the starting flutter.
         */
        private static final int[] FLUTTER = {0, 1, 2, 3, 2, 1};

        @Override
        public void tick() {
            // The previous position and roll are stored before anything changes, so rendering can
            // interpolate between ticks.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;
            // Age is compared before it is incremented, so a lifetime of 70 allows 70 ticks and
            // the strip is removed on the 71st.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            // This path never calls move, so onGround stays set and the strip stays where it
            // landed. It is removed when restTicks passes 25, on the 26th grounded tick, unless
            // its lifetime ends first.
            if (this.onGround) {
                // settled on the floor: lie still for a beat, then disappear
                this.xd = 0.0;
                this.zd = 0.0;
                if (++this.restTicks > 25) {
                    this.remove();
                }
                // A grounded strip shows frame 0 of its piece instead of fluttering.
                setSprite(sprites.get(piece * CONFETTI_FRAMES, CONFETTI_SPRITES - 1));
                return;
            }
            // Gravity is applied here by hand, because the base tick is not used.
            this.yd -= 0.04 * this.gravity;
            // Half of any speed past -0.06 is kept each tick, so fall speed settles near -0.06
            // minus the per-tick pull. For example, a pull of 0.02 settles at -0.08.
            if (this.yd < -0.06) {
                this.yd = -0.06 + (this.yd + 0.06) * 0.5; // soft cap on fall speed: it floats down
            }
            // drift sideways on a lazy sine: paper, not a bullet
            float sway = Mth.sin((this.age * 0.25F) + this.swayPhase) * this.swayAmount;
            // The x drift uses sine at 0.25 per tick and the z drift cosine at 0.21, so the two
            // never stay in step. Only the x part feeds the roll.
            this.xd += sway;
            this.zd += Mth.cos((this.age * 0.21F) + this.swayPhase) * this.swayAmount;
            this.move(this.xd, this.yd, this.zd);
            // Friction is applied after move, so the repeated sway pushes sum to at most about ten
            // times swayAmount, which is below 0.1 of horizontal speed.
            this.xd *= this.friction;
            this.zd *= this.friction;
            // Upward speed is damped by 0.9 on top of gravity; downward speed is not.
            if (this.yd > 0.0) {
                this.yd *= 0.9; // rising strips slow down quickly
            }
            this.flutter += this.flutterSpeed;
            this.roll += sway * 6.0F; // tip the way it is drifting
            pickFrame();
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    /**
     * Builds one Confetti per spawn, passing the spawn velocity through as the strip's starting
     * motion.
     */
    public record ConfettiProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x,
                                                 double y, double z, double xd, double yd, double zd,
                                                 RandomSource random) {
            return new Confetti(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }

    // ---------------- bone chip ----------------

    public static final class BoneChip extends SingleQuadParticle {
        /**
         * Holds four spin frames, read with max 3.
         */
        private final SpriteSet sprites;
        /**
         * The starting frame, 0..3. The shown frame advances from it once every 2 ticks.
         */
        private final int spin;

        BoneChip(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                 SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Adds up to ±0.06 of random sideways speed to the spawn velocity.
            this.xd = xd + (r.nextDouble() - 0.5) * 0.12;
            // chips pop upward before falling
            this.yd = yd + 0.12 + r.nextDouble() * 0.12;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.12;
            // Full gravity in the base tick, so chips drop far faster than confetti.
            this.gravity = 1.0F;
            // The chip lives 18 to 33 ticks.
            this.lifetime = 18 + r.nextInt(16);
            this.quadSize = 0.045F + r.nextFloat() * 0.04F;
            this.spin = r.nextInt(4);
            setSize(0.06F, 0.06F);
            setSprite(sprites.get(this.spin, 3));
        }

        @Override
        public void tick() {
            // The base tick ages, moves and may remove the chip. The sprite changes only while the
            // chip is still alive and airborne, so a landed chip keeps its last frame.
            super.tick();
            if (!this.removed && !this.onGround) {
                // Example: spin 2 at age 5 gives (2 + 2) % 4 = 0.
                setSprite(sprites.get((this.spin + this.age / 2) % 4, 3));
            }
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    public record BoneChipProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x,
                                                 double y, double z, double xd, double yd, double zd,
                                                 RandomSource random) {
            return new BoneChip(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }

    // ---------------- hiccup bubble ----------------

    public static final class HiccupBubble extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * A random offset for the sideways wobble.
         */
        private final float phase;

        /**
         * Takes no velocity. The bubble rises from yd 0.035 with no gravity and no collision.
         */
        HiccupBubble(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            this.lifetime = 22;
            this.quadSize = 0.12F;
            this.gravity = 0.0F;
            this.hasPhysics = false;
            this.yd = 0.035;
            this.phase = r.nextFloat() * Mth.TWO_PI;
            setSprite(sprites.get(0, 4));
        }

        @Override
        public void tick() {
            // Replaces the base tick. Position is changed by setting x and y directly rather than
            // through move, so nothing blocks the bubble.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            // inflate quickly, hold, thin to a ring before it lets go
            int frame;
            // After the increment, age runs 1..22. Ages 1–3 show frame 0 and ages 4–17 alternate
            // frames 2 and 1 every 3 ticks. Ages 18–19 show frame 3 and ages 20–22 show frame 4.
            if (this.age < 4) {
                frame = 0;
            } else if (this.age < this.lifetime - 4) {
                frame = 1 + (this.age / 3) % 2;
            } else if (this.age < this.lifetime - 2) {
                frame = 3;
            } else {
                frame = 4;
            }
            setSprite(sprites.get(frame, 4));
            // Only the inflating and holding frames move the bubble; during the ring frames it
            // stays still.
            if (frame < 3) {
                this.x += Mth.sin((this.age * 0.6F) + this.phase) * 0.01;
                this.y += this.yd;
                // The rise slows by 4% per tick, from 0.035 to about 0.023 after ten ticks.
                this.yd *= 0.96;
            }
        }

        @Override
        protected Layer getLayer() {
            // The only kind here drawn in the translucent layer; the other four use the opaque
            // layer.
            return Layer.TRANSLUCENT;
        }
    }

    public record HiccupBubbleProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x,
                                                 double y, double z, double xd, double yd, double zd,
                                                 RandomSource random) {
            // Ignores the spawn velocity, because the bubble sets its own rise.
            return new HiccupBubble(level, x, y, z, this.sprites, random);
        }
    }

    // ---------------- husk flake ----------------

    public static final class HuskFlake extends SingleQuadParticle {
        private final SpriteSet sprites;
        private final float phase;
        /**
         * Advanced by 0.3 per tick, and its floor mod 4 picks one of four sprites, so each frame
         * lasts 3 or 4 ticks.
         */
        private float flip;

        HuskFlake(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                  SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // Spreads the spawn velocity by up to ±0.025 sideways and adds up to 0.04 upward.
            this.xd = xd + (r.nextDouble() - 0.5) * 0.05;
            this.yd = yd + r.nextDouble() * 0.04;
            this.zd = zd + (r.nextDouble() - 0.5) * 0.05;
            this.lifetime = 45 + r.nextInt(30);
            this.quadSize = 0.06F + r.nextFloat() * 0.05F;
            this.phase = r.nextFloat() * Mth.TWO_PI;
            this.flip = r.nextFloat() * 4.0F;
            this.roll = r.nextFloat() * Mth.TWO_PI;
            this.oRoll = this.roll;
            setSize(0.05F, 0.05F);
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Previous position and roll are kept for interpolation, as in the confetti tick.
            this.oRoll = this.roll;
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            // Example: with a lifetime of 60, landing at age 20 moves age to 48, so removal comes
            // 12 ticks later. A landed flake neither moves nor changes frame.
            if (this.onGround) {
                // once landed, live at most 12 more ticks
                if (this.lifetime - this.age > 12) {
                    this.age = this.lifetime - 12;
                }
                return;
            }
            this.yd -= 0.004; // falls far slower than confetti
            // The fall speed is hard-capped at -0.045, which is reached about 11 ticks after
            // starting from rest.
            if (this.yd < -0.045) {
                this.yd = -0.045;
            }
            // Horizontal speed keeps 92% each tick and gains a push of at most 0.006, so drift
            // stays below 0.006 / 0.08 = 0.075.
            this.xd = (this.xd * 0.92) + Mth.sin((this.age * 0.18F) + this.phase) * 0.006;
            this.zd = (this.zd * 0.92) + Mth.cos((this.age * 0.15F) + this.phase) * 0.006;
            this.move(this.xd, this.yd, this.zd);
            this.flip += 0.3F;
            // The roll rocks back and forth with the same sine as the x drift instead of spinning
            // one way.
            this.roll += Mth.sin((this.age * 0.18F) + this.phase) * 0.08F;
            setSprite(sprites.get(Mth.floor(this.flip) % 4, 3));
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    public record HuskFlakeProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x,
                                                 double y, double z, double xd, double yd, double zd,
                                                 RandomSource random) {
            return new HuskFlake(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }

    // ---------------- tar drip ----------------

    public static final class TarDrip extends SingleQuadParticle {
        private final SpriteSet sprites;
        /**
         * Holds -1 until the first grounded tick, then the age at which the drip landed.
         */
        private int landed = -1;

        TarDrip(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                SpriteSet sprites, RandomSource r) {
            super(level, x, y, z, sprites.first());
            this.sprites = sprites;
            // damp the sideways speed and never start moving upward
            this.xd = xd * 0.3;
            this.yd = Math.min(0.0, yd);
            this.zd = zd * 0.3;
            // Used by the base tick's gravity.
            this.gravity = 0.9F;
            this.lifetime = 60;
            this.quadSize = 0.06F + r.nextFloat() * 0.03F;
            setSize(0.02F, 0.02F);
            setSprite(sprites.get(0, 3));
        }

        @Override
        public void tick() {
            // The base tick moves the drip and removes it once its 60 ticks are up, hence the
            // removed check.
            super.tick();
            if (this.removed) return;
            if (this.onGround) {
                if (this.landed < 0) {
                    this.landed = this.age; // the puddle starts now
                }
                // splat frame for the first ticks, then the settled frame
                setSprite(sprites.get(this.age - this.landed < 2 ? 2 : 3, 3));
                // Example: landing at age 30 shows frame 2 at ages 30 and 31 and frame 3 after
                // that. The drip is removed at age 45.
                if (this.age - this.landed > 14) {
                    this.remove();
                }
            } else {
                // While airborne, the drip shows frame 0 before age 4 and frame 1 after.
                setSprite(sprites.get(this.age < 4 ? 0 : 1, 3));
            }
        }

        @Override
        protected Layer getLayer() {
            return Layer.OPAQUE;
        }
    }

    public record TarDripProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public @Nullable Particle createParticle(SimpleParticleType options, ClientLevel level, double x,
                                                 double y, double z, double xd, double yd, double zd,
                                                 RandomSource random) {
            // Passes the spawn velocity on; the constructor damps it and drops any upward part.
            return new TarDrip(level, x, y, z, xd, yd, zd, this.sprites, random);
        }
    }
}
