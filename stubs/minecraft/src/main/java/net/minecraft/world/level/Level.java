// Stand-in for Minecraft's Level: only what this mod calls.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A world: blocks kept by position (air where nothing was set), block entities, entities, time and weather.
 * Sounds, particles and level events are recorded in {@link #emitted()}.
 */
public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);

    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected final List<Emitted> emitted = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, LevelChunk> chunks = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    private final EntitySectionStorage<Entity> sectionStorage = new EntitySectionStorage<>();
    private final Map<Entity, Long> sectionOf = new java.util.IdentityHashMap<>();
    private final java.util.Set<BlockPos> lightSources = new java.util.HashSet<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final List<GameEventListener> gameEventListeners = new ArrayList<>();
    private DamageSources damageSources;
    private Holder<Biome> biome = Holder.direct(new Biome(true, 0.8F, 0x3F76E4, new EnvironmentAttributeMap()));
    /** Biomes set over the level's own, by packed 4x4x4 cell. */
    private final Map<Long, Holder<Biome>> biomeCells = new HashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    /** A sound, particle or level event this level was asked to show. */
    public record Emitted(String kind, Object what, double x, double y, double z) {
    }

    /** A block tick due at {@code dueTime}. */
    public record ScheduledTick(BlockPos pos, Block block, long dueTime) {
    }

    public List<Emitted> emitted() {
        return emitted;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    public abstract RegistryAccess registryAccess();

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // --- blocks ---

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // This stub returns plain air above and below the build height, where Minecraft returns
        // void air.
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return stateAt(pos.immutable());
    }

    /** What stands at {@code pos}: the state set there, else the level's ground (air unless a generator lays one). */
    private BlockState stateAt(BlockPos pos) {
        BlockState set = blocks.get(pos);
        return set != null ? set : groundState(pos);
    }

    /** What a chunk is generated with at {@code pos}, before anything is set there. */
    protected BlockState groundState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * Stores the state; on a block change runs the old block's removal and the new one's placement; then
     * tells the neighbours (UPDATE_NEIGHBORS) and reshapes them (unless UPDATE_KNOWN_SHAPE), at most
     * {@code recursionLeft} levels deep.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        if (state == groundState(key)) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        // Clients are told through the chunk source directly. Minecraft goes through
        // sendBlockUpdated for this flag, so a block set here adds no block_update entry to
        // emitted.
        if ((flags & Block.UPDATE_CLIENTS) != 0 && this instanceof ServerLevel server) {
            server.getChunkSource().blockChanged(key);
        }
        if (state.getLightEmission() > 0) {
            lightSources.add(key);
        } else {
            lightSources.remove(key);
        }
        boolean blockChanged = old.getBlock() != state.getBlock();
        if (blockChanged) {
            BlockEntity gone = blockEntities.remove(key);
            if (gone != null) {
                // What goes with the block entity (a container's items, a cocoon's mob) happens first.
                if (this instanceof ServerLevel) {
                    gone.preRemoveSideEffects(key, old);
                }
                gone.setRemoved();
            }
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity be = eb.newBlockEntity(key, state);
                if (be != null) {
                    setBlockEntity(be);
                }
            }
        } else {
            BlockEntity be = blockEntities.get(key);
            if (be != null) {
                be.setBlockState(state);
            }
        }
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (blockChanged && this instanceof ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, key, moved);
        }
        if (blockChanged && !isClientSide()) {
            state.onPlace(this, key, old, moved);
        }
        if (recursionLeft > 0) {
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(key, old.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
                old.updateIndirectNeighbourShapes(this, key, flags, recursionLeft - 1);
                state.updateNeighbourShapes(this, key, flags, recursionLeft - 1);
                state.updateIndirectNeighbourShapes(this, key, flags, recursionLeft - 1);
            }
        }
        return true;
    }

    /** Tells the six neighbours of {@code pos} that {@code source} changed there. */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        // Neighbours are told in Direction.values() order, by direct calls. Minecraft calls them
        // in the order west, east, down, up, north, south, through its neighbour updater.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, source, false);
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // The piston argument is ignored here, and any fluid leaves a water block, lava included.
        // Minecraft places the fluid's own block and adds the piston flag when the block was
        // moved.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState()
                : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            // Drops here ignore the breaker. The 2001 event is also sent for fire, and no
            // block-destroy game event follows. Any fluid, lava included, leaves water, unlike
            // Minecraft, which places the fluid's own block.
            Block.dropResources(state, this, pos, getBlockEntity(pos));
        }
        levelEvent(2001, pos, Block.getId(state));
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState()
                : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.immutable());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.immutable());
        if (be != null) {
            be.setRemoved();
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getMaxY() {
        return dimensionType.minY() + dimensionType.height() - 1;
    }

    /** One above the highest block of the column that counts for the heightmap (the bottom when none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinY();
    }

    public int getHeight() {
        return dimensionType.height();
    }

    public int getSeaLevel() {
        // The sea level is fixed at 63 in this stub. In Minecraft it depends on the level's
        // generation settings.
        return 63;
    }

    /** Every chunk of this stand-in world is loaded. */
    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    /** The chunk at these chunk coordinates: a view over this level's blocks. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ),
                k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Sky shows where no non-air block stands above {@code pos}. */
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) {
            return false;
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            if (stateAt(p.set(pos.getX(), y, pos.getZ())).getLightDampening() > 0) {
                return false;
            }
        }
        return true;
    }

    public boolean containsAnyLiquid(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True when no block collision shape and no other entity's box overlaps {@code box}. */
    public boolean noCollision(Entity except, AABB box) {
        // This checks only block collision shapes. Minecraft's noCollision also counts the boxes
        // of entities that can be collided with, and the world border.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(p).getCollisionShape(this, p,
                            except == null ? CollisionContext.empty() : CollisionContext.of(except));
                    for (AABB b : shape.toAabbs()) {
                        if (b.move(p).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) {
            return true;
        }
        for (AABB b : shape.toAabbs()) {
            for (Entity e : getEntities(null, b.move(pos))) {
                // Any entity that is not removed blocks the spot here. Minecraft counts only
                // entities that block building.
                if (!e.isRemoved() && e != context.getEntity()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The nearest block whose shape the segment of {@code context} enters, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        BlockHitResult hit = BlockGetter.traverseBlocks(from, to, context, (c, p) -> {
            BlockState s = getBlockState(p);
            VoxelShape shape = c.getBlockShape(s, this, p);
            BlockHitResult r = shape.clip(from, to, p.immutable());
            // A fluid is tried here only when the block shape misses. It is then hit as the full
            // block cube, with face UP. Minecraft clips the fluid's own shape and keeps whichever
            // of the block and fluid hits is nearer.
            if (r == null && c.hitsFluid(getFluidState(p))) {
                var at = new AABB(p).clip(from, to);
                if (at.isPresent()) {
                    r = new BlockHitResult(at.get(), Direction.UP, p.immutable(), false);
                }
            }
            return r;
        }, c -> null);
        if (hit != null) {
            return hit;
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getApproximateNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    // --- entities ---

    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    /** Adds the entity: a fresh one, or one read back with its chunk ({@code loadedFromDisk}). */
    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entities.containsKey(entity.getId())) {
            return false;
        }
        entities.put(entity.getId(), entity);
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                entities.remove(entity.getId(), entity);
            }
        });
        return true;
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities.values()) {
            if (e.getUUID().equals(id)) {
                return e;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    /** Files each entity under the 16-block section its position is in (entities move, so this runs per query). */
    private void updateSections() {
        for (java.util.Iterator<Map.Entry<Entity, Long>> it = sectionOf.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Entity, Long> e = it.next();
            if (e.getKey().isRemoved() || entities.get(e.getKey().getId()) != e.getKey()) {
                sectionStorage.remove(e.getValue(), e.getKey());
                it.remove();
            }
        }
        for (Entity e : entities.values()) {
            if (e.isRemoved()) {
                continue;
            }
            long key = SectionPos.asLong(SectionPos.blockToSectionCoord(e.getX()), SectionPos.blockToSectionCoord(e.getY()),
                    SectionPos.blockToSectionCoord(e.getZ()));
            Long old = sectionOf.put(e, key);
            if (old == null || old != key) {
                if (old != null) {
                    sectionStorage.remove(old, e);
                }
                sectionStorage.add(key, e);
            }
        }
    }

    /** The entities of the sections the box reaches whose boxes meet it. */
    private void forEntitiesIn(AABB box, java.util.function.Consumer<Entity> action) {
        updateSections();
        sectionStorage.forEachAccessibleNonEmptySection(box, list -> {
            for (Entity e : List.copyOf(list)) {
                if (!e.isRemoved() && e.getBoundingBox().intersects(box)) {
                    action.accept(e);
                }
            }
        });
    }

    /** The parts of this level's ender dragons whose boxes meet the box (they are not entities of the level). */
    private void forDragonPartsIn(AABB box, java.util.function.Consumer<Entity> action) {
        for (Entity e : List.copyOf(entities.values())) {
            if (e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon dragon && !dragon.isRemoved()) {
                for (Entity part : dragon.getSubEntities()) {
                    if (part.getBoundingBox().intersects(box)) {
                        action.accept(part);
                    }
                }
            }
        }
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        java.util.function.Consumer<Entity> add = e -> {
            if (e != except && filter.test(e)) {
                out.add(e);
            }
        };
        forEntitiesIn(box, add);
        forDragonPartsIn(box, add);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        getEntities(type, box, filter, out, Integer.MAX_VALUE);
        return out;
    }

    /** Adds the entities of that type in the box that pass the filter to {@code output}, until it holds {@code max}. */
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> filter,
            List<? super T> output, int max) {
        forEntitiesIn(box, e -> {
            T t = type.tryCast(e);
            if (t != null && output.size() < max && filter.test(t)) {
                output.add(t);
            }
        });
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e instanceof Player p && !p.isRemoved()) {
                out.add(p);
            }
        }
        return out;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The nearest player within the distance (any distance when negative), spectators never, creative ones only when not skipped. */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean skipCreative) {
        Player best = null;
        double bestSq = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player p : players()) {
            if (skipCreative && p.isCreative() || p.isSpectator()) {
                continue;
            }
            double d = p.distanceToSqr(x, y, z);
            if (d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Player best = null;
        double bestSq = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player p : players()) {
            double d = p.distanceToSqr(entity);
            // Spectators count here. Minecraft's version of this overload skips spectators.
            if (p != entity && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    // --- time and weather ---

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public long getDefaultClockTime() {
        return dayTime % 24000L;
    }

    /**
     * How much the sky light is dimmed now (0 at noon, up to 11 at night): from where the sun stands in the
     * day, lowered further by rain and thunder.
     */
    public int getSkyDarken() {
        double angle = ((dayTime % 24000L) / 24000.0D - 0.25D + 1.0D) % 1.0D;
        double light = 1.0D - Math.clamp(Math.cos(angle * Math.PI * 2.0D) * 2.0D + 0.5D, 0.0D, 1.0D);
        light = 1.0D - light;
        light *= 1.0D - rainLevel * 5.0D / 16.0D;
        light *= 1.0D - thunderLevel * 5.0D / 16.0D;
        return (int) ((1.0D - light) * 11.0D);
    }

    public boolean isDarkOutside() {
        long t = getDefaultClockTime();
        return t >= 13000L && t < 23000L;
    }

    public float getRainLevel(float partialTick) {
        // The partial tick is ignored. Minecraft blends the previous tick's rain level with the
        // current one.
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        return isRaining() && thunderLevel > 0.9F;
    }

    /** Rain falls here: it rains, the sky is open above, and the biome here rains (not a dry or a snowy one). */
    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos)
                && getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel()) == Biome.Precipitation.RAIN;
    }

    public void setWeather(float rain, float thunder) {
        this.rainLevel = rain;
        this.thunderLevel = thunder;
    }

    // --- effects (recorded) ---

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category) {
        playSound(source, x, y, z, sound, category, 1.0F, 1.0F);
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
        // The sound is only recorded, and nothing plays. Volume, pitch, category and source are
        // dropped, unlike Minecraft, which sends the sound to nearby players.
        emitted.add(new Emitted("sound", sound, x, y, z));
    }

    public void playSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category,
            float volume, float pitch) {
        playSound(source, x, y, z, sound.value(), category, volume, pitch);
    }

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        playSound(source, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, category, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume,
            float pitch, boolean distanceDelay) {
        // Recorded like playSound, and the distance delay is ignored.
        emitted.add(new Emitted("sound", sound, x, y, z));
    }

    public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
            double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Recorded only. Nothing spawns, where Minecraft's client level would show the particle.
        emitted.add(new Emitted("particle", particle, x, y, z));
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        emitted.add(new Emitted("event:" + type, data, pos.getX(), pos.getY(), pos.getZ()));
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
        emitted.add(new Emitted("entity_event:" + event, entity, entity.getX(), entity.getY(), entity.getZ()));
    }

    // --- damage, scores, difficulty, biome ---

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    /** This stand-in computes light on request ({@link #getBrightness}); it keeps no light engine. */
    public LevelLightEngine getLightEngine() {
        return LevelLightEngine.EMPTY;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    /** The biome set for the 4x4x4 cell holding the position (fillbiome), else the level's own. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biomeCells.getOrDefault(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2), biome);
    }

    /** Sets the biome of the 4x4x4 cell holding the position. */
    public void setBiomeAt(BlockPos pos, Holder<Biome> biome) {
        biomeCells.put(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2), biome);
    }

    public void setBiome(Holder<Biome> biome) {
        this.biome = biome;
    }

    /** The attribute values at a position, from its biome. */
    public EnvironmentAttributeReader environmentAttributes() {
        return new EnvironmentAttributeReader() {
            @Override
            public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
                return getBiome(pos).value().getAttributes().applyModifier(attribute, attribute.defaultValue());
            }
        };
    }

    public FeatureFlagSet enabledFeatures() {
        // This stub always enables the vanilla feature set. Minecraft takes the enabled features
        // from the world's settings.
        return FeatureFlags.VANILLA_SET;
    }

    public int getLogicalHeight() {
        return dimensionType.logicalHeight();
    }

    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        return true;
    }

    // --- light ---

    /** Sky light: 15 where the sky shows; block light: the strongest source, less one per block of distance. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return canSeeSky(pos) ? 15 : 0;
        }
        int best = getBlockState(pos).getLightEmission();
        for (BlockPos src : lightSources) {
            int d = Math.abs(src.getX() - pos.getX()) + Math.abs(src.getY() - pos.getY()) + Math.abs(src.getZ() - pos.getZ());
            // Light here falls off by block distance straight through walls. Minecraft's light
            // spreads around opaque blocks and is stopped by them.
            best = Math.max(best, getBlockState(src).getLightEmission() - d);
        }
        return Math.max(0, best);
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    // --- redstone and block events ---

    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    private int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getBlockState(pos.relative(d)).getDirectSignal(this, pos.relative(d), d));
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) {
                return true;
            }
        }
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(d), d));
        }
        return best;
    }

    /** Runs a block event (a piston moving, a note playing) on the block there, if it is still that block. */
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, id, param);
        }
    }

    /** Tells clients a block changed (a server level sends it, with its block entity's data); recorded. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        emitted.add(new Emitted("block_update", newState, pos.getX(), pos.getY(), pos.getZ()));
        if (this instanceof ServerLevel server) server.getChunkSource().blockChanged(pos);
    }

    /** Records the event and, on a server level, hands it to the listeners in reach of it. */
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
        emitted.add(new Emitted("game_event", event, pos.x, pos.y, pos.z));
        if (this instanceof ServerLevel server) {
            for (GameEventListener l : List.copyOf(gameEventListeners)) {
                Vec3 at = l.getListenerSource().getPosition(this).orElse(null);
                int reach = Math.min(event.value().notificationRadius(), l.getListenerRadius());
                if (at != null && at.distanceToSqr(pos) <= (double) reach * reach) {
                    l.handleGameEvent(server, event, context, pos);
                }
            }
        }
    }

    /** The listeners added to this level. */
    public List<GameEventListener> gameEventListeners() {
        return gameEventListeners;
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos) {
        gameEvent(event, pos, GameEvent.Context.of(source));
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, Vec3.atCenterOf(pos), GameEvent.Context.of(source));
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
        emitted.add(new Emitted("damage_event", source, entity.getX(), entity.getY(), entity.getZ()));
    }

    // --- explosions: only a server level explodes ---

    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explode(source, null, null, x, y, z, radius, false, interaction, null, null, WeightedList.of(), null);
    }

    public void explode(Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        explode(source, null, null, x, y, z, radius, fire, interaction, null, null, WeightedList.of(), null);
    }

    public void explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
            ParticleOptions smallParticle, ParticleOptions largeParticle,
            WeightedList<ExplosionParticleInfo> blockParticles, Holder<SoundEvent> sound) {
    }

    // --- collisions ---

    public LevelChunk getChunkForCollisions(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ);
    }

    /** The collision shapes of the blocks the box touches, placed in the world. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX - 1.0E-7D) - 1;
        int y0 = (int) Math.floor(box.minY - 1.0E-7D) - 1;
        int z0 = (int) Math.floor(box.minZ - 1.0E-7D) - 1;
        int x1 = (int) Math.floor(box.maxX + 1.0E-7D) + 1;
        int y1 = (int) Math.floor(box.maxY + 1.0E-7D) + 1;
        int z1 = (int) Math.floor(box.maxZ + 1.0E-7D) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = getBlockState(p);
                    if (s.isAir()) {
                        continue;
                    }
                    VoxelShape shape = s.getCollisionShape(this, p, ctx);
                    if (!shape.isEmpty()) {
                        VoxelShape moved = shape.move(x, y, z);
                        if (moved.toAabbs().stream().anyMatch(b -> b.intersects(box))) {
                            out.add(moved);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** The block under the entity that holds it up: among those whose collision meets the box, the nearest. */
    public java.util.Optional<BlockPos> findSupportingBlock(Entity entity, AABB box) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (VoxelShape shape : getBlockCollisions(entity, box)) {
            AABB b = shape.bounds();
            BlockPos p = BlockPos.containing(b.minX + 1.0E-7D, b.minY + 1.0E-7D, b.minZ + 1.0E-7D);
            double d = p.distToCenterSqr(entity.position());
            if (d < bestDist || d == bestDist && (best == null || p.compareTo(best) < 0)) {
                best = p;
                bestDist = d;
            }
        }
        return java.util.Optional.ofNullable(best);
    }

    /** The boxes of other entities that can be stood on (boats, shulkers) inside the box. */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (Entity e : getEntities(entity, box.inflate(1.0E-7D))) {
            if (e.canBeCollidedWith(entity)) {
                out.add(Shapes.create(e.getBoundingBox()));
            }
        }
        return out;
    }

    /** The block states in a box, for questions about them. */
    public BlockSearch findBlocksIn(AABB box) {
        return new BlockSearch(this, box, s -> true);
    }

    /** Block states of a box of a level, narrowed by a filter. */
    public record BlockSearch(Level level, AABB box, Predicate<BlockState> filter) {
        public BlockSearch filterState(Predicate<BlockState> more) {
            return new BlockSearch(level, box, filter.and(more));
        }

        public boolean anyMatched() {
            for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (filter.test(level.getBlockState(p))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The ways an explosion may treat blocks. */
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}
