// Stand-in for Minecraft's SporeBlossomBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SporeBlossomBlock extends Block {
    public SporeBlossomBlock(Properties properties) {
        super(properties);
    }
}
