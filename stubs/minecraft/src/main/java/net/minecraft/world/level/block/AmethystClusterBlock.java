// Stand-in for Minecraft's AmethystClusterBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class AmethystClusterBlock extends Block {
    public AmethystClusterBlock(Properties properties) {
        super(properties);
    }
}
