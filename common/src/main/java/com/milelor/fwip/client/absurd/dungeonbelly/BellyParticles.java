package com.milelor.fwip.client.absurd.dungeonbelly;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Particle providers for the dungeon belly. Each particle is a translucent quad that drifts
 * with drag and lift, spins slowly, and steps through four sprite frames over its life.
 */
final class BellyParticles {
	private BellyParticles() {
	}

	static final class Frames extends SingleQuadParticle {
		private final SpriteSet sprites;

		private final double drag;

		private final double lift;

		private final boolean bright;

		private final float spin;

		Frames(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, int life, float size, double drag, double lift, boolean bright) {
			super(level, x, y, z, sprites.first());
			this.sprites = sprites;
			this.xd = xd;
			this.yd = yd;
			this.zd = zd;
			this.lifetime = life;
			this.quadSize = size;
			this.drag = drag;
			this.lift = lift;
			this.bright = bright;
			// Movement does not collide with blocks.
			this.hasPhysics = false;
			// Spin is a random roll in [-0.05, 0.05) radians per tick.
			this.spin = (level.getRandom().nextFloat() - 0.5F) * 0.1F;
			this.roll = level.getRandom().nextFloat() * (float) (Math.PI * 2);
			// Matching oRoll keeps the first frame from interpolating across a jump.
			this.oRoll = this.roll;
			this.setSprite(sprites.get(0, 3)); // start on the first frame
		}

		@Override
		public void tick() {
			// Previous values let rendering interpolate between ticks.
			this.xo = this.x;
			this.yo = this.y;
			this.zo = this.z;
			this.oRoll = this.roll;
			// The post-increment means a lifetime of 10 gives ten moving ticks; removal comes on
			// the eleventh.
			if (this.age++ >= this.lifetime) {
				this.remove();
				return;
			}
			this.xd *= this.drag; // plain drag plus a constant vertical lift
			// Vertical speed settles where yd = lift / (1 - drag). For sparks that is -0.004 /
			// 0.08 = -0.05 per tick; for breath it is 0.0015 / 0.1 = 0.015.
			this.yd = this.yd * this.drag + this.lift;
			this.zd *= this.drag;
			this.move(this.xd, this.yd, this.zd);
			this.roll += this.spin;
			// The frame is age * 4 / lifetime, capped at 3. With lifetime 10, age 3 shows frame 1
			// and age 8 shows frame 3. max(1) guards a zero lifetime.
			this.setSprite(this.sprites.get(Math.min(3, this.age * 4 / Math.max(1, this.lifetime)), 3)); // advance through the frames
		}

		/** Bright particles render at full light instead of sampling the world. */
		@Override
		protected int getLightCoords(float partialTicks) {
			// Packed light with block and sky both at 15.
			return this.bright ? 0x00F000F0 : super.getLightCoords(partialTicks);
		}

		@Override
		protected Layer getLayer() {
			return Layer.TRANSLUCENT;
		}
	}

	/** Sparks: small, scattered, full-bright, sinking slowly. */
	static ParticleProvider<SimpleParticleType> spark(SpriteSet sprites) {
		return (type, level, x, y, z, xd, yd, zd, random) -> new Frames(level, x, y, z,
				xd + (random.nextDouble() - 0.5) * 0.08, yd + random.nextDouble() * 0.06, zd + (random.nextDouble() - 0.5) * 0.08,
				sprites, 10 + random.nextInt(6), 0.08F + random.nextFloat() * 0.05F, 0.92D, -0.004D, true);
	}

	/** Breath: larger, longer-lived wisps that drift upward. */
	static ParticleProvider<SimpleParticleType> breath(SpriteSet sprites) {
		return (type, level, x, y, z, xd, yd, zd, random) -> new Frames(level, x, y, z,
				xd, yd + 0.01D, zd, sprites, 20 + random.nextInt(10), 0.18F + random.nextFloat() * 0.1F, 0.9D, 0.0015D, false);
	}

	/** Bubbles: rise straight up, ignoring horizontal velocity, at least slightly. */
	static ParticleProvider<SimpleParticleType> bubble(SpriteSet sprites) {
		return (type, level, x, y, z, xd, yd, zd, random) -> new Frames(level, x, y, z,
				0.0D, Math.max(0.01D, yd), 0.0D, sprites, 14 + random.nextInt(8), 0.07F + random.nextFloat() * 0.05F, 0.96D, 0.0005D, false);
	}

	/** Puffs: short bursts that slow down quickly. */
	static ParticleProvider<SimpleParticleType> puff(SpriteSet sprites) {
		return (type, level, x, y, z, xd, yd, zd, random) -> new Frames(level, x, y, z,
				xd + (random.nextDouble() - 0.5) * 0.05, yd + 0.02D, zd + (random.nextDouble() - 0.5) * 0.05,
				sprites, 10 + random.nextInt(5), 0.12F + random.nextFloat() * 0.06F, 0.86D, -0.001D, false);
	}
}
