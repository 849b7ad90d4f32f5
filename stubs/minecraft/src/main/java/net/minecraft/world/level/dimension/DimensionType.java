// Stand-in for Minecraft's DimensionType: only what this mod calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
    public static class Skybox {
    }
}
