// Stand-in for Minecraft's EnderChestBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This stub's ender chest has no facing or waterlogged property, unlike Minecraft's, whose states
 * carry both.
 */
public class EnderChestBlock extends Block implements EntityBlock {
    public EnderChestBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnderChestBlockEntity(pos, state);
    }
}
