// Stand-in for Minecraft's Husk: only what this mod calls.
package net.minecraft.world.entity.monster.zombie;

public class Husk {
}
