// Stand-in for Minecraft's CuboidFace: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

public class CuboidFace {
    public static class UVs {
    }
}
