// Stand-in for Minecraft's Fireworks: only what this mod calls.
package net.minecraft.world.item.component;

public class Fireworks {
}
