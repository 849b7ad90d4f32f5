// Stand-in for Minecraft's ShulkerBoxBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) {
        super(properties);
    }
}
