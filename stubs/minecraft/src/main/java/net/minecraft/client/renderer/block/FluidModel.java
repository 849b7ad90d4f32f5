// Stand-in for Minecraft's FluidModel: only what this mod calls.
package net.minecraft.client.renderer.block;

public class FluidModel {
}
