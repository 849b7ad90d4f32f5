package com.milelor.fwip.dart.behavior.body;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tar print on the floor: a splat where a Tar Dart landed, or the foot-, paw-, hoof- or claw-print a tarred
 * creature leaves behind. It lies flat on a sturdy top face and has no collision; any other creature standing in it
 * is slowed for a moment after each step. The World Change Ledger takes it away again.
 */
public class TarPrintBlock extends Block {

    /** Which mark the print shows. */
    public enum Print implements StringRepresentable {
        SPLAT("splat"), BOOT("boot"), CLAW("claw"), HOOF("hoof"), PAW("paw");

        private final String name;

        Print(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /** The way the maker was walking. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Print> PRINT = EnumProperty.create("print", Print.class);

    /** One pixel thick. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public TarPrintBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PRINT, Print.SPLAT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PRINT);
    }

    /** Whether a print at {@code pos} has something to lie on: a sturdy top face right below. */
    public static boolean canHoldPrint(ServerLevel level, BlockPos pos) {
        return holds(level, pos);
    }

    private static boolean holds(LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return holds(level, pos);
    }

    /** The floor went away: so does the print. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction directionToNeighbour, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return directionToNeighbour == Direction.DOWN && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * A creature with its feet in the print gets Slowness ({@code slownessAmplifier}) for {@code slownessAfterTicks},
     * renewed on every tick it stands there; the tarred creature itself only when {@code slowsTheTarget} is on.
     */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean intersects) {
        if (level.isClientSide() || !(entity instanceof LivingEntity living) || living.isSpectator()) return;
        TarDart tar = (TarDart) DartBehaviors.get(DartTypes.TAR);
        if (living.getY() > pos.getY() + tar.standHeight()) return;
        Holder<MobEffect> tarred = tar.effectHolder();
        if (!tar.slowsTarget() && tarred != null && living.hasEffect(tarred)) return;
        living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, tar.slowAfterTicks(), tar.slownessAmplifier()));
    }
}
