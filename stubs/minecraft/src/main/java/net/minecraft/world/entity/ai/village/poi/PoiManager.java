// Stand-in for Minecraft's PoiManager: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
    public static class Occupancy {
    }
}
