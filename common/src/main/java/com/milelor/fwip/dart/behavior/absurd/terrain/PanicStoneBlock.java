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
 * The flat stepping stone a panicking mob drops under its feet: three pixels high, so its top is the
 * {@code 0.1875} the Ground Is Lava dart lifts mobs to. Its scheduled tick crumbles it and lets the
 * ledger put back what was there (both halves of a two-block plant).
 */
public class PanicStoneBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 3, 16);

    public PanicStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** The stone's life is over: a puff of steam, then the ledger restores the cell. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.sendParticles(AbsurdTerrain.PANIC_STEAM.get(), pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5,
                2, 0.25, 0.02, 0.25, 0.01);
        WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, pos);
        if (e != null && GroundIsLavaDart.OWNER.equals(e.owner())) {
            WorldChangeLedger.restore(level, pos);
            // The other half of a two-block plant the stone took comes back with it.
            BlockPos other = TerrainUtil.otherHalf(e.original(), pos);
            if (other != null) WorldChangeLedger.restore(level, other);
        } else {
            level.removeBlock(pos, false);
        }
    }
}
