// Stand-in for Minecraft's QuadParticleGroup: only what this mod calls.
package net.minecraft.client.particle;

public class QuadParticleGroup {
}
