// Stand-in for Minecraft's WaterFogEnvironment: only what this mod calls.
package net.minecraft.client.renderer.fog.environment;

public class WaterFogEnvironment {
}
