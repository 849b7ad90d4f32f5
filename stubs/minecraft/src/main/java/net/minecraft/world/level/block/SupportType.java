// Stand-in for Minecraft's SupportType: only what this mod calls.
package net.minecraft.world.level.block;

public enum SupportType {
    FULL, CENTER, RIGID
}
