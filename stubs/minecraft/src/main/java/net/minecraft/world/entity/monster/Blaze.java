// Stand-in for Minecraft's Blaze: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Blaze {
}
