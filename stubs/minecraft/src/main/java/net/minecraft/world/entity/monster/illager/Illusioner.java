// Stand-in for Minecraft's Illusioner: only what this mod calls.
package net.minecraft.world.entity.monster.illager;

public class Illusioner {
}
