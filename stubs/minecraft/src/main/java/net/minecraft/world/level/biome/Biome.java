// Stand-in for Minecraft's Biome: only what this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributeMap;

/** A biome's climate and the environment attributes it sets. */
public class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;
    private final EnvironmentAttributeMap attributes;
    private final int waterColor;

    public Biome(boolean hasPrecipitation, float temperature, int waterColor, EnvironmentAttributeMap attributes) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.waterColor = waterColor;
        this.attributes = attributes;
    }

    public int getWaterColor() {
        return waterColor;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public EnvironmentAttributeMap getAttributes() {
        return attributes;
    }

    /** The temperature at a height: it falls by 0.00125 per block above 80 blocks over sea level. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        int above = pos.getY() - (seaLevel + 17);
        return above > 0 ? temperature - above * 0.00125F : temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) < 0.15F;
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation) {
            return Precipitation.NONE;
        }
        return coldEnoughToSnow(pos, seaLevel) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
