// Stand-in for Minecraft's AbstractSkeleton: only what this mod calls.
package net.minecraft.world.entity.monster.skeleton;

public class AbstractSkeleton {
}
