// Stand-in for Minecraft's ChatVisiblity: only what this mod calls.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL,
    SYSTEM,
    HIDDEN
}
