package com.milelor.fwip.client.particle;

import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.registry.FwipParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Registers the client-side factories for the fwip particle types.
 */
public final class FwipParticleProviders {

	private FwipParticleProviders() {
	}

	public static void init() {
		FwipClientHooks.INSTANCE.registerParticleProvider(FwipParticles.PUFF, PuffProvider::new);
		FwipClientHooks.INSTANCE.registerParticleProvider(FwipParticles.SLEEPY_Z, SleepyZProvider::new);
		// Impact burst + effect-end puff each get a small tidy puff of their own.
		FwipClientHooks.INSTANCE.registerParticleProvider(FwipParticles.IMPACT, ImpactProvider::new);
		FwipClientHooks.INSTANCE.registerParticleProvider(FwipParticles.EFFECT_END, EffectEndProvider::new);
		// The custom colourable particles + the resource-pack colour palette that feeds them.
		ParticleColors.init();
	}

	/** Smooth 0->1 easings. */
	static final class Ease01 {
		/**
		 * Clamps t to 0..1, then 1 - (1 - t)^3: it rises fast and flattens at the end. For
		 * example, t = 0.5 gives 1 - 0.125 = 0.875.
		 */
		static float outCubic(float t) {
			t = Mth.clamp(t, 0f, 1f);
			float u = 1f - t;
			return 1f - u * u * u;
		}

		/**
		 * Clamps t to 0..1, then squares it: a slow start and a steep finish. For example, t = 0.5
		 * gives 0.25.
		 */
		static float inQuad(float t) {
			t = Mth.clamp(t, 0f, 1f);
			return t * t;
		}
	}

	/**
	 * Impact puff: rolls briefly in a flat diagonal, tilted slightly at random, and grows with an
	 * ease-out that overshoots a little before settling.
	 */
	static final class ImpactPuff extends SingleQuadParticle {
		private final SpriteSet sprites;
		private final float baseSize;

		ImpactPuff(ClientLevel level, double x, double y, double z, double xa, double ya, double za, SpriteSet sprites) {
			// Velocity is set explicitly below, so the super call gets zeros and only the scaled
			// xa/ya/za matter.
			super(level, x, y, z, 0.0, 0.0, 0.0, sprites.first());
			this.sprites = sprites;
			this.xd = xa * 0.020;        // a short roll in a flat diagonal, not a long push
			this.yd = 0.004 + ya * 0.02; // barely any hop
			this.zd = za * 0.020;
			this.friction = 0.70f;       // bleeds off quickly so the burst stays together
			this.gravity = 0f;
			this.hasPhysics = false;
			// nextInt(2) is 0 or 1, so the lifetime is 7 or 8 ticks.
			this.lifetime = 7 + random.nextInt(2); // ~0.35-0.4s: a quick sparkle, not a puff cloud
			// The base size is between 0.11 and 0.14.
			this.baseSize = 0.11f + random.nextFloat() * 0.03f;
			this.quadSize = baseSize;
			// The starting tilt lies within ±0.25 rad.
			this.oRoll = this.roll = (random.nextFloat() - 0.5f) * 0.5f;
			this.setSpriteFromAge(sprites);
		}

		@Override
		public void tick() {
			super.tick();
			// super.tick() can remove the particle once its age reaches its lifetime, so the
			// sprite is only advanced while it is still alive.
			if (!this.removed) {
				this.setSpriteFromAge(sprites);
			}
		}

		@Override
		public float getQuadSize(float partialTick) {
			// The clamp keeps t at 1 when partialTick pushes age past the lifetime. The lifetime
			// is at least 7 ticks here.
			float t = Mth.clamp((this.age + partialTick) / this.lifetime, 0f, 1f);
			// An ease-out with a gentle overshoot (the easeOutBack curve) going fractionally past full
			// before settling — so it doesn't flatten on arrival.
			final float c1 = 1.7f;
			float u = t - 1f;
			// With u = t - 1: t = 0 gives back = 1 - 2.7 + 1.7 = 0, so 0.60x. t = 1 gives back =
			// 1, so 1.15x. t = 0.8 gives back ≈ 1.046, so about 1.18x, which is the overshoot.
			float back = 1f + (c1 + 1f) * u * u * u + c1 * u * u;
			return baseSize * (0.60f + 0.55f * back); // 0.60x -> 1.15x, with the slight overshoot
		}

