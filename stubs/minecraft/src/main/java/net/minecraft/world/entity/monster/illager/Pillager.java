// Stand-in for Minecraft's Pillager: only what this mod calls.
package net.minecraft.world.entity.monster.illager;

public class Pillager {
}
