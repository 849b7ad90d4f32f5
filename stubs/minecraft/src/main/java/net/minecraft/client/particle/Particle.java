// Stand-in for Minecraft's Particle: only what this mod calls.
package net.minecraft.client.particle;

public class Particle {
}
