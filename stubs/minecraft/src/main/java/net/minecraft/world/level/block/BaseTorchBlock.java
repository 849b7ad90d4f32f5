// Stand-in for Minecraft's BaseTorchBlock: only what this mod calls.
package net.minecraft.world.level.block;


public class BaseTorchBlock extends Block {
    public BaseTorchBlock(Properties properties) {
        super(properties);
    }
}
