// Stand-in for Minecraft's PlayerItemInHandLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class PlayerItemInHandLayer {
}
