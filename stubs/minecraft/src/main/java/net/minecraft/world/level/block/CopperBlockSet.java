// Stand-in for Minecraft's copper block family (Blocks.COPPER_BLOCK): only what this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

/** The copper blocks of one shape, one per weathering stage, both unwaxed and waxed. */
public final class CopperBlockSet {
    private final Stages weathering;
    private final Stages waxed;

    CopperBlockSet(Map<WeatheringCopper.WeatherState, Block> weathering, Map<WeatheringCopper.WeatherState, Block> waxed) {
        this.weathering = new Stages(weathering);
        this.waxed = new Stages(waxed);
    }

    public Stages weathering() {
        return weathering;
    }

    public Stages waxed() {
        return waxed;
    }

    public static final class Stages {
        private final Map<WeatheringCopper.WeatherState, Block> blocks;

        Stages(Map<WeatheringCopper.WeatherState, Block> blocks) {
            this.blocks = new EnumMap<>(blocks);
        }

        public Block pick(WeatheringCopper.WeatherState state) {
            return blocks.get(state);
        }
    }
}
