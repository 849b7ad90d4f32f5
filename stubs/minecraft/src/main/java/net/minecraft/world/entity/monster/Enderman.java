// Stand-in for Minecraft's Enderman: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Enderman {
}
