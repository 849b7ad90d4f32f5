// Stand-in for Minecraft's Allay: only what this mod calls.
package net.minecraft.world.entity.animal.allay;

public class Allay {
}
