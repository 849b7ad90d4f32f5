// Stand-in for Minecraft's BonemealSource: only what this mod calls.
package net.minecraft.world.level.block;

public enum BonemealSource {
    INTERACTION, DISPENSER
}