		@Override
		protected Layer getLayer() {
			return Layer.TRANSLUCENT;
		}
	}

	/** Spawns {@link ImpactPuff}s. */
	record ImpactProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xa, double ya, double za, RandomSource random) {
			return new ImpactPuff(level, x, y, z, xa, ya, za, sprites);
		}
	}

	/** Effect-end puff: floats gently upward and grows along an ease-out. */
	static final class EffectEndPuff extends SingleQuadParticle {
		private final SpriteSet sprites;
		private final float baseSize;

		EffectEndPuff(ClientLevel level, double x, double y, double z, double xa, double ya, double za,
				SpriteSet sprites) {
			super(level, x, y, z, 0.0, 0.0, 0.0, sprites.first());
			this.sprites = sprites;
			// Horizontal speed is 30% of the requested speed plus a jitter of up to ±0.005.
			this.xd = xa * 0.3 + (random.nextFloat() - 0.5f) * 0.01f;
			this.yd = 0.02f + random.nextFloat() * 0.01f;
			this.zd = za * 0.3 + (random.nextFloat() - 0.5f) * 0.01f;
			this.friction = 0.9f;
			// Negative gravity pulls the particle up instead of down.
			this.gravity = -0.002f;      // a faint upward float
			this.hasPhysics = false;
			// The lifetime is 14 to 17 ticks.
			this.lifetime = 14 + random.nextInt(4);
			this.baseSize = 0.12f + random.nextFloat() * 0.04f;
			this.quadSize = baseSize;
			this.setSpriteFromAge(sprites);
		}

		@Override
		public void tick() {
			super.tick();
			if (!this.removed) {
				this.setSpriteFromAge(sprites);
			}
		}

		@Override
		public float getQuadSize(float partialTick) {
			float t = Mth.clamp((this.age + partialTick) / this.lifetime, 0f, 1f);
			// The size goes from 0.8x to 1.3x of the base size. At t = 0.5 it is 0.8 + 0.5 * 0.875
			// ≈ 1.24x.
			return baseSize * (0.8f + 0.5f * Ease01.outCubic(t));
		}

		@Override
		protected Layer getLayer() {
			return Layer.TRANSLUCENT;
		}
	}

	/** Spawns {@link EffectEndPuff}s. */
	record EffectEndProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xa, double ya, double za, RandomSource random) {
			return new EffectEndPuff(level, x, y, z, xa, ya, za, sprites);
		}
	}

	/** A small upward puff that grows and thins out as it rises. */
	static final class Puff extends SingleQuadParticle {
		private final SpriteSet sprites;
		private final float baseSize;

		Puff(ClientLevel level, double x, double y, double z, double xa, double ya, double za, SpriteSet sprites) {
			// The velocity super sets here is overwritten just below. Only xa/ya/za plus the
			// jitter survive.
			super(level, x, y, z, xa, ya, za, sprites.first());
			this.sprites = sprites;
			// A little upward puff that drifts and eases off, with only a slight sideways jitter.
			this.xd = xa + (random.nextFloat() - 0.5f) * 0.02f;
			this.yd = ya + 0.01f + random.nextFloat() * 0.01f;
			this.zd = za + (random.nextFloat() - 0.5f) * 0.02f;
			this.friction = 0.82f;       // velocity eases out
			this.gravity = -0.005f;      // a faint upward float
			this.hasPhysics = false;
			// The lifetime is 8 to 11 ticks.
			this.lifetime = 8 + random.nextInt(4);
			this.baseSize = 0.06f + random.nextFloat() * 0.03f;
			this.quadSize = baseSize;
			// A random full-turn starting roll, so the puffs don't all face the same way.
			this.oRoll = this.roll = random.nextFloat() * Mth.TWO_PI;
			this.setSpriteFromAge(sprites);
		}

		@Override
		public void tick() {
			super.tick();
			if (!this.removed) {
				this.setSpriteFromAge(sprites);
			}
			// Fade from full alpha down to 30% along an ease-in, so it thins evenly.
			float t = (float) this.age / (float) this.lifetime;
			// Alpha runs from 1 down to 0.3. At t = 0.5 it is 1 - 0.25 * 0.7 = 0.825. inQuad
			// clamps t, so alpha never falls below 0.3 even if age passes the lifetime.
			this.alpha = 1f - Ease01.inQuad(t) * 0.70f;
		}

		@Override
		public float getQuadSize(float partialTick) {
			// Eases out — ~1.9x over the life, 1 + 0.9*(1-(1-t)^3).
			float t = Mth.clamp((this.age + partialTick) / this.lifetime, 0f, 1f);
			return baseSize * (1f + 0.9f * Ease01.outCubic(t));
		}

		@Override
		protected Layer getLayer() {
			return Layer.TRANSLUCENT;
		}
	}

	/** Drifting "Z" for sleeping mobs: floats up a little, wobbles gently, fades out as it lifts off. */
	static final class SleepyZ extends SingleQuadParticle {
		private final SpriteSet sprites;
		private final float phase;

		SleepyZ(ClientLevel level, double x, double y, double z, double xa, double ya, double za, SpriteSet sprites) {
			super(level, x, y, z, 0.0, 0.0, 0.0, sprites.first());
			this.sprites = sprites;
			this.xd = xa * 0.2 + (random.nextFloat() - 0.5f) * 0.004f;
			this.yd = 0.018f + random.nextFloat() * 0.006f; // a steady little float upward
			this.zd = za * 0.2 + (random.nextFloat() - 0.5f) * 0.004f;
			// With friction at 1, the wobble added in tick() accumulates instead of decaying.
			this.friction = 1.0f;      // no drag and no gravity; velocity holds
			this.gravity = 0f;
			this.hasPhysics = false;
			// The lifetime is 40 to 51 ticks.
			this.lifetime = 40 + random.nextInt(12);
			this.quadSize = 0.09f + random.nextFloat() * 0.03f;
			// A random phase keeps nearby Zs from wobbling in step.
			this.phase = random.nextFloat() * Mth.TWO_PI;
			this.setSpriteFromAge(sprites);
		}

		@Override
		public void tick() {
			super.tick();
			// Nothing is updated once the particle has been removed.
			if (this.removed) {
				return;
			}
			this.setSpriteFromAge(sprites);
			// Gentle horizontal sine wobble — the "floating" cue.
			this.xd += Mth.sin(this.age * 0.15f + phase) * 0.0009f;
			this.zd += Mth.cos(this.age * 0.13f + phase) * 0.0009f;
			// The previous roll must be saved before the new roll is set, so rendering can
			// interpolate between ticks.
			this.oRoll = this.roll;
			this.roll = Mth.sin(this.age * 0.1f + phase) * 0.25f;
			// Fade in over the first 15%, then ease out over the remainder.
			float t = (float) this.age / (float) this.lifetime;
			// Alpha is 0.5 at t = 0.075 and 1 at t = 0.15, where both branches meet, then falls to
			// 0 at t = 1.
			this.alpha = t < 0.15f ? (t / 0.15f) : (1f - Ease01.inQuad((t - 0.15f) / 0.85f));
		}

		@Override
		protected Layer getLayer() {
			return Layer.TRANSLUCENT;
		}
	}

	/** Spawns {@link Puff}s. */
	record PuffProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xa, double ya, double za, RandomSource random) {
			return new Puff(level, x, y, z, xa, ya, za, sprites);
		}
	}

	/** Spawns {@link SleepyZ}. */
	record SleepyZProvider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double xa, double ya, double za, RandomSource random) {
			return new SleepyZ(level, x, y, z, xa, ya, za, sprites);
		}
	}
}
