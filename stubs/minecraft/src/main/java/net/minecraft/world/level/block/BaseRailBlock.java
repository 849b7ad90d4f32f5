// Stand-in for Minecraft's BaseRailBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BaseRailBlock extends Block {
    public BaseRailBlock(Properties properties) {
        super(properties);
    }
}
