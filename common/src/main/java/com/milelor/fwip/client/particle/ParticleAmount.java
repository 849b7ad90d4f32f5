package com.milelor.fwip.client.particle;

import com.milelor.fwip.config.ClientPrefs;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

/**
 * Scales how many particles actually spawn, by a {@code 0..1} fraction taken from the particle-density
 * option. A fraction of the spawn requests is dropped client-side.
 *
 * <p>Dropping is per-spawn, so it dials the emission <em>rate</em> for continuous effects and a
 * cluster's <em>size</em> for bursts.
 */
public final class ParticleAmount {

	private ParticleAmount() {
	}

	/**
	 * Wraps a {@link ParticleProvider}: at density {@code d}, each spawn survives with probability
	 * {@code d} (0 → none, 1 or more → all). Dropped spawns never reach the wrapped provider.
	 *
	 * @param wrap the provider to dial density on
	 * @return a provider that thins spawns of {@code wrap}
	 */
	public static <T extends ParticleOptions> ParticleProvider<T> wrap(final ParticleProvider<T> wrap) {
		return (type, level, x, y, z, xd, yd, zd, random) -> {
			// The density is read on every spawn, so a change to the option takes effect without
			// re-registering.
			final double d = ClientPrefs.Look.PARTICLES.d();
			if (d <= 0.0)
				return null;
			// At d >= 1 no random number is drawn. At d = 0.25, nextDouble() in [0,1) is at least
			// 0.25 about 75% of the time, so roughly three spawns in four are dropped.
			if (d < 1.0 && random.nextDouble() >= d)
				return null;
			return wrap.createParticle(type, level, x, y, z, xd, yd, zd, random);
		};
	}
}
