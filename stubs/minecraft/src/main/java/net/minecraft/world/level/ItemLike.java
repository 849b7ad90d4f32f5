// Stand-in for Minecraft's ItemLike: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item: an item, or a block with one. */
public interface ItemLike {
    Item asItem();
}
