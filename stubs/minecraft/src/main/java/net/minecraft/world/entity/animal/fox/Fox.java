// Stand-in for Minecraft's Fox: only what this mod calls.
package net.minecraft.world.entity.animal.fox;

public class Fox {
}
