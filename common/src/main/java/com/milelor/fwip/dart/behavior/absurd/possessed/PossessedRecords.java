/*
 * Keeps the saved records of possessed building pets and drives what happens to them when they
 * vanish, their owner dies or their house must be put down. Records live in overworld data storage
 * and are read and written through CODEC. Each pet's record holds its UUID, an optional owner, its
 * dimension, its packed chunk, a sitting flag and a release flag, and the data also keeps a
 * bounded set of tombstoned pet ids. The hooks registered by init do the work. Level ticks advance
 * queued place-down jobs, handle owner deaths on the overworld and, every 20 ticks, count how long
 * each pet's entity has been absent from a loaded chunk. Server start tombstones pets found in the
 * WorldChangeLedger that have no record. Chunk loads retry block restores that left ledger entries
 * behind. The static queues are shared by all levels and cleared when the server stops.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

public final class PossessedRecords extends SavedData {
    /**
     * One saved pet. chunk is ChunkPos.pack of the entity's block position, dimension is the level
     * identifier as a string, and releaseOnLoad marks a pet whose owner was cleared; while it is
     * set, put keeps the owner empty.
     */
    public record Pet(UUID pet, Optional<UUID> owner, String dimension, long chunk, boolean sitting,
            boolean releaseOnLoad) {
        /**
         * sitting and release_on_load fall back to false when absent from saved data, and owner is
         * left out when empty.
         */
        static final Codec<Pet> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("pet").forGetter(Pet::pet),
                UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(Pet::owner),
                Codec.STRING.fieldOf("dimension").forGetter(Pet::dimension),
                Codec.LONG.fieldOf("chunk").forGetter(Pet::chunk),
                Codec.BOOL.optionalFieldOf("sitting", false).forGetter(Pet::sitting),
                Codec.BOOL.optionalFieldOf("release_on_load", false).forGetter(Pet::releaseOnLoad))
                .apply(i, Pet::new));
    }

    /**
     * Pets are saved as a list in map order. On load the private constructor rebuilds the map, so
     * a later entry with the same pet id replaces an earlier one. Tombstones may be absent and
     * then load as empty.
     */
    private static final Codec<PossessedRecords> CODEC = RecordCodecBuilder.create(i -> i.group(
            Pet.CODEC.listOf().fieldOf("pets").forGetter(r -> List.copyOf(r.pets.values())),
            UUIDUtil.CODEC.listOf().optionalFieldOf("tombstones", List.of())
                    .forGetter(r -> List.copyOf(r.tombstones)))
            .apply(i, PossessedRecords::new));
    /**
     * get finds or creates this through computeIfAbsent on the overworld's storage, and the
     * no-argument constructor gives an empty record set.
     */
    public static final SavedDataType<PossessedRecords> TYPE = new SavedDataType<>(Fwip.id("possessed_buildings"),
            PossessedRecords::new, CODEC, null);
    /**
     * Cap on tombstones; adding a 513th id evicts the oldest one.
     */
    private static final int MAX_TOMBSTONES = 512;
    /**
     * Keyed by pet UUID in insertion order, so petOf and ownerHasPet return the first matching
     * record when an owner has several.
     */
    private final Map<UUID, Pet> pets = new LinkedHashMap<>();
    /** Pets that are gone for good, oldest first. */
    private final LinkedHashSet<UUID> tombstones = new LinkedHashSet<>();
    /**
     * Ticks each pet has counted as absent while its chunk's entities were loaded. It is not part
     * of CODEC, so counts restart from zero after a reload.
     */
    private final Map<UUID, Integer> missing = new HashMap<>();

    /**
     * State captured for placeDownLater. placedSoFar of 0 or more resumes a placement at origin
     * with that many blocks already down; a negative value lets SitSpots.inPlace choose the spot.
     */
    record Snapshot(UUID pet, BuildingShape shape, int rot, BlockPos origin, List<BlockPos> home,
            List<BuildingWorld.Hanging> hanging, boolean sitting, boolean lifting, int placedSoFar,
            BuildingWorld.Mode placeMode) {}

    /**
     * Progress of one place-down spread over ticks. spot stays null until the first placeDown call
     * sets it up, next is the next shape index to place, and notified is how many of placed have
     * been passed to notifyPlaced.
     */
    private static final class Job {
        final ServerLevel level;
        final Snapshot s;
        @Nullable BlockPos spot;
        int next;
        int notified;
        final List<BlockPos> placed = new ArrayList<>();

        Job(ServerLevel level, Snapshot s) {
            this.level = level;
            this.s = s;
        }
    }

    /**
     * Copy-on-write, so levelTick can remove finished jobs while it iterates the list.
     */
    private static final List<Job> PLACE_DOWN = new CopyOnWriteArrayList<>();
    /**
     * Player UUIDs from the death hook, handled on the next overworld tick.
     */
    private static final Set<UUID> OWNER_DEATHS = ConcurrentHashMap.newKeySet();
    /**
     * Pets whose taken blocks could not all be restored yet; chunkLoaded retries them.
     */
    private static final Set<UUID> PENDING_RESTORE = ConcurrentHashMap.newKeySet();

    public PossessedRecords() {}

    /**
     * Used by CODEC when loading.
     */
    private PossessedRecords(List<Pet> list, List<UUID> dead) {
        for (Pet p : list) pets.put(p.pet(), p);
        tombstones.addAll(dead);
    }

    public static PossessedRecords get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * The death hook only records player UUIDs and returns true, leaving the real work to
     * levelTick. Clearing the static sets on stop keeps jobs and ids from carrying over into the
     * next server started in the same process.
     */
    static void init() {
        FwipServerHooks.onLevelTick(PossessedRecords::levelTick);
        FwipServerHooks.onServerStarted(PossessedRecords::serverStarted);
        FwipServerHooks.onChunkLoad(PossessedRecords::chunkLoaded);
        FwipServerHooks.onDeath((entity, source) -> {
            if (entity instanceof ServerPlayer p) OWNER_DEATHS.add(p.getUUID());
            return true;
        });
        FwipServerHooks.onServerStopped(s -> {
            PLACE_DOWN.clear();
            OWNER_DEATHS.clear();
            PENDING_RESTORE.clear();
        });
    }

    public @Nullable Pet pet(UUID pet) {
        return pets.get(pet);
    }

    public boolean isTombstoned(UUID pet) {
        return tombstones.contains(pet);
    }

    public boolean ownerHasPet(UUID owner) {
        for (Pet p : pets.values()) if (p.owner().isPresent() && p.owner().get().equals(owner)) return true;
        return false;
    }

    public Optional<UUID> petOf(UUID owner) {
        for (Pet p : pets.values())
            if (p.owner().isPresent() && p.owner().get().equals(owner)) return Optional.of(p.pet());
        return Optional.empty();
    }

    public int size() {
        return pets.size();
    }

    /**
     * Creates or replaces the record from the live entity. sitting comes from Phase.SAT. If the
     * old record was flagged for release, the owner stays empty and the flag stays set; otherwise
     * the owner comes from the entity's owner reference. Untombstoning lets a pet that comes back
     * count as known again.
     */
    void put(PossessedBuildingEntity e) {
        Pet old = pets.get(e.getUUID());
        boolean released = old != null && old.releaseOnLoad();
        Optional<UUID> owner =
                released || e.getOwnerReference() == null ? Optional.empty() : Optional.of(e.getOwnerReference().getUUID());
        pets.put(e.getUUID(), new Pet(e.getUUID(), owner, e.level().dimension().identifier().toString(),
                ChunkPos.pack(e.blockPosition()), e.phase() == PossessedBuildingEntity.Phase.SAT, released));
        tombstones.remove(e.getUUID());
        setDirty();
    }

    /**
     * Ignores unknown pets. It writes a new record and marks the data dirty only when the chunk or
     * dimension changed, but it always resets the absence counter.
     */
    void touch(PossessedBuildingEntity e) {
        Pet p = pets.get(e.getUUID());
        if (p == null) return;
        long chunk = ChunkPos.pack(e.blockPosition());
        String dim = e.level().dimension().identifier().toString();
        if (p.chunk() != chunk || !p.dimension().equals(dim)) {
            pets.put(p.pet(), new Pet(p.pet(), p.owner(), dim, chunk, p.sitting(), p.releaseOnLoad()));
            setDirty();
        }
        missing.remove(p.pet());
    }

    /**
     * With no record it falls back to put, which takes sitting from the entity's phase rather than
     * from the argument.
     */
    void setSitting(PossessedBuildingEntity e, boolean sitting) {
        Pet p = pets.get(e.getUUID());
        if (p == null) {
            put(e);
            return;
        }
        pets.put(p.pet(), new Pet(p.pet(), p.owner(), p.dimension(), ChunkPos.pack(e.blockPosition()), sitting,
                p.releaseOnLoad()));
        setDirty();
    }

    /**
     * Only drops the record; it does not tombstone.
     */
    void remove(UUID pet) {
        if (pets.remove(pet) != null) setDirty();
        missing.remove(pet);
    }

    /**
     * Re-adding an id already present keeps its old place in the order, so it may still be evicted
     * early. The loop drops from the front, which is the oldest insertion.
     */
    private void tombstone(UUID pet) {
        tombstones.add(pet);
        while (tombstones.size() > MAX_TOMBSTONES) {
            Iterator<UUID> it = tombstones.iterator();
            it.next();
            it.remove();
        }
        setDirty();
    }

    /**
     * Runs for every level. Without a PossessedBuildingDart config the budgets default to 2048
     * placements and 4096 notifications per tick. Owner deaths are handled only on the overworld,
     * so each one is handled once. An owner who is already back and alive is skipped. Each id is
     * removed one by one from a copy, so ids added during the loop wait for the next tick. The
     * lost check runs every 20 game ticks with a step of 20, so missing counts ticks.
     */
    static void levelTick(ServerLevel level) {
        if (!PLACE_DOWN.isEmpty()) {
            PossessedBuildingDart d = PossessedBuildingDart.get();
            int budget = d == null ? 2048 : d.movePerTick();
            int notify = d == null ? 4096 : d.notifyPerTick();
            for (Job j : PLACE_DOWN) if (j.level == level && placeDown(j, budget, notify)) PLACE_DOWN.remove(j);
        }
        MinecraftServer server = level.getServer();
        if (level == server.overworld() && !OWNER_DEATHS.isEmpty()) {
            for (UUID id : List.copyOf(OWNER_DEATHS)) {
                OWNER_DEATHS.remove(id);
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p == null || p.isDeadOrDying()) ownerDied(server, id);
            }
        }
        if (level.getGameTime() % 20 != 0) return;
        PossessedRecords rec = get(server);
        if (rec.pets.isEmpty()) return;
        rec.checkLost(level, 20, false);
    }

    /**
     * Only pets recorded in this level's dimension are checked. A live entity, or a chunk whose
     * entities are not loaded, resets the counter, so pets in unloaded chunks are never declared
     * lost by the normal tick. Otherwise the step is added. For example, with step 20 and the
     * default threshold of 200, the tenth absent check in a row calls lost. force skips the chunk
     * check and treats every absent pet as past the threshold.
     */
    void checkLost(ServerLevel level, int step, boolean force) {
        String dim = level.dimension().identifier().toString();
        PossessedBuildingDart cfg = PossessedBuildingDart.get();
        int after = cfg == null ? 200 : cfg.lostAfter();
        for (Pet p : List.copyOf(pets.values())) {
            if (!p.dimension().equals(dim)) continue;
            Entity e = level.getEntity(p.pet());
            if (e instanceof PossessedBuildingEntity && !e.isRemoved()) {
                missing.remove(p.pet());
                continue;
            }
            if (!force && !level.areEntitiesLoaded(p.chunk())) {
                missing.remove(p.pet());
                continue;
            }
            int m = force ? after : missing.merge(p.pet(), step, Integer::sum);
            if (m >= after) lost(level, p);
        }
    }

    /**
     * Drops and tombstones the pet. A sitting pet's house stays where it stands and only its home
     * ledger entries are forgotten. Otherwise its taken blocks are restored, and if take entries
     * remain in this level the pet is queued for retry on chunk load. n is only used in the log
     * line.
     */
    private void lost(ServerLevel level, Pet p) {
        pets.remove(p.pet());
        missing.remove(p.pet());
        tombstone(p.pet());
        int n;
        if (p.sitting()) {
            n = forgetHomeEntries(level, p.pet());
        } else {
            n = BuildingWorld.restoreTaken(level, p.pet());
            if (hasTaken(level, p.pet())) PENDING_RESTORE.add(p.pet());
        }
        Fwip.LOGGER.info(
                "Possessed building {} could not be restored as an entity: its house was placed down ({} blocks)",
                p.pet(), n);
    }

    /**
     * Positions are gathered first and forgotten afterwards, so the ledger is not changed while
     * its entries are being iterated. Returns how many were forgotten.
     */
    private static int forgetHomeEntries(ServerLevel level, java.util.UUID pet) {
        String owner = BuildingWorld.homeOwner(pet);
        List<BlockPos> mine = new ArrayList<>();
        for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(level))
            if (owner.equals(e.owner())) mine.add(e.pos());
        for (BlockPos p : mine) WorldChangeLedger.forget(level, p);
        return mine.size();
    }

    private static boolean hasTaken(ServerLevel level, java.util.UUID pet) {
        String owner = BuildingWorld.takeOwner(pet);
        for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(level))
            if (owner.equals(e.owner())) return true;
        return false;
    }

    /**
     * Deferred with execute so it runs as a separate server task. The restore is retried only in
     * the level that loaded the chunk, but the pet stays queued until no level has take entries
     * for it.
     */
    private static void chunkLoaded(ServerLevel level, ChunkAccess chunk) {
        if (PENDING_RESTORE.isEmpty()) return;
        level.getServer().execute(() -> {
            for (java.util.UUID pet : List.copyOf(PENDING_RESTORE)) {
                BuildingWorld.restoreTaken(level, pet);
                boolean left = false;
                for (ServerLevel l : level.getServer().getAllLevels()) left |= hasTaken(l, pet);
                if (!left) PENDING_RESTORE.remove(pet);
            }
        });
    }

    /**
     * For each level, collects the pets named by ledger owners; BuildingWorld.petOf gives null for
     * owners that are not pets. Each pet without a record is tombstoned, its home entries are
     * forgotten and its taken blocks are restored. It is queued if any take entries remain. Pets
     * that have a record are left alone.
     */
    private static void serverStarted(MinecraftServer server) {
        PossessedRecords rec = get(server);
        for (ServerLevel level : server.getAllLevels()) {
            Set<java.util.UUID> seen = new HashSet<>();
            for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(level)) {
                java.util.UUID pet = BuildingWorld.petOf(e.owner());
                if (pet != null) seen.add(pet);
            }
            for (java.util.UUID pet : seen) {
                if (rec.pets.containsKey(pet)) continue;
                rec.tombstone(pet);
                forgetHomeEntries(level, pet);
                int n = BuildingWorld.restoreTaken(level, pet);
                if (hasTaken(level, pet)) PENDING_RESTORE.add(pet);
                Fwip.LOGGER.info(
                        "Possessed building {} had no record: its house was placed down at home ({} blocks)", pet, n);
            }
        }
    }

    /**
     * The record is removed and tombstoned at once, but the blocks are handled on later ticks of
     * the given level.
     */
    static void placeDownLater(ServerLevel level, Snapshot s) {
        PossessedRecords rec = get(level.getServer());
        rec.remove(s.pet());
        rec.tombstone(s.pet());
        PLACE_DOWN.add(new Job(level, s));
    }

    /**
     * Returns true when the job is finished. The first call sets up and then falls through to
     * placing in the same call. Sitting ends after forgetting home. Lifting also restores taken
     * blocks. An empty shape ends at once. A resumed placement clamps next to the shape size
     * (placedSoFar 40 with 30 blocks gives 30) and re-adds the earlier positions so they are
     * notified too.
     */
    private static boolean placeDown(Job j, int budget, int notify) {
        ServerLevel level = j.level;
        Snapshot s = j.s;
        if (j.spot == null) {
            PossessedRecords rec = get(level.getServer());
            rec.remove(s.pet());
            rec.tombstone(s.pet());
            if (s.sitting()) {
                BuildingWorld.forgetHome(level, s.home(), s.pet());
                return true;
            }
            if (s.lifting()) {
                BuildingWorld.forgetHome(level, s.home(), s.pet());
                BuildingWorld.restoreTaken(level, s.pet());
                if (hasTaken(level, s.pet())) PENDING_RESTORE.add(s.pet());
                return true;
            }
            if (s.shape().isEmpty()) return true;
            if (s.placedSoFar() >= 0) {
                j.spot = s.origin();
                j.next = Math.min(s.placedSoFar(), s.shape().size());
                if (s.placeMode() == BuildingWorld.Mode.HOME) forgetHomeEntries(level, s.pet());
                for (int i = 0; i < j.next; i++)
                    j.placed.add(BuildingWorld.worldPos(s.shape(), i, j.spot, s.rot()));
            } else {
                j.spot = SitSpots.inPlace(level, s.shape(), s.rot(), s.origin(), s.pet());
            }
        }
        // Places up to budget blocks per call. The long sum keeps next plus Integer.MAX_VALUE from
        // overflowing in testRunPending. With 5000 blocks and a budget of 2048, calls cover 0 to
        // 2047, 2048 to 4095 and 4096 to 4999. Notifying starts only on the call after that,
        // because placing always returns false. The taken entry for the home position with the
        // same index is forgotten as each block is placed.
        int n = s.shape().size();
        if (j.next < n) {
            int to = (int) Math.min(n, (long) j.next + budget);
            for (int i = j.next; i < to; i++) {
                if (i < s.home().size()) BuildingWorld.forgetTakenAt(level, s.home().get(i), s.pet());
                BlockPos p = BuildingWorld.placeOne(level, s.shape(), i, j.spot, s.rot(), s.pet(), null,
                        BuildingWorld.Mode.PERMANENT);
                if (p != null) j.placed.add(p);
            }
            j.next = to;
            return false;
        }
        // Passes placed positions to notifyPlaced in slices of notify per call, again with a long
        // sum against overflow.
        if (j.notified < j.placed.size()) {
            int to = (int) Math.min(j.placed.size(), (long) j.notified + notify);
            BuildingWorld.notifyPlaced(level, j.placed.subList(j.notified, to));
            j.notified = to;
            if (to < j.placed.size()) return false;
        }
        // Runs once all placing and notifying is done. hangBack receives a mutable copy of the
        // hanging list.
        BuildingWorld.forgetTaken(level, s.home(), s.pet());
        BuildingWorld.hangBack(level, new ArrayList<>(s.hanging()), s.shape(), j.spot, s.rot());
        return true;
    }

    /**
     * Only the owner's first pet is handled. Its owner is cleared and releaseOnLoad is set, so a
     * later put keeps it ownerless. The entity is told only if it is alive and loaded in some
     * level. Otherwise the flag takes effect when the entity next writes its record.
     */
    private static void ownerDied(MinecraftServer server, UUID owner) {
        PossessedRecords rec = get(server);
        Optional<UUID> id = rec.petOf(owner);
        if (id.isEmpty()) return;
        Pet p = rec.pets.get(id.get());
        rec.pets.put(p.pet(), new Pet(p.pet(), Optional.empty(), p.dimension(), p.chunk(), p.sitting(), true));
        rec.setDirty();
        for (ServerLevel level : server.getAllLevels())
            if (level.getEntity(p.pet()) instanceof PossessedBuildingEntity pet && pet.isAlive()) {
                pet.ownerDied();
                return;
            }
    }

    /**
     * Returns false when the owner has no pet; otherwise it clears the owner as disown does.
     */
    boolean releaseWhenLoaded(UUID owner) {
        Optional<UUID> id = petOf(owner);
        if (id.isEmpty()) return false;
        disown(id.get());
        return true;
    }

    /**
     * && binds tighter than ||, so it returns early for an unknown pet or one that is already
     * ownerless and flagged, which avoids a needless setDirty.
     */
    void disown(UUID pet) {
        Pet p = pets.get(pet);
        if (p == null || p.owner().isEmpty() && p.releaseOnLoad()) return;
        pets.put(p.pet(), new Pet(p.pet(), Optional.empty(), p.dimension(), p.chunk(), p.sitting(), true));
        setDirty();
    }

    /**
     * Forces every absent pet in the level to be lost at once, including those in unloaded chunks;
     * the step of 0 is unused under force.
     */
    public static void testCheckLost(ServerLevel level) {
        get(level.getServer()).checkLost(level, 0, true);
    }

    public static void testOwnerDied(MinecraftServer server, UUID owner) {
        ownerDied(server, owner);
    }

    /**
     * Runs each of this level's jobs to completion in one call, with no limit on blocks or
     * notifications.
     */
    public static void testRunPending(ServerLevel level) {
        for (Job j : PLACE_DOWN)
            if (j.level == level) {
                PLACE_DOWN.remove(j);
                while (!placeDown(j, Integer.MAX_VALUE, Integer.MAX_VALUE)) {
                }
            }
    }
}
