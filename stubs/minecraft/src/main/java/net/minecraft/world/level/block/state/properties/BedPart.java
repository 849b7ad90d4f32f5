// Stand-in for Minecraft's BedPart: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
