package com.milelor.fwip.world;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.core.FwipServerHooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Records staged block changes per level so they can be restored later.
 *
 * <p>Every change made through {@link #place} records the block position, the block state the world had before, its block entity,
 * the state being placed, the owner that staged it, an expiry tick and an optional lifetime handle. The set is saved with the level.
 *
 * <p>An entry is restored once its expiry has passed, or once its handle is no longer live (see {@link #newHandle()} and
 * {@link #releaseHandle}). Such entries are checked on a throttled level tick, when their chunk loads, and on server start.
 *
 * <p>Placing over an already-recorded position keeps the original state and block entity, so a restore returns the block to its
 * state before the first stage.
 */
public final class WorldChangeLedger extends SavedData {

    /**
     * One staged change. {@code expiry} is a game-time tick ({@link Long#MAX_VALUE} means never); {@code handle} is the optional
     * lifetime handle the entry is bound to.
     */
    public record Entry(BlockPos pos, BlockState original, Optional<CompoundTag> blockEntity, BlockState placed, String owner, long expiry, Optional<UUID> handle) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                BlockState.CODEC.fieldOf("original").forGetter(Entry::original),
                CompoundTag.CODEC.optionalFieldOf("block_entity").forGetter(Entry::blockEntity),
                BlockState.CODEC.fieldOf("placed").forGetter(Entry::placed),
                Codec.STRING.fieldOf("owner").forGetter(Entry::owner),
                Codec.LONG.fieldOf("expiry").forGetter(Entry::expiry),
                UUIDUtil.CODEC.optionalFieldOf("handle").forGetter(Entry::handle)
        ).apply(i, Entry::new));
    }

    /**
     * The on-disk form. States, owners and handles are stored once each as palettes; {@code data} holds four indices per entry:
     * original state, placed state, owner, and handle (-1 for none).
     */
    private record Compact(List<BlockState> states, List<String> owners, List<UUID> handles,
                           long[] pos, int[] data, long[] expiry, List<CompactBe> blockEntities) {

        static final Codec<Compact> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockState.CODEC.listOf().fieldOf("states").forGetter(Compact::states),
                Codec.STRING.listOf().fieldOf("owners").forGetter(Compact::owners),
                UUIDUtil.CODEC.listOf().fieldOf("handles").forGetter(Compact::handles),
                Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream).fieldOf("pos").forGetter(Compact::pos),
                Codec.INT_STREAM.xmap(IntStream::toArray, Arrays::stream).fieldOf("data").forGetter(Compact::data),
                Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream).fieldOf("expiry").forGetter(Compact::expiry),
                CompactBe.CODEC.listOf().optionalFieldOf("block_entities", List.of()).forGetter(Compact::blockEntities)
        ).apply(i, Compact::new));
    }

    /** The block entity tag of the entry at index {@code entry}. */
    private record CompactBe(int entry, CompoundTag tag) {

        static final Codec<CompactBe> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("i").forGetter(CompactBe::entry),
                CompoundTag.CODEC.fieldOf("t").forGetter(CompactBe::tag)
        ).apply(i, CompactBe::new));
    }

    /**
     * Builds the compact form. Entry order in the arrays follows iteration over entries and
     * carries no meaning beyond matching pos, expiry, data and block entity indices.
     */
    private static Compact toCompact(WorldChangeLedger l) {
        Map<BlockState, Integer> stateIx = new HashMap<>();
        Map<String, Integer> ownerIx = new HashMap<>();
        Map<UUID, Integer> handleIx = new HashMap<>();
        List<BlockState> states = new ArrayList<>();
        List<String> owners = new ArrayList<>();
        List<UUID> handles = new ArrayList<>();
        int n = l.entries.size();
        long[] pos = new long[n];
        long[] expiry = new long[n];
        int[] data = new int[n * 4];
        List<CompactBe> bes = new ArrayList<>();
        int k = 0;
        for (Entry e : l.entries.values()) {
            pos[k] = e.pos().asLong();
            expiry[k] = e.expiry();
            // Original and placed states share one palette, so each distinct state is stored once.
            // Two entries that both put air over stone give states [stone, air] and data
            // [0,1,0,-1, 0,1,0,-1].
            data[k * 4] = stateIx.computeIfAbsent(e.original(), s -> {
                states.add(s);
                return states.size() - 1;
            });
            // The lambda appends and returns the new size minus one, so every index equals the
            // state's position in the palette list.
            data[k * 4 + 1] = stateIx.computeIfAbsent(e.placed(), s -> {
                states.add(s);
                return states.size() - 1;
            });
            data[k * 4 + 2] = ownerIx.computeIfAbsent(e.owner(), s -> {
                owners.add(s);
                return owners.size() - 1;
            });
            // An entry with no handle stores -1, and the handle palette stays untouched for it.
            data[k * 4 + 3] = e.handle().map(h -> handleIx.computeIfAbsent(h, x -> {
                handles.add(x);
                return handles.size() - 1;
            })).orElse(-1);
            // Block entity tags are keyed by the entry's position in the arrays, which fromCompact
            // reads back as its loop index k.
            final int entry = k;
            e.blockEntity().ifPresent(t -> bes.add(new CompactBe(entry, t)));
            k++;
        }
        return new Compact(states, owners, handles, pos, data, expiry, bes);
    }

    /**
     * Rebuilds a ledger from the compact form, silently skipping entries whose indices do not
     * resolve.
     */
    private static WorldChangeLedger fromCompact(Compact c) {
        // Takes the shortest array so mismatched lengths cannot index out of bounds. For example,
        // pos length 3, expiry length 3 and data length 10 give n = 2.
        int n = Math.min(c.pos().length, Math.min(c.expiry().length, c.data().length / 4));
        Map<Integer, CompoundTag> bes = new HashMap<>();
        for (var b : c.blockEntities()) bes.put(b.entry(), b.tag());
        List<Entry> list = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            int o = c.data()[k * 4], p = c.data()[k * 4 + 1], w = c.data()[k * 4 + 2], h = c.data()[k * 4 + 3];
            // An entry whose state index falls outside the palette is dropped rather than failing
            // the whole load.
            if (o < 0 || o >= c.states().size() || p < 0 || p >= c.states().size()) continue;
            if (w < 0 || w >= c.owners().size()) continue;
            // A handle index that is -1 or out of range loads as no handle, so the entry can only
            // expire by time.
            Optional<UUID> handle = h >= 0 && h < c.handles().size() ? Optional.of(c.handles().get(h)) : Optional.empty();
            // bes is keyed by k, not by list size, so skipped entries do not shift block entity
            // tags onto later entries.
            list.add(new Entry(BlockPos.of(c.pos()[k]), c.states().get(o), Optional.ofNullable(bes.get(k)),
                    c.states().get(p), c.owners().get(w), c.expiry()[k], handle));
        }
        return new WorldChangeLedger(list);
    }

    // Reads either the compact form or a plain entry list; always writes the compact form.
    private static final Codec<WorldChangeLedger> CODEC = Codec.either(Compact.CODEC, Entry.CODEC.listOf())
            .xmap(e -> e.map(WorldChangeLedger::fromCompact, WorldChangeLedger::new),
                    l -> Either.left(toCompact(l)));

    public static final SavedDataType<WorldChangeLedger> TYPE = new SavedDataType<>(Fwip.id("ledger"), WorldChangeLedger::new, CODEC, null);

    /**
     * Encodes this level's ledger with {@link RegistryOps} over NBT and decodes it again through {@link #CODEC}, returning the
     * decoded entries. With {@code legacy}, the ledger is encoded as a plain {@code List<Entry>} instead of the compact form.
     */
    public static List<Entry> testRoundTrip(ServerLevel level, boolean legacy) {
        WorldChangeLedger l = get(level);
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, level.registryAccess());
        // The legacy branch writes a plain list, so parsing must fall through to the right side of
        // the Either.
        Tag tag = legacy ? Entry.CODEC.listOf().encodeStart(ops, List.copyOf(l.entries.values())).getOrThrow() : CODEC.encodeStart(ops, l).getOrThrow();
        // Returns a copy, so callers cannot reach the live entry map.
        return List.copyOf(CODEC.parse(ops, tag).getOrThrow().entries.values());
    }

    /** Handles minted this session and not yet released. Kept in memory only. */
    private static final Set<UUID> LIVE_HANDLES = Collections.synchronizedSet(new HashSet<>());
    private final Map<BlockPos, Entry> entries = new HashMap<>();
    /** Entry positions keyed by packed chunk position. */
    private final Set<BlockPos> watchedPlaceholder = null;
    private final Map<Long, Set<BlockPos>> byChunk = new HashMap<>();
    /**
     * Positions whose entry has a finite expiry or a handle, and so can need restoring. Only these are visited by the tick and
     * chunk-load checks.
     */
    private final Set<BlockPos> watched = new HashSet<>();

    /**
     * Used by TYPE when a level has no saved ledger yet.
     */
    public WorldChangeLedger() {
    }

    private WorldChangeLedger(List<Entry> loaded) {
        for (Entry e : loaded) index(e);
    }

    /** Adds an entry to the indexes; an entry with a finite expiry or a handle also joins {@link #watched}. */
    private void index(Entry e) {
        entries.put(e.pos(), e);
        // The key is the packed chunk of the block. It matches chunk.getPos().pack() in
        // chunkLoaded.
        byChunk.computeIfAbsent(ChunkPos.pack(e.pos()), k -> new HashSet<>()).add(e.pos());
        // An entry with no expiry and no handle is never visited by tick or chunk load. Only
        // restore, restoreAll or forget remove it.
        if (e.expiry() != Long.MAX_VALUE || e.handle().isPresent()) watched.add(e.pos());
    }

    /** Removes an entry from the indexes (no-op if absent). */
    private void unindex(BlockPos pos) {
        var e = entries.remove(pos);
        if (e == null) return;
        watched.remove(pos);
        Set<BlockPos> l = byChunk.get(ChunkPos.pack(pos));
        if (l != null) {
            l.remove(pos);
            // Empty sets are dropped so byChunk only holds chunks that still have entries.
            if (l.isEmpty()) byChunk.remove(ChunkPos.pack(pos));
        }
    }

    public static WorldChangeLedger get(ServerLevel level) {
        // Creates and registers a ledger if the level has none. The tick, chunk-load and start
        // checks use get(TYPE) instead, so they never create one.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public static void init() {
        FwipServerHooks.onServerStarted(WorldChangeLedger::serverStarted);
        // Throttled re-check of expired or orphaned entries in loaded chunks.
        FwipServerHooks.onLevelTick(WorldChangeLedger::tick);
        // Re-check of a chunk's expired or orphaned entries when it loads.
        FwipServerHooks.onChunkLoad(WorldChangeLedger::chunkLoaded);
        // Handles live only for one server run.
        FwipServerHooks.onServerStopped(s -> LIVE_HANDLES.clear());
    }

    /** Mints a fresh lifetime handle and registers it as live. */
    public static UUID newHandle() {
        UUID id = UUID.randomUUID();
        LIVE_HANDLES.add(id);
        return id;
    }

    /** Releases a lifetime handle; entries bound to it become orphaned and are restored by the next check. */
    public static void releaseHandle(UUID handle) {
        LIVE_HANDLES.remove(handle);
    }

    /**
     * Places {@code newState} at {@code pos}, recording the previous state and block entity for a later restore, attributed to
     * {@code owner}. Placing over an already-recorded position keeps the recorded original. {@code ticks} sets the expiry from now;
     * a negative value never expires. A non-null {@code handle} binds the entry to that handle. {@code flags} are passed to
     * {@code setBlock}, whose result is returned.
     */
    public static boolean place(ServerLevel level, BlockPos pos, BlockState newState, String owner, int ticks, @Nullable UUID handle, int flags) {
        WorldChangeLedger ledger = get(level);
        BlockPos key = pos.immutable();
        var existing = ledger.entries.get(key);
        // Re-staging keeps the first original. For example, stone staged to glass and then to dirt
        // still restores stone.
        BlockState original = existing != null ? existing.original() : level.getBlockState(key);
        // When the position is already recorded, the block entity standing now belongs to an
        // earlier staged block and is not saved.
        Optional<CompoundTag> be = existing != null ? existing.blockEntity() : saveBlockEntity(level, key);
        // ticks = 0 gives an expiry equal to now, which the next check treats as passed because it
        // uses <=.
        long expiry = ticks < 0 ? Long.MAX_VALUE : level.getGameTime() + ticks;
        Entry entry = new Entry(key, original, be, newState, owner, expiry, Optional.ofNullable(handle));
        // Unindexed first so watched is recomputed for the new entry, which may no longer need
        // watching.
        if (existing != null) ledger.unindex(key);
        ledger.index(entry);
        // The entry is recorded and marked dirty even if setBlock then returns false.
        ledger.setDirty();
        // The displaced block entity was saved above; remove it before replacing the block.
        if (existing == null && level.getBlockEntity(key) != null) level.removeBlockEntity(key);
        return level.setBlock(key, newState, flags);
    }

    /** {@link #place} with no handle and flags 3. */
    public static boolean place(ServerLevel level, BlockPos pos, BlockState newState, String owner, int ticks) {
        return place(level, pos, newState, owner, ticks, null, 3);
    }

    /**
     * Places {@code placeholder} with no expiry, bound to {@code handle}; the entry is restored once the handle is released.
     */
    public static boolean take(ServerLevel level, BlockPos pos, BlockState placeholder, String owner, @Nullable UUID handle, int flags) {
        // ticks = -1 means no expiry. With a null handle the entry is never restored
        // automatically.
        return place(level, pos, placeholder, owner, -1, handle, flags);
    }

    @Nullable
    public static Entry entry(ServerLevel level, BlockPos pos) {
        return get(level).entries.get(pos);
    }

    /** Whether a position is currently recorded. */
    public static boolean isRecorded(ServerLevel level, BlockPos pos) {
        return get(level).entries.containsKey(pos);
    }

    /** Sets a recorded entry's expiry to {@code ticksFromNow} ticks from now. No-op if the position is not recorded. */
    public static void setExpiry(ServerLevel level, BlockPos pos, int ticksFromNow) {
        WorldChangeLedger l = get(level);
        var e = l.entries.get(pos);
        if (e == null) return;
        // Re-indexed since the new expiry can change whether the position is watched.
        l.unindex(pos);
        // The new expiry is always finite, so the entry becomes watched. A negative ticksFromNow
        // puts it in the past, and the next check restores it.
        l.index(new Entry(e.pos(), e.original(), e.blockEntity(), e.placed(), e.owner(), level.getGameTime() + ticksFromNow, e.handle()));
        l.setDirty();
    }

    /**
     * Restores the block at {@code pos} to its recorded original state and block entity using {@code flags}, and removes the entry.
     * A block that differs from the placed one is dropped first. No-op if the position is not recorded.
     */
    public static void restore(ServerLevel level, BlockPos pos, int flags) {
        WorldChangeLedger ledger = get(level);
        var e = ledger.entries.get(pos);
        if (e == null) return;
        // The entry is removed before the world is touched, so isRecorded is already false while
        // the block is replaced.
        ledger.unindex(pos);
        ledger.setDirty();
        // Something other than the placed block stands here now; drop it instead of deleting it.
        BlockState now = level.getBlockState(pos);
        // Another state of the placed block, such as a rotated one, counts as the placed block and
        // is not dropped.
        if (!now.equals(e.placed()) && !now.isAir() && !now.is(e.placed().getBlock()))
            Block.dropResources(now, level, pos, level.getBlockEntity(pos));
        // Clears any block entity here so the recorded one loaded below does not sit beside a
        // stale one.
        if (level.getBlockEntity(pos) != null) level.removeBlockEntity(pos);
        level.setBlock(pos, e.original(), flags);
        e.blockEntity().ifPresent(tag -> {
            // If loading returns null, the block keeps whatever block entity setBlock created for
            // it.
            BlockEntity be = BlockEntity.loadStatic(pos, e.original(), tag, level.registryAccess());
            if (be != null) level.setBlockEntity(be);
        });
    }

    /** Restores {@code pos} with flags 3. */
    public static void restore(ServerLevel level, BlockPos pos) {
        restore(level, pos, 3);
    }

    /** Removes {@code pos}'s entry without restoring the block. */
    public static void forget(ServerLevel level, BlockPos pos) {
        WorldChangeLedger l = get(level);
        if (l.entries.containsKey(pos)) {
            l.unindex(pos);
            l.setDirty();
        }
    }

    /** Restores every entry matching {@code filter} whose position is loaded. */
    public static void restoreAll(ServerLevel level, Predicate<Entry> filter) {
        WorldChangeLedger l = get(level);
        // Iterates a copy because restore removes entries. Entries at unloaded positions are left
        // in place.
        for (Entry e : new ArrayList<>(l.entries.values())) {
            if (filter.test(e) && level.isLoaded(e.pos())) restore(level, e.pos());
        }
    }

    public static Collection<Entry> entries(ServerLevel level) {
        return Collections.unmodifiableCollection(get(level).entries.values());
    }

    /** True for an entry bound to a handle that is not live. */
    private static boolean isOrphan(Entry e) {
        // LIVE_HANDLES is memory-only, so after a restart every handle-bound entry counts as
        // orphaned.
        return e.handle().isPresent() && !LIVE_HANDLES.contains(e.handle().get());
    }

    /**
     * Every {@link SystemValues.Ledger#CHECK_TICKS} ticks, restores watched entries in loaded chunks whose expiry has passed or whose
     * handle is no longer live.
     */
    private static void tick(ServerLevel level) {
        // Math.max guards against a zero interval.
        if (level.getGameTime() % Math.max(1, SystemValues.Ledger.CHECK_TICKS.i()) != 0) return;
        // This does not create a ledger, so levels that never staged a change cost nothing here.
        WorldChangeLedger l = level.getDataStorage().get(TYPE);
        if (l == null || l.watched.isEmpty()) return;
        long now = level.getGameTime();
        // Iterates a copy because restore removes from watched.
        for (BlockPos p : new ArrayList<>(l.watched)) {
            var e = l.entries.get(p);
            if (e == null) continue;
            // Positions that are not loaded stay watched. The chunk-load check picks them up
            // later.
            if ((e.expiry() <= now || isOrphan(e)) && level.isLoaded(p)) restore(level, p);
        }
    }

    /**
     * When a chunk loads, restores its watched entries whose expiry has passed or whose handle is no longer live. The restore is
     * scheduled on the server rather than run inside the chunk-load callback.
     */
    private static void chunkLoaded(ServerLevel level, ChunkAccess chunk) {
        WorldChangeLedger l = level.getDataStorage().get(TYPE);
        if (l == null) return;
        var list = l.byChunk.get(chunk.getPos().pack());
        if (list == null || list.isEmpty()) return;
        // Snapshot the watched positions, since restore() mutates the indexes.
        List<BlockPos> watchedInChunk = new ArrayList<>();
        // Only watched positions can need restoring. Entries with no expiry and no handle are
        // skipped.
        for (BlockPos p : list) if (l.watched.contains(p)) watchedInChunk.add(p);
        if (watchedInChunk.isEmpty()) return;
        MinecraftServer server = level.getServer();
        server.schedule(server.wrapRunnable(() -> {
            // The time is read when the task runs, not when the chunk loaded.
            long now = level.getGameTime();
            for (BlockPos p : watchedInChunk) {
                // The entry is read again because it may have been restored, forgotten or
                // re-staged before the task ran.
                var e = l.entries.get(p);
                if (e == null) continue;
                if ((e.expiry() <= now || isOrphan(e)) && level.isLoaded(p)) restore(level, p);
            }
        }));
    }

    private static void serverStarted(MinecraftServer server) {
        // With this off, handle-bound entries are still restored by the tick check, since their
        // handles are no longer live.
        if (!SystemValues.Ledger.RESTORE_ON_START.on()) return;
        for (ServerLevel level : server.getAllLevels()) {
            WorldChangeLedger l = level.getDataStorage().get(TYPE);
            if (l == null || l.entries.isEmpty()) continue;
            int n = 0;
            for (Entry e : new ArrayList<>(l.entries.values())) {
                // Restored when expired or orphaned; handles do not survive a restart, so any handle-bound entry is orphaned here.
                if ((!isOrphan(e) && e.expiry() > level.getGameTime()) || !level.isLoaded(e.pos())) continue;
                restore(level, e.pos());
                n++;
            }
            if (n > 0 && SystemValues.Ledger.LOG_RESTORES.on())
                Fwip.LOGGER.info("World Change Ledger restored {} block(s) in {}", n, level.dimension().identifier());
        }
    }

    private static Optional<CompoundTag> saveBlockEntity(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // saveWithFullMetadata includes the id and position, so the tag loads back via BlockEntity.loadStatic.
        return be == null ? Optional.empty() : Optional.of(be.saveWithFullMetadata(level.registryAccess()));
    }

    /** Replaces a recorded entry's block entity snapshot. No-op if {@code pos} is not recorded. */
    public static void updateBlockEntity(ServerLevel level, BlockPos pos, @Nullable CompoundTag blockEntity) {
        WorldChangeLedger l = get(level);
        var e = l.entries.get(pos);
        if (e == null) return;
        l.unindex(pos);
        // Passing null clears the snapshot, so a later restore sets the original state without
        // loading a block entity.
        l.index(new Entry(e.pos(), e.original(), Optional.ofNullable(blockEntity), e.placed(), e.owner(), e.expiry(), e.handle()));
        l.setDirty();
    }

    /** Replaces a recorded entry's original state and block entity snapshot. No-op if {@code pos} is not recorded. */
    public static void updateOriginal(ServerLevel level, BlockPos pos, BlockState original, @Nullable CompoundTag blockEntity) {
        WorldChangeLedger l = get(level);
        var e = l.entries.get(pos);
        if (e == null) return;
        l.unindex(pos);
        // This changes what restore returns the block to, while the placed state, owner, expiry
        // and handle are kept.
        l.index(new Entry(e.pos(), original, Optional.ofNullable(blockEntity), e.placed(), e.owner(), e.expiry(), e.handle()));
        l.setDirty();
    }
}
