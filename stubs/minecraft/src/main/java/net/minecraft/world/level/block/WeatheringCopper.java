// Stand-in for Minecraft's WeatheringCopper: only what this mod calls.
package net.minecraft.world.level.block;

public interface WeatheringCopper {
    enum WeatherState {
        UNAFFECTED, EXPOSED, WEATHERED, OXIDIZED
    }
}
