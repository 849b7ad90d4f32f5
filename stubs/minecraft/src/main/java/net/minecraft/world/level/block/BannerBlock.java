// Stand-in for Minecraft's BannerBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BannerBlock extends Block {
    public BannerBlock(Properties properties) {
        super(properties);
    }
}
