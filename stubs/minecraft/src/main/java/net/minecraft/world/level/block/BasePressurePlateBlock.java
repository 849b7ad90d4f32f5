// Stand-in for Minecraft's BasePressurePlateBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BasePressurePlateBlock extends Block {
    public BasePressurePlateBlock(Properties properties) {
        super(properties);
    }
}
