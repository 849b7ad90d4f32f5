// Stand-in for Minecraft's MoonPhase: only what this mod calls.
package net.minecraft.world.level;

/** The moon's eight phases, from full around to full again. */
public enum MoonPhase {
    FULL_MOON, WANING_GIBBOUS, THIRD_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS
}
