// Stand-in for Minecraft's AbstractCubeMob: only what this mod calls.
package net.minecraft.world.entity.monster.cubemob;

public class AbstractCubeMob {
}
