// Stand-in for Minecraft's DataFixTypes: only what this mod calls.
package net.minecraft.util.datafix;

/** Kinds of saved data that can be upgraded from older versions. */
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_MAP_DATA;
}
