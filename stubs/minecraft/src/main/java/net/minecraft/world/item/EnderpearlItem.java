// Stand-in for Minecraft's EnderpearlItem: only what this mod calls.
package net.minecraft.world.item;

public class EnderpearlItem {
}
