// Stand-in for Minecraft's LevelTargetBundle: only what this mod calls.
package net.minecraft.client.renderer;

public class LevelTargetBundle {
}
