// Stand-in for Minecraft's MultifaceBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * This stub adds no face properties to its states, unlike Minecraft's multiface blocks.
 */
public class MultifaceBlock extends Block {
    public MultifaceBlock(Properties properties) {
        super(properties);
    }

    public static BooleanProperty getFaceProperty(Direction face) {
        return switch (face) {
            case UP -> BlockStateProperties.UP;
            case DOWN -> BlockStateProperties.DOWN;
            case NORTH -> BlockStateProperties.NORTH;
            case SOUTH -> BlockStateProperties.SOUTH;
            case EAST -> BlockStateProperties.EAST;
            case WEST -> BlockStateProperties.WEST;
        };
    }
}
