// Stand-in for Minecraft's BakedQuad: only what this mod calls.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
    public static class MaterialInfo {
    }
}
