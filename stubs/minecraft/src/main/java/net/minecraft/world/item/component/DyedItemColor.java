// Stand-in for Minecraft's DyedItemColor: only what this mod calls.
package net.minecraft.world.item.component;

/** The colour an item (leather armour) was dyed. */
public record DyedItemColor(int rgb) {
}
