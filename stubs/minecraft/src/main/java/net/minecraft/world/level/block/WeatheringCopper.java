// Stand-in for Minecraft's WeatheringCopper: only what this mod calls.
package net.minecraft.world.level.block;

public class WeatheringCopper {
    public static class WeatherState {
    }
}
