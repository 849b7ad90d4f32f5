// Stand-in for Minecraft's ServerLevel: only what this mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ExplosionParticleInfo;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.util.ProblemReporter;

/** A level run by the server: it ticks its entities, block entities and scheduled block ticks. */
public class ServerLevel extends Level {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    private final MinecraftServer server;
    private final RegistryAccess registryAccess;
    private final DimensionDataStorage dataStorage;
    private final Set<Long> forcedChunks = new HashSet<>();
    private final long seed;
    private final ServerChunkCache chunkSource;
    private BlockPos sharedSpawnPos = BlockPos.ZERO;
    private float sharedSpawnAngle;
    private final PoiManager poiManager = new PoiManager(this);
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>(
            (pos, block) -> scheduledTicks.stream().anyMatch(t -> t.pos().equals(pos) && t.block() == block));
    /** The entities of chunks loaded since the last tick, as saved, by chunk: they join the level on its next tick. */
    private final Map<Long, ListTag> pendingEntities = new java.util.LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, RegistryAccess registryAccess, ResourceKey<Level> dimension,
            DimensionType dimensionType, long seed) {
        super(dimension, dimensionType, false);
        this.server = server;
        this.registryAccess = registryAccess;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(
                storageFolder(server.getWorldPath(LevelResource.ROOT), dimension).resolve("data"), registryAccess);
        // The clock goes on from where the world was saved.
        this.gameTime = server.getLevelData().getLongOr("Time", 0L);
        this.dayTime = server.getLevelData().getLongOr("DayTime", 0L);
    }

    /** The level's folder in the world's: the overworld's is the world's own, the others have theirs. */
    private static Path storageFolder(Path world, ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD)) return world;
        if (dimension.equals(Level.NETHER)) return world.resolve("DIM-1");
        if (dimension.equals(Level.END)) return world.resolve("DIM1");
        return world.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }

    /** Saves the level: its chunks, then what it keeps beside them (its saved data). */
    public void save(boolean flush) {
        chunkSource.save(flush);
        dataStorage.saveAndJoin();
    }

    /** Where the level's chunks are kept between runs. */
    Path chunksFile() {
        return storageFolder(server.getWorldPath(LevelResource.ROOT), dimension()).resolve("region").resolve("chunks.dat");
    }

    /** The generator's layers are the ground of every chunk. */
    @Override
    protected BlockState groundState(BlockPos pos) {
        return chunkSource.getGenerator().layerAt(this, pos);
    }

    /**
     * The chunk as its client is sent it: the ground column (up to its last layer), the blocks set in it and what its
     * block entities tell clients.
     */
    net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket chunkPacket(int x, int z) {
        List<BlockState> ground = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x << 4, getMinY(), z << 4);
        for (int y = getMinY(); y <= getMaxY(); y++) ground.add(groundState(at.set(x << 4, y, z << 4)));
        while (!ground.isEmpty() && ground.get(ground.size() - 1).isAir()) ground.remove(ground.size() - 1);
        Map<BlockPos, BlockState> set = new HashMap<>();
        blocks.forEach((pos, state) -> {
            if (pos.getX() >> 4 == x && pos.getZ() >> 4 == z) set.put(pos, state);
        });
        Map<BlockPos, CompoundTag> blockEntityTags = new HashMap<>();
        blockEntities.forEach((pos, be) -> {
            if (pos.getX() >> 4 == x && pos.getZ() >> 4 == z) blockEntityTags.put(pos, be.getUpdateTag(registryAccess));
        });
        return new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(x, z, ground, set,
                blockEntityTags);
    }

    /**
     * The blocks set in the chunks (by state id; air where the ground was taken away), their block entities and the
     * entities in them (each with its riders), one tag each by packed chunk position.
     */
    Map<Long, CompoundTag> saveChunks(Set<Long> chunks) {
        // An entity that went where no chunk was loaded is saved with the chunk it is in, which loads for it.
        for (Entity e : List.copyOf(entities.values())) getChunk(e.getBlockX() >> 4, e.getBlockZ() >> 4);
        Map<Long, CompoundTag> out = new HashMap<>();
        for (long chunk : chunks) {
            CompoundTag tag = new CompoundTag();
            tag.put("blocks", new ListTag());
            tag.put("states", new ListTag());
            tag.put("block_entities", new ListTag());
            tag.put("entities", new ListTag());
            out.put(chunk, tag);
        }
        blocks.forEach((pos, state) -> {
            CompoundTag tag = out.get(ChunkPos.pack(pos));
            if (tag == null) return;
            tag.getListOrEmpty("blocks").add(LongTag.valueOf(pos.asLong()));
            tag.getListOrEmpty("states").add(IntTag.valueOf(Block.getId(state)));
        });
        blockEntities.forEach((pos, be) -> {
            CompoundTag tag = out.get(ChunkPos.pack(pos));
            if (tag != null) tag.getListOrEmpty("block_entities").add(be.saveWithFullMetadata(registryAccess));
        });
        for (Entity e : entities.values()) {
            CompoundTag tag = out.get(ChunkPos.pack(e.blockPosition()));
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess);
            if (tag != null && e.save(saved)) tag.getListOrEmpty("entities").add(saved.buildResult());
        }
        pendingEntities.forEach((pos, list) -> {
            CompoundTag tag = out.get(pos);
            if (tag != null) for (Tag e : list) tag.getListOrEmpty("entities").add(e);
        });
        return out;
    }

    /**
     * Puts a saved chunk's blocks and block entities back, as generating places its blocks; its entities join the level
     * on its next tick.
     */
    void loadChunk(long chunkPos, CompoundTag chunk) {
        ListTag positions = chunk.getListOrEmpty("blocks");
        ListTag states = chunk.getListOrEmpty("states");
        for (int i = 0; i < positions.size() && i < states.size(); i++) {
            setBlock(BlockPos.of(((LongTag) positions.get(i)).value()), Block.stateById(((IntTag) states.get(i)).value()),
                    Block.UPDATE_KNOWN_SHAPE);
        }
        for (Tag tag : chunk.getListOrEmpty("block_entities")) {
            CompoundTag saved = (CompoundTag) tag;
            BlockPos pos = new BlockPos(saved.getIntOr("x", 0), saved.getIntOr("y", 0), saved.getIntOr("z", 0));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), saved, registryAccess);
            if (be != null) setBlockEntity(be);
        }
        ListTag entityTags = chunk.getListOrEmpty("entities");
        if (!entityTags.isEmpty()) pendingEntities.put(chunkPos, entityTags);
    }

    /** The saved entities of the chunks loaded since the last tick join the level as loaded ones, riders with them. */
    private void addPendingEntities() {
        List<Tag> saved = new ArrayList<>();
        pendingEntities.values().forEach(saved::addAll);
        pendingEntities.clear();
        for (Tag entry : saved) {
            CompoundTag tag = (CompoundTag) entry;
            Entity root;
            try {
                root = EntityType.loadEntityRecursive(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess,
                        tag), this, EntitySpawnReason.LOAD, EntityProcessor.NOP);
            } catch (RuntimeException e) {
                LOGGER.warn("Exception loading entity {}", tag.getStringOr("id", "?"), e);
                continue;
            }
            if (root == null) continue;
            addEntity(root, true);
            for (Entity rider : root.getIndirectPassengers()) addEntity(rider, true);
        }
    }

    /** The server's scoreboard, shared by all its levels. */
    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return structureTemplateManager;
    }

    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    /** The difficulty here: the level's, raised by its age (the moon is taken at full). */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0F);
    }

    /** Fire spreads while the fire tick rule is on, near players only, as far as the game rule says (-1: everywhere). */
    public boolean canSpreadFireAround(BlockPos pos) {
        if (!getGameRules().get(GameRules.DO_FIRE_TICK)) {
            return false;
        }
        int radius = getGameRules().get(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER);
        if (radius < 0) {
            return true;
        }
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= (double) radius * radius) {
                return true;
            }
        }
        return false;
    }

    /** Blows up at (x, y, z): entities are hurt and pushed; blocks break as the interaction allows. */
    @Override
    public void explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
            ParticleOptions smallParticle, ParticleOptions largeParticle,
            WeightedList<ExplosionParticleInfo> blockParticles, Holder<SoundEvent> sound) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> getGameRules().get(GameRules.MOB_GRIEFING) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY
                    : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        DamageSource ds = damageSource != null ? damageSource : damageSources().explosion(source,
                source instanceof net.minecraft.world.entity.projectile.Projectile p ? p.getOwner() : source);
        ServerExplosion explosion = new ServerExplosion(this, source, ds, calculator, new Vec3(x, y, z), radius, fire, blocks);
        explosion.explode();
        if (sound != null) {
            emitted.add(new Emitted("sound", sound, x, y, z));
        }
        ParticleOptions shown = radius >= 2.0F ? largeParticle : smallParticle;
        if (shown != null) {
            emitted.add(new Emitted("particle", shown, x, y, z));
        }
    }

    /** Every entity of the level the test accepts and the filter passes. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            T t = type.tryCast(e);
            if (t != null && !e.isRemoved() && filter.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Adds the entity; the players in its range are sent it at once. */
    @Override
    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (!super.addEntity(entity, loadedFromDisk)) return false;
        chunkSource.chunkMap.addEntity(entity);
        return true;
    }

    /** Takes in an entity arriving from another level (its old level already let it go). */
    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    /** Takes a player out of this level at once (moving to another level, or leaving). */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        entities.remove(player.getId(), player);
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public float getSharedSpawnAngle() {
        return sharedSpawnAngle;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.immutable();
        this.sharedSpawnAngle = angle;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** As on a server, reading (or setting) a block loads its chunk first, generating it the first time. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true);
        }
        return super.getBlockState(pos);
    }

    /** Loads (or returns) the chunk through the chunk source. */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return (LevelChunk) chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The world's game rules (the server's, shared by its levels). */
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getSeed() {
        return seed;
    }

    /** The world's difficulty (the server's). */
    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) {
            if (p instanceof ServerPlayer sp) {
                out.add(sp);
            }
        }
        return out;
    }

    public void setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
        if (forced) {
            forcedChunks.add(key);
        } else {
            forcedChunks.remove(key);
        }
    }

    public Set<Long> getForceLoadedChunks() {
        return forcedChunks;
    }

    /** Whether {@code entity} may change blocks at {@code pos}: inside the world border. */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return getWorldBorder().isWithinBounds(pos);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    /** Shows particles to the players; recorded here. Returns how many were sent (the count, one per player). */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        emitted.add(new Emitted("particle", particle, x, y, z));
        return players().size();
    }

    /** Shows particles spread by (dx, dy, dz) that all move with velocity (vx, vy, vz); recorded. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double vx, double vy, double vz) {
        emitted.add(new Emitted("particle", particle, x, y, z));
        return players().size();
    }

    /** Shows particles to one player (recorded); true when the player is in this level. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this) {
            return false;
        }
        emitted.add(new Emitted("particle", particle, x, y, z));
        return true;
    }

    /**
     * Advances the game clock (the time of day while the rules let it), runs due block ticks, ticks block entities
     * and entities.
     */
    public void tick() {
        gameTime++;
        if (getGameRules().get(GameRules.ADVANCE_TIME)) {
            dayTime++;
        }
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.dueTime() <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState s = getBlockState(t.pos());
            if (s.is(t.block())) {
                s.getBlock().tickScheduled(s, this, t.pos(), random);
            }
        }
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            tickBlockEntity(be);
        }
        for (Entity e : List.copyOf(entities.values())) {
            Entity vehicle = e.getVehicle();
            if (!e.isRemoved() && (vehicle == null || vehicle.isRemoved() || vehicle.level() != this)) {
                e.tick();
                tickPassengers(e);
            }
        }
        entities.values().removeIf(Entity::isRemoved);
        chunkSource.tick();
        addPendingEntities();
    }

    /** Riders tick after their vehicle, which then places them on it. */
    private void tickPassengers(Entity vehicle) {
        for (Entity p : vehicle.getPassengers()) {
            if (!p.isRemoved() && p.level() == this) {
                p.rideTick();
                tickPassengers(p);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState s = be.getBlockState();
        if (!be.isRemoved() && s.getBlock() instanceof EntityBlock eb) {
            BlockEntityTicker<T> ticker = eb.getTicker(this, s, (BlockEntityType<T>) be.getType());
            if (ticker != null) {
                ticker.tick(this, be.getBlockPos(), s, be);
            }
        }
    }
}
