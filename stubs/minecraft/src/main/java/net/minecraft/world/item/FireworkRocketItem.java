// Stand-in for Minecraft's FireworkRocketItem: only what this mod calls.
package net.minecraft.world.item;

public class FireworkRocketItem {
}
