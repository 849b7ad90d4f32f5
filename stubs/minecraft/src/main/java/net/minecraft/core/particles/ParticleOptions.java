// Stand-in for Minecraft's ParticleOptions: only what this mod calls.
package net.minecraft.core.particles;

/** One particle to spawn: its type and that type's settings. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
