// Stand-in for Minecraft's BaseCoralWallFanBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BaseCoralWallFanBlock extends Block {
    public BaseCoralWallFanBlock(Properties properties) {
        super(properties);
    }
}
