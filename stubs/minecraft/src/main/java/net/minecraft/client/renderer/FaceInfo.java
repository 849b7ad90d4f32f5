// Stand-in for Minecraft's FaceInfo: only what this mod calls.
package net.minecraft.client.renderer;

public class FaceInfo {
}
