// Stand-in for Minecraft's AirItem: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item of an empty stack. */
public class AirItem extends Item {
    public AirItem(Block block, Properties properties) {
        super(properties);
    }
}
