// Stand-in for Minecraft's Guardian: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Guardian {
}
