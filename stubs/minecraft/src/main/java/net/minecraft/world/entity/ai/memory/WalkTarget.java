// Stand-in for Minecraft's WalkTarget: only what this mod calls.
package net.minecraft.world.entity.ai.memory;

public class WalkTarget {
}
