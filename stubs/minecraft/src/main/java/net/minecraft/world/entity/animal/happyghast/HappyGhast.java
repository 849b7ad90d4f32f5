// Stand-in for Minecraft's HappyGhast: only what this mod calls.
package net.minecraft.world.entity.animal.happyghast;

public class HappyGhast {
}
