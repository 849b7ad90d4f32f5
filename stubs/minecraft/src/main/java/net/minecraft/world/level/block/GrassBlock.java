// Stand-in for Minecraft's GrassBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A grass block: bone meal grows short grass and now and then a flower on the grass around it. */
public class GrassBlock extends Block implements BonemealableBlock {
    public GrassBlock(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return level.getBlockState(pos.above()).isAir();
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    /** Sixteen tries on the grass within two blocks: where air is above, short grass grows (a flower one time in eight). */
    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        for (int i = 0; i < 16; i++) {
            BlockPos ground = pos.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
            if (!level.getBlockState(ground).is(this) || !level.getBlockState(ground.above()).isAir()) {
                continue;
            }
            Block plant = random.nextInt(8) != 0 ? Blocks.SHORT_GRASS : random.nextBoolean() ? Blocks.DANDELION : Blocks.POPPY;
            level.setBlock(ground.above(), plant.defaultBlockState(), UPDATE_ALL);
        }
    }
}
