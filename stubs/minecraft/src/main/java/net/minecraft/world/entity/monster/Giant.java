// Stand-in for Minecraft's Giant: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Giant {
}
