// Stand-in for Minecraft's ItemParticleOption: only what this mod calls.
package net.minecraft.core.particles;

public class ItemParticleOption {
}
