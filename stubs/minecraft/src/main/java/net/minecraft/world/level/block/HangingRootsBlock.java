// Stand-in for Minecraft's HangingRootsBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class HangingRootsBlock extends Block {
    public HangingRootsBlock(Properties properties) {
        super(properties);
    }
}
