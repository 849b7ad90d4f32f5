// Stand-in for Minecraft's TerrainParticle: only what this mod calls.
package net.minecraft.client.particle;

public class TerrainParticle {
}
