// Stand-in for Minecraft's WallHangingSignBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class WallHangingSignBlock extends Block {
    public WallHangingSignBlock(Properties properties) {
        super(properties);
    }
}
