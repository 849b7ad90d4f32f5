// Stand-in for Minecraft's Ghast: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Ghast {
}
