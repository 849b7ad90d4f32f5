// Stand-in for Minecraft's Block: only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    /** Every state of every block, numbered in creation order. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    /** Flags for Level.setBlock. */
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = UPDATE_INVISIBLE;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        // Minecraft fills BLOCK_STATE_REGISTRY in one pass over the block registry once Blocks has
        // loaded; this stub numbers states as each Block is constructed, so even a block that is
        // never registered gets state ids.
        synchronized (BLOCK_STATE_REGISTRY) {
            stateDefinition.getPossibleStates().forEach(BLOCK_STATE_REGISTRY::add);
        }
        this.defaultBlockState = stateDefinition.any();
    }

    /** A codec that writes no fields and reads as a new block, built by {@code factory} from default properties. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        // Minecraft's simpleCodec reads and writes the block's properties; this stub's codec
        // ignores them and always builds the block from default properties.
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : Math.max(BLOCK_STATE_REGISTRY.getId(state), 0);
    }

    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** A shape from pixel coordinates (0..16). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.create(new AABB(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D));
    }

    /** A column centred on the block, {@code width} pixels wide, from {@code minY} to {@code maxY}. */
    public static VoxelShape column(double width, double minY, double maxY) {
        double h = width / 2.0D;
        return box(8.0D - h, minY, 8.0D - h, 8.0D + h, maxY, 8.0D + h);
    }

    public static boolean shouldRenderFace(BlockState state, BlockState neighbour, Direction face) {
        // Minecraft also hides a face when the neighbour's occlusion shape on the touching side
        // covers it, as a slab can; here only a fully solid-rendering neighbour hides the face.
        return !state.getBlock().skipRendering(state, neighbour, face) && !neighbour.isSolidRender();
    }

    /** Puts the reshaped state in place, or breaks the block when reshaping left air. */
    public static void updateOrDestroy(BlockState old, BlockState updated, Level level, BlockPos pos, int flags) {
        updateOrDestroy(old, updated, level, pos, flags, 512);
    }

    public static void updateOrDestroy(BlockState old, BlockState updated, Level level, BlockPos pos, int flags,
            int updateLimit) {
        if (updated == old) {
            return;
        }
        if (updated.isAir() && !old.isAir()) {
            if (!level.isClientSide()) {
                level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, updateLimit);
            }
        } else {
            level.setBlock(pos, updated, flags & ~UPDATE_SUPPRESS_DROPS, updateLimit);
        }
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, Level level, BlockPos pos) {
        BlockState out = state;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            out = out.getBlock().updateShape(out, level, level, pos, d, n, level.getBlockState(n), level.getRandom());
        }
        return out;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
            Entity breaker, ItemStack tool) {
        return getDrops(state, level, pos, blockEntity, breaker, tool, null);
    }

    /**
     * What the block drops: its loot table "blocks/<id>" when the server loaded one (rolled with the block,
     * its block entity, the tool, the breaker and any explosion radius); otherwise the block's own item.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
            Entity breaker, ItemStack tool, Float explosionRadius) {
        List<ItemStack> out = new ArrayList<>();
        Block b = state.getBlock();
        if (!b.properties().hasLootTable() || b.properties().id() == null) {
            return out;
        }
        Identifier id = b.properties().id().identifier();
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()));
        LootTable table = level.getServer() == null ? null : level.getServer().reloadableRegistries().getLootTable(key);
        // With a missing or empty loot table Minecraft drops nothing; this stub instead drops the
        // block's own item. Under an explosion it keeps that item with chance 1/radius, so a
        // radius of 4 keeps it one time in four.
        if (table == null || table == LootTable.EMPTY) {
            if (b.asItem() != Items.AIR && (explosionRadius == null || level.getRandom().nextFloat() <= 1.0F / explosionRadius)) {
                out.add(new ItemStack(b.asItem()));
            }
            return out;
        }
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, breaker)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity)
                .withOptionalParameter(LootContextParams.EXPLOSION_RADIUS, explosionRadius)
                .create(LootContextParamSets.BLOCK);
        out.addAll(table.getRandomItems(params));
        return out;
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            // Minecraft's dropResources also runs the block's after-break effects, such as
            // experience, once the items pop; this stub pops the items only.
            getDrops(state, server, pos, null, null, ItemStack.EMPTY).forEach(s -> popResource(level, pos, s));
        }
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity) {
        if (level instanceof ServerLevel server) {
            getDrops(state, server, pos, blockEntity, null, ItemStack.EMPTY).forEach(s -> popResource(level, pos, s));
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Minecraft also checks the tile-drops game rule, scatters the spawn point by a small
        // random offset and gives the item a pickup delay; this stub spawns it at the exact block
        // centre with none of these.
        if (!level.isClientSide() && !stack.isEmpty()) {
            ItemEntity e = new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack);
            level.addFreshEntity(e);
        }
    }

    /** Lifts the entities standing in the space the new state fills. */
    public static BlockState pushEntitiesUp(BlockState from, BlockState to, Level level, BlockPos pos) {
        // The stub ignores from and lifts every entity in the new shape's bounding box to just
        // above its top. Minecraft moves entities only out of the part that the new shape adds
        // over the old one.
        VoxelShape shape = to.getCollisionShape(level, pos);
        if (!shape.isEmpty()) {
            AABB box = shape.bounds().move(pos);
            for (Entity e : level.getEntities(null, box)) {
                e.teleportTo(e.getX(), box.maxY + 1.0E-7D, e.getZ());
            }
        }
        return to;
    }

    /** Runs this block's scheduled tick; the level calls it when the tick falls due. */
    public final void tickScheduled(BlockState state, ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        tick(state, level, pos, random);
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /**
     * Minecraft's version also spawns break particles and emits a block-destroy game event before
     * returning the state; this stub only returns it.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    /** A fall onto this block hurts, less the part the block forgives. */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        float forgiven = properties.fallDistanceReduction();
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && forgiven < 1.0F) {
            living.causeFallDamage(fallDistance, 1.0F - forgiven, level.damageSources().fall());
        }
    }

    /** After landing: the entity bounces back up by the block's restitution, or stops falling. */
    public void updateEntityMovementAfterFallOn(BlockGetter level, Entity entity) {
        net.minecraft.world.phys.Vec3 v = entity.getDeltaMovement();
        float bounce = properties.bounceRestitution();
        // Minecraft's Block always zeroes the vertical motion here and leaves bouncing to
        // subclasses such as slime and beds; this stub bounces any block with a positive
        // restitution.
        entity.setDeltaMovement(v.x, v.y < 0.0D && bounce > 0.0F ? -v.y * bounce : 0.0D, v.z);
    }

    public float getFriction() {
        return properties.friction();
    }

    public float getSpeedFactor() {
        return properties.speedFactor();
    }

    public float getJumpFactor() {
        return properties.jumpFactor();
    }

    public float getExplosionResistance() {
        return properties.explosionResistance();
    }

    public Holder<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    /** Called by the BlockItem that places this block. */
    public void linkItem(Item item) {
        this.item = item;
    }

    @Override
    public Item asItem() {
        return item == null ? Items.AIR : item;
    }

    public String getDescriptionId() {
        return properties.id() == null ? "block.unregistered"
                : properties.id().identifier().toLanguageKey("block");
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return "Block{" + (properties.id() == null ? "?" : properties.id().identifier()) + "}";
    }
}
