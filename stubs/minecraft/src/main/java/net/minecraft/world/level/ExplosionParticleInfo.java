// Stand-in for Minecraft's ExplosionParticleInfo: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.particles.ParticleOptions;

/** A particle an explosion shows at broken blocks, with its size and speed. */
public record ExplosionParticleInfo(ParticleOptions particle, float scaling, float speed) {
}
