// Stand-in for Minecraft's Zoglin: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Zoglin {
}
