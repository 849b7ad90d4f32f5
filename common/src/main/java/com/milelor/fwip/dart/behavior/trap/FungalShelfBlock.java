/*
 * Defines the block that FungalBridgeDart grows, whose slab type picks its shape: TOP and BOTTOM
 * are thin layers for wall shelves and DOUBLE is a full cube for floor pads. growCell schedules a
 * tick on each cell it places, timed to that cell's staggered crumble. That tick calls crumble,
 * which bursts spores, plays a sound and hands the cell back to WorldChangeLedger when the dart
 * owns the entry. Explosions reuse crumble without sound, and a player breaking a recorded cell
 * shortens its ledger expiry.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One <i>fungal shelf</i> cell: a horizontal bracket-fungus slab (top or
 * bottom half) with a full-cube double variant used for pads. Ledger-managed:
 * grows under {@link WorldChangeLedger} ownership and crumbles on a tick the
 * {@link FungalBridgeDart} schedules.
 */
public final class FungalShelfBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;

    private static final VoxelShape BOTTOM = Block.column(16, 2, 8);
    private static final VoxelShape TOP = Block.column(16, 10, 16);

    public FungalShelfBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // BOTTOM is only a fallback, because shelfRows and padRows always set TYPE on the state
        // they place.
        registerDefaultState(stateDefinition.any().setValue(TYPE, SlabType.BOTTOM));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TYPE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        // The switch covers every SlabType, so it needs no default branch.
        return switch (state.getValue(TYPE)) {
            case BOTTOM -> BOTTOM;
            case TOP -> TOP;
            case DOUBLE -> Shapes.block();
        };
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        // Half slabs occlude light by their partial shape, while the full-cube pad variant does
        // not use its shape for this.
        return state.getValue(TYPE) != SlabType.DOUBLE;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The tick runs when the delay from growCell ends, at grown + lifetime + crumbleOrder ×
        // crumbleInterval. With the defaults, a 5-long shelf's outermost cell (order 0) crumbles
        // at grown + 1200, and the wall-side cell (order 4) crumbles 16 ticks later.
        crumble(level, pos, state, true);
    }

    /** The crumble: spore burst, then the ledger restores the previous block
     *  (or the cell is removed). Shared by the scheduled tick and explosions. */
    static void crumble(ServerLevel level, BlockPos pos, BlockState state, boolean sound) {
        FungalBridgeDart.sporeBurst(level, pos, state, 10);
        if (sound) {
            level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    FwipSounds.FUNGAL_CRUMBLE.get(), SoundSource.BLOCKS, 0.6f,
                    0.85f + level.getRandom().nextFloat() * 0.3f);
        }
        // The recorded block is restored only when this dart owns the ledger entry; a cell with no
        // entry, or one owned by someone else, is simply removed.
        WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, pos);
        if (e != null && FungalBridgeDart.OWNER.equals(e.owner())) {
            WorldChangeLedger.restore(level, pos);
        } else {
            level.removeBlock(pos, false);
        }
    }

    /** Breaking a ledger-recorded cell sets its ledger expiry to one tick. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel sl && WorldChangeLedger.isRecorded(sl, pos)) {
            WorldChangeLedger.setExpiry(sl, pos, 1);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Explosions crumble the shelf silently. */
    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos,
            Explosion explosion, BiConsumer<ItemStack, BlockPos> onHit) {
        // TRIGGER_BLOCK interactions fall through to the default handling; any other blast
        // crumbles the cell and returns early, skipping the default handling.
        if (!state.isAir() && explosion.getBlockInteraction() != Explosion.BlockInteraction.TRIGGER_BLOCK) {
            crumble(level, pos, state, false);
            return;
        }
        super.onExplosionHit(state, level, pos, explosion, onHit);
    }
}
