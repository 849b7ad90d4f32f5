// Stand-in for Minecraft's PlayerModelType: only what this mod calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM,
    WIDE
}
