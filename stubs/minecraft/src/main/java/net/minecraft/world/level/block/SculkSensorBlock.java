// Stand-in for Minecraft's SculkSensorBlock: only what this mod calls.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

/**
 * Hears the game events within 8 blocks while inactive: it turns active (its power falling with the distance) for
 * 30 ticks, then cools down for 10.
 */
public class SculkSensorBlock extends Block {
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.SculkSensorPhase> PHASE = BlockStateProperties.SCULK_SENSOR_PHASE;
    /**
     * This stub has no signal override, so POWER gives no redstone signal here. Minecraft's sensor
     * is a signal source that outputs its POWER.
     */
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final int LISTENER_RADIUS = 8;
    private static final int ACTIVE_TICKS = 30;
    private static final int COOLDOWN_TICKS = 10;

    public SculkSensorBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PHASE, SculkSensorPhase.INACTIVE).setValue(POWER, 0).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PHASE, POWER, WATERLOGGED);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level instanceof ServerLevel server) {
            server.gameEventListeners().add(new Listener(pos.immutable()));
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        level.gameEventListeners().removeIf(l -> l instanceof Listener s && s.pos.equals(pos));
    }

    /** The end of the active phase, then of the cooldown. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(PHASE) == SculkSensorPhase.ACTIVE) {
            level.setBlock(pos, state.setValue(PHASE, SculkSensorPhase.COOLDOWN).setValue(POWER, 0), UPDATE_ALL);
            level.scheduleTick(pos, this, COOLDOWN_TICKS);
        } else if (state.getValue(PHASE) == SculkSensorPhase.COOLDOWN) {
            level.setBlock(pos, state.setValue(PHASE, SculkSensorPhase.INACTIVE), UPDATE_ALL);
        }
    }

    /** The sensor's ear, in the level's listeners while the block stands. */
    private record Listener(BlockPos pos) implements GameEventListener {
        @Override
        public PositionSource getListenerSource() {
            return level -> Optional.of(Vec3.atCenterOf(pos));
        }

        @Override
        public int getListenerRadius() {
            return LISTENER_RADIUS;
        }

        @Override
        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 at) {
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof SculkSensorBlock sensor) || state.getValue(PHASE) != SculkSensorPhase.INACTIVE) {
                return false;
            }
            // In this stub, any game event in range activates the sensor at once. In Minecraft the
            // event must be of a kind the sensor listens for and not be blocked by wool, and it
            // arrives one tick per whole block of distance later.
            double distance = at.distanceTo(Vec3.atCenterOf(pos));
            int power = Math.max(1, 15 - (int) Math.floor(distance / LISTENER_RADIUS * 15.0));
            level.setBlock(pos, state.setValue(PHASE, SculkSensorPhase.ACTIVE).setValue(POWER, power), UPDATE_ALL);
            level.scheduleTick(pos, sensor, ACTIVE_TICKS);
            return true;
        }
    }
}
