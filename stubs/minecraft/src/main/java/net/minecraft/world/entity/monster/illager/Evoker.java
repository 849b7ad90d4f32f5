// Stand-in for Minecraft's Evoker: only what this mod calls.
package net.minecraft.world.entity.monster.illager;

public class Evoker {
}
