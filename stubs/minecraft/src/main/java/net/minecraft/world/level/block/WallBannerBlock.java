// Stand-in for Minecraft's WallBannerBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class WallBannerBlock extends Block {
    public WallBannerBlock(Properties properties) {
        super(properties);
    }
}
