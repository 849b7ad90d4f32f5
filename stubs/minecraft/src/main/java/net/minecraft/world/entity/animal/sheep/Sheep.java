// Stand-in for Minecraft's Sheep: only what this mod calls.
package net.minecraft.world.entity.animal.sheep;

public class Sheep {
}
