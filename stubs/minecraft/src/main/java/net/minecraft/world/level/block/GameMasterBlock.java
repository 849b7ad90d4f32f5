// Stand-in for Minecraft's GameMasterBlock: only what this mod calls.
package net.minecraft.world.level.block;

/** Marks blocks only a player allowed to use game-master blocks may touch. */
public interface GameMasterBlock {
}
