package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.world.WorldChangeLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One glowing pad of the lily constellation's path: a thin walkable pad, laid through the ledger,
 * which takes it back at dawn. Its scheduled tick twinkles and checks again later; a pad the ledger
 * no longer holds fades out.
 */
public class StarLilyBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 1.5, 15);
    /** Ticks between twinkles. */
    private static final int TWINKLE_EVERY = 100;

    public StarLilyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, pos);
        if (e == null || !ConstellationDart.LILY_OWNER.equals(e.owner())) {
            level.removeBlock(pos, false);
            return;
        }
        level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), pos.getX() + 0.5, pos.getY() + 0.2,
                pos.getZ() + 0.5, 1, 0.2, 0.05, 0.2, 0.0);
        level.scheduleTick(pos, this, TWINKLE_EVERY);
    }
}
