// Stand-in for Minecraft's Bee: only what this mod calls.
package net.minecraft.world.entity.animal.bee;

public class Bee {
}
