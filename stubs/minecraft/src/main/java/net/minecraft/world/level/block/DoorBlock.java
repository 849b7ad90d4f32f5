// Stand-in for Minecraft's DoorBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * In this stub the door has no HINGE property, though Minecraft's door carries one beside FACING,
 * OPEN, HALF and POWERED.
 */
public class DoorBlock extends Block {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;


    private final BlockSetType type;

    public DoorBlock(BlockSetType type, Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false).setValue(HALF, DoubleBlockHalf.LOWER).setValue(POWERED, false));
        this.type = type;
    }

    public BlockSetType type() {
        return type;
    }

    /** A click swings a door a hand opens (both halves). */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (!type.canOpenByHand()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        // This stub sets both halves directly and emits no game event. Minecraft sets only the
        // clicked half, lets the other half follow by shape update, and emits an open or close
        // game event.
        setOpen(level, state, pos, !state.getValue(OPEN));
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A blast that triggers blocks (a wind charge's) swings it too, once, by its lower half, unless it is powered. */
    @Override
    protected void onExplosionHit(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.Explosion explosion,
            java.util.function.BiConsumer<net.minecraft.world.item.ItemStack, net.minecraft.core.BlockPos> dropConsumer) {
        if (explosion.getBlockInteraction() == net.minecraft.world.level.Explosion.BlockInteraction.TRIGGER_BLOCK) {
            // This stub checks canOpenByHand for the blast, while Minecraft checks the set type's
            // canOpenByWindCharge.
            if (type.canOpenByHand() && state.getValue(HALF) == DoubleBlockHalf.LOWER && !state.getValue(POWERED)) {
                setOpen(level, state, pos, !state.getValue(OPEN));
            }
            return;
        }
        super.onExplosionHit(state, level, pos, explosion, dropConsumer);
    }

    private void setOpen(net.minecraft.world.level.Level level, BlockState state, net.minecraft.core.BlockPos pos, boolean open) {
        level.setBlock(pos, state.setValue(OPEN, open), UPDATE_CLIENTS | UPDATE_IMMEDIATE);
        net.minecraft.core.BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState half = level.getBlockState(other);
        if (half.is(this) && half.getValue(HALF) != state.getValue(HALF)) {
            level.setBlock(other, half.setValue(OPEN, open), UPDATE_CLIENTS | UPDATE_IMMEDIATE);
        }
        level.playSound(null, pos, open ? type.doorOpen() : type.doorClose(), net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, HALF, POWERED);
    }
}
