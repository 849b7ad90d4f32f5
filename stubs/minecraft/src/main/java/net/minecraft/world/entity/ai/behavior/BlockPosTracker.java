// Stand-in for Minecraft's BlockPosTracker: only what this mod calls.
package net.minecraft.world.entity.ai.behavior;

public class BlockPosTracker {
}
