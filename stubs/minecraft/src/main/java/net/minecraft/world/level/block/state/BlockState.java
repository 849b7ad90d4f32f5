// Stand-in for Minecraft's BlockState: only what this mod calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One block with one set of property values; states of a block are shared objects. */
public class BlockState {
    /**
     * Writes a state as its numeric id. Minecraft's codec writes the block name and its property
     * values instead, so saved data here does not take Minecraft's form.
     */
    public static final Codec<BlockState> CODEC = Codec.INT.xmap(Block::stateById, Block::getId);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock() {
        return owner;
    }


    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return definition.lookup(next);
    }


    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }

    public boolean isAir() {
        return owner.properties().isAir();
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean hasBlockEntity() {
        return owner instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public SoundType getSoundType() {
        return owner.properties().soundType();
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public boolean canBeReplaced() {
        return owner.properties().isReplaceable();
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return canBeReplaced() && !context.getItemInHand().is(owner.asItem());
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).toAabbs().equals(Shapes.block().toAabbs());
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return isFaceSturdy(level, pos, face, SupportType.FULL);
    }

    /**
     * Whether the face can hold things: FULL needs the whole face covered, RIGID the square 2/16 in from its
     * edges, CENTER the middle 2/16 square.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face, SupportType support) {
        // For RIGID, Minecraft requires the outer ring 2/16 wide to be covered, merging all boxes
        // on the face. Here one box must span the square from 2/16 to 14/16 instead.
        double margin = switch (support) {
            case FULL -> 0.0D;
            case RIGID -> 0.125D;
            case CENTER -> 0.4375D;
        };
        Direction.Axis axis = face.getAxis();
        boolean positive = face.getStepX() + face.getStepY() + face.getStepZ() > 0;
        // The face counts as covered when the boxes touching it cover the square; a single box must do.
        for (AABB b : owner.getBlockSupportShape(this, level, pos).toAabbs()) {
            double min = axis.choose(b.minX, b.minY, b.minZ);
            double max = axis.choose(b.maxX, b.maxY, b.maxZ);
            if (positive ? max < 1.0D - 1.0E-7D : min > 1.0E-7D) {
                continue;
            }
            boolean covers = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis && (other.choose(b.minX, b.minY, b.minZ) > margin + 1.0E-7D
                        || other.choose(b.maxX, b.maxY, b.maxZ) < 1.0D - margin - 1.0E-7D)) {
                    covers = false;
                }
            }
            if (covers) {
                return true;
            }
        }
        return false;
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return owner.properties().isSuffocating(this, level, pos);
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return owner.properties().isRedstoneConductor(this, level, pos);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime();
    }

    /** How much of the block one tick of the player's digging breaks (1 or more: at once; 0: never, as bedrock). */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness == -1.0F) {
            return 0.0F;
        }
        return player.getDestroySpeed(this) / hardness / (player.hasCorrectToolForDrops(this) ? 30 : 100);
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().needsCorrectToolForDrops();
    }

    public int getLightEmission() {
        return owner.properties().lightEmission(this);
    }

    public int getLightDampening() {
        return owner.getLightDampening(this);
    }

    public boolean propagatesSkylightDown() {
        return owner.propagatesSkylightDown(this);
    }

    public boolean isSolidRender() {
        return owner.properties().canOcclude() && getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO).toAabbs().equals(Shapes.block().toAabbs());
    }

    /** Forced solid, or a block with collision that is not replaceable; one whose shape depends on where it is (a dynamic shape) is not. */
    public boolean isSolid() {
        // Minecraft judges solidity by the size of the collision shape's bounds unless the block
        // forces it on or off. The replaceable and dynamic-shape flags tested here are not what it
        // checks.
        return owner.properties().forceSolid() || (!isAir() && owner.properties().hasCollision()
                && !owner.properties().isReplaceable() && !owner.properties().hasDynamicShape());
    }

    public boolean ignitedByLava() {
        return owner.properties().isIgnitedByLava();
    }

    public PushReaction getPistonPushReaction() {
        return owner.properties().pushReaction();
    }

    public long getSeed(BlockPos pos) {
        // Minecraft's seed is a hash of the position alone. This one is the packed position times
        // 31 plus the state id, so different states at one spot get different seeds.
        return pos.asLong() * 31L + Block.getId(this);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    /** The next value of the property, wrapping around to the first. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> all = property.getPossibleValues();
        T next = all.get((all.indexOf(getValue(property)) + 1) % all.size());
        return setValue(property, next);
    }

    /** Whether the collision shape reaches outside the block's own cube. */
    public boolean hasLargeCollisionShape() {
        if (owner.properties().hasDynamicShape()) {
            return true;
        }
        VoxelShape shape = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            return false;
        }
        AABB b = shape.bounds();
        return b.minX < 0 || b.minY < 0 || b.minZ < 0 || b.maxX > 1 || b.maxY > 1 || b.maxZ > 1;
    }

    public NoteBlockInstrument instrument() {
        return owner.properties().instrument();
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
        owner.spawnAfterBreak(this, level, pos, tool, dropExperience);
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier,
            boolean intersects) {
        owner.entityInside(this, level, pos, entity, effectApplier, intersects);
    }

    public boolean isSignalSource() {
        return owner.isSignalSource(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) {
        return owner.triggerEvent(this, level, pos, id, param);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, movedByPiston);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    /** Asks each neighbour to reshape itself against this state at {@code pos}. */
    public void updateNeighbourShapes(Level level, BlockPos pos, int flags) {
        updateNeighbourShapes(level, pos, flags, 512);
    }

    public void updateNeighbourShapes(Level level, BlockPos pos, int flags, int updateLimit) {
        // Neighbours are visited in Direction order (down, up, north, south, west, east);
        // Minecraft updates west, east, north, south, down, up.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState ns = level.getBlockState(n);
            BlockState shaped = ns.updateShape(level, level, n, d.getOpposite(), pos, this, level.getRandom());
            Block.updateOrDestroy(ns, shaped, level, n, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS),
                    updateLimit);
        }
    }

    /** Diagonal effects of a state leaving (redstone wire); plain blocks have none. */
    public void updateIndirectNeighbourShapes(Level level, BlockPos pos, int flags) {
        updateIndirectNeighbourShapes(level, pos, flags, 512);
    }

    /**
     * Empty here, unlike Minecraft, which hands the call to the block so the block's own override
     * runs.
     */
    public void updateIndirectNeighbourShapes(Level level, BlockPos pos, int flags, int updateLimit) {
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void onExplosionHit(ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion,
            BiConsumer<ItemStack, BlockPos> dropConsumer) {
        owner.onExplosionHit(this, level, pos, explosion, dropConsumer);
    }


    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}
