// Stand-in for Minecraft's Skeleton: only what this mod calls.
package net.minecraft.world.entity.monster.skeleton;

public class Skeleton {
}
