// Stand-in for Minecraft's CrossbowItem: only what this mod calls.
package net.minecraft.world.item;

public class CrossbowItem {
}
