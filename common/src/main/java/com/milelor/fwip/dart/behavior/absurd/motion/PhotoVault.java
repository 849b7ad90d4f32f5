/*
 * Keeps a persistent record of every photograph, keyed by photo UUID, in the overworld's saved
 * data, so all dimensions share one vault. Entries are written by putEntity and putItem and moved
 * by seen. They are removed by releaseItem, takeForRelease, remove and tick, and marked expired by
 * expire. Item entries carry their prisoners, while entity entries store an empty list. Two static
 * maps, LOADED and DROPPED, hold live entity and item instances. They are never saved and are
 * cleared on server stop. init wires the 20-tick tick loop and the item join and leave tracking.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Every photograph on record, in entity form or as an item, saved with the overworld and ticked
 * from the server.
 */
public final class PhotoVault extends SavedData {

    /** One exposure and where it was last recorded. */
    public record Entry(
            UUID photo,
            Optional<UUID> owner,
            long createdAt,
            long releaseAt,
            boolean item,
            ResourceKey<Level> dim,
            Vec3 pos,
            List<Photo.Prisoner> prisoners,
            boolean expired,
            int rotation) {
        /**
         * item, prisoners, expired and rotation are optional with defaults, so a minimal record of
         * photo, times, dimension and position still decodes.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        UUIDUtil.CODEC.fieldOf("photo").forGetter(Entry::photo),
                        UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(Entry::owner),
                        Codec.LONG.fieldOf("created_at").forGetter(Entry::createdAt),
                        Codec.LONG.fieldOf("release_at").forGetter(Entry::releaseAt),
                        Codec.BOOL.optionalFieldOf("item", false).forGetter(Entry::item),
                        Level.RESOURCE_KEY_CODEC.fieldOf("dim").forGetter(Entry::dim),
                        Vec3.CODEC.fieldOf("pos").forGetter(Entry::pos),
                        Photo.Prisoner.CODEC.listOf().optionalFieldOf("prisoners", List.of()).forGetter(Entry::prisoners),
                        Codec.BOOL.optionalFieldOf("expired", false).forGetter(Entry::expired),
                        Codec.INT.optionalFieldOf("rotation", 0).forGetter(Entry::rotation))
                .apply(instance, Entry::new));

        /**
         * Copy that changes only the dimension and position.
         */
        Entry at(ResourceKey<Level> dim, Vec3 pos) {
            return new Entry(photo, owner, createdAt, releaseAt, item, dim, pos, prisoners, expired, rotation);
        }

        /**
         * Copy that keeps every field but sets expired to true.
         */
        Entry expire() {
            return new Entry(photo, owner, createdAt, releaseAt, item, dim, pos, prisoners, true, rotation);
        }
    }

    /**
     * Saves the vault as a plain list of entries in map order. Loading rebuilds the map through
     * the private constructor.
     */
    private static final Codec<PhotoVault> CODEC = Entry.CODEC
            .listOf()
            .xmap(PhotoVault::new, vault -> List.copyOf(vault.entries.values()));

    public static final SavedDataType<PhotoVault> TYPE = new SavedDataType<>(
            Fwip.id("camera_photos"), PhotoVault::new, CODEC, null);

    /**
     * A LinkedHashMap keeps entries in the order first added. Replacing an existing id keeps its
     * place, so saves and all() list entries in a stable order.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /**
     * Static, so it is shared by every level and cleared in onServerStopped rather than saved.
     */
    private static final Map<UUID, PhotographEntity> LOADED = new HashMap<>();
    /* Photographs lying in the world as item entities, keyed by photo id. */
    private static final Map<UUID, ItemEntity> DROPPED = new HashMap<>();

    public PhotoVault() {}

    /**
     * If a saved list holds the same photo id twice, the later entry wins.
     */
    private PhotoVault(List<Entry> list) {
        for (Entry entry : list) {
            entries.put(entry.photo(), entry);
        }
    }

    public static PhotoVault get(MinecraftServer server) {
        // Always uses the overworld's storage, whichever level asks. computeIfAbsent makes an
        // empty vault when none is saved yet.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static PhotoVault get(ServerLevel level) {
        return get(level.getServer());
    }

    static void init() {
        FwipServerHooks.onServerTick(server -> {
            // Runs one pass every 20 server ticks. Tick 40 runs and tick 41 skips.
            if (server.getTickCount() % 20 != 0) return;
            get(server).tick(server);
        });
        /* A photograph item entering a level is tracked and its position recorded. */
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            if (entity instanceof ItemEntity item && level instanceof ServerLevel sl) {
                Photo.Item data = item.getItem().get(AbsurdMotion.PHOTO.get());
                if (data != null) {
                    // A newer item entity for the same photo replaces the one tracked before.
                    DROPPED.put(data.photo(), item);
                    get(sl).seen(data.photo(), sl, item.position());
                }
            }
            return true;
        });
        FwipServerHooks.onEntityLeave((entity, level) -> {
            if (entity instanceof ItemEntity item) {
                Photo.Item data = item.getItem().get(AbsurdMotion.PHOTO.get());
                // The identity check stops an older item leaving from untracking a newer one
                // registered under the same photo id.
                if (data != null && DROPPED.get(data.photo()) == item) {
                    DROPPED.remove(data.photo());
                }
            }
        });
        FwipServerHooks.onServerStopped(server -> {
            // The static maps would otherwise keep entities from a stopped server into the next
            // one.
            LOADED.clear();
            DROPPED.clear();
        });
    }

    public @Nullable Entry entry(UUID photo) {
        // Null when the photo has no record.
        return entries.get(photo);
    }

    /** Unexpired photographs belonging to one owner, oldest first. */
    public List<Entry> ownedBy(UUID owner) {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries.values()) {
            // Entries with no owner are skipped.
            if (!entry.expired() && entry.owner().isPresent() && entry.owner().get().equals(owner)) {
                out.add(entry);
            }
        }
        // List.sort is stable, so photographs with the same createdAt keep their vault order.
        out.sort(Comparator.comparingLong(Entry::createdAt));
        return out;
    }

    /** Every record held, whatever state the entry is in. */
    public List<Entry> all() {
        // An unmodifiable snapshot, so later vault changes do not show in it.
        return List.copyOf(entries.values());
    }

    /* --- Loaded photograph entities by photo id. --- */

    static void loaded(UUID photo, PhotographEntity entity) {
        // A later entity for the same photo replaces the earlier one.
        LOADED.put(photo, entity);
    }

    static void unloaded(UUID photo, PhotographEntity entity) {
        // Only removes the mapping if it still points at this entity, so a replacement that loaded
        // first is kept.
        if (LOADED.get(photo) == entity) LOADED.remove(photo);
    }

    static @Nullable PhotographEntity loadedEntity(UUID photo) {
        PhotographEntity entity = LOADED.get(photo);
        // A removed entity left in the map is reported as not loaded.
        return entity != null && !entity.isRemoved() ? entity : null;
    }

    /* --- Entry writes. --- */

    void putEntity(UUID photo, Optional<UUID> owner, long createdAt, long releaseAt, ServerLevel level, Vec3 pos, int rotation) {
        // The expired flag carries over, so re-recording a photo never clears an expiry. Entity
        // entries store no prisoners.
        Entry old = entries.get(photo);
        boolean expired = old != null && old.expired();
        entries.put(photo, new Entry(photo, owner, createdAt, releaseAt, false, level.dimension(), pos, List.of(), expired, rotation));
        setDirty();
    }

    void putItem(UUID photo, Optional<UUID> owner, long createdAt, long releaseAt, ServerLevel level, Vec3 pos, List<Photo.Prisoner> prisoners, int rotation) {
        Entry old = entries.get(photo);
        boolean expired = old != null && old.expired();
        // Stores an unmodifiable copy, so later changes to the caller's list cannot alter the
        // entry.
        entries.put(photo, new Entry(photo, owner, createdAt, releaseAt, true, level.dimension(), pos, List.copyOf(prisoners), expired, rotation));
        setDirty();
    }

    /** An item photograph's prisoners, or null unless it is an unexpired item entry. */
    @Nullable List<Photo.Prisoner> takePrisoners(UUID photo) {
        Entry entry = entries.get(photo);
        // Entity entries, expired items and unknown ids all give null.
        if (entry == null || !entry.item() || entry.expired()) return null;
        // Leaves the entry in place. Only releaseItem, takeForRelease, remove and tick delete
        // entries.
        return entry.prisoners();
    }

    /** Records a new position once the photograph changed dimension or moved a block or more. */
    void seen(UUID photo, ServerLevel level, Vec3 pos) {
        Entry entry = entries.get(photo);
        if (entry == null) return;
        // Skips small moves in the same dimension. Going from x 0 to x 0.5 is a squared distance
        // of 0.25, below 1, so nothing is written.
        if (entry.dim() == level.dimension() && entry.pos().distanceToSqr(pos) < 1.0) return;
        entries.put(photo, entry.at(level.dimension(), pos));
        setDirty();
    }

    void remove(UUID photo) {
        // Marks the vault dirty only when an entry was actually removed.
        if (entries.remove(photo) != null) setDirty();
    }

    /**
     * Ends the exposure: a loaded photograph entity fades out; otherwise the entry is marked expired
     * and an item photograph releases its prisoners.
     */
    void expire(MinecraftServer server, UUID photo) {
        Entry entry = entries.get(photo);
        if (entry == null) return;
        PhotographEntity ent = loadedEntity(photo);
        // While the entity is loaded, this method leaves the entry untouched and hands the ending
        // to the entity's fadeOut.
        if (ent != null && ent.level() instanceof ServerLevel level) {
            ent.fadeOut(level);
            return;
        }
        // The entry is marked expired before the release is tried. If the release must wait, tick
        // finds the expired item and retries it every pass.
        entries.put(photo, entry.expire());
        setDirty();
        if (entry.item()) {
            ServerLevel level = server.getLevel(entry.dim());
            // If the dimension is not available, nothing is released now. tick also skips entries
            // whose level is missing.
            if (level != null) releaseItem(level, photo);
        }
    }

    public boolean isExpired(UUID photo) {
        Entry entry = entries.get(photo);
        return entry != null && entry.expired();
    }

    /* --- Runs every 20 ticks: releases due item photographs and forgets unloaded entity photographs
    a day past their release. --- */

    private void tick(MinecraftServer server) {
        if (entries.isEmpty()) return;
        // Iterates over a copy because releaseItem and the removal below change entries during the
        // loop.
        for (Entry entry : new ArrayList<>(entries.values())) {
            ServerLevel level = server.getLevel(entry.dim());
            if (level == null) continue;
            // Time comes from each entry's own level.
            long now = level.getGameTime();
            if (entry.item()) {
                // Expired items are retried every pass whatever their release time. Others wait
                // until the time is reached, so with releaseAt 1000, tick 999 waits and tick 1000
                // releases.
                if (!entry.expired() && now < entry.releaseAt()) continue;
                releaseItem(level, entry.photo());
            } else if (loadedEntity(entry.photo()) == null && now > entry.releaseAt() + 24000) {
                entries.remove(entry.photo());
                setDirty();
            }
        }
    }

    /**
     * Releases an item photograph's prisoners where it lies, preferring the dropped item's current
     * position, once that spot is loaded.
     */
    void releaseItem(ServerLevel level, UUID photo) {
        Entry entry = entries.get(photo);
        if (entry == null || !entry.item()) return;
        // The recorded position is used only to test loading, by the block that contains it.
        BlockPos at = BlockPos.containing(entry.pos());
        // The entry stays as it is, so a later tick or expire call tries again.
        if (!level.isLoaded(at)) {
            /* Wait until the spot is loaded. */
            return;
        }
        // The entry is removed before the release, so a repeated call finds nothing and releases
        // nothing twice.
        entries.remove(photo);
        setDirty();
        ItemEntity dropped = DROPPED.remove(photo);
        Vec3 pos = entry.pos();
        // The dropped item's live position is used over the recorded one, and the item is
        // discarded so the photograph does not remain after its prisoners are out.
        if (dropped != null && !dropped.isRemoved()) {
            pos = dropped.position();
            dropped.discard();
        }
        // Passes the entry's rotation with the chosen position to CameraDart's releaseAll.
        CameraDart.get().releaseAll(level, entry.prisoners(), pos, Direction.NORTH, null, entry.rotation());
    }

    /** Removes a photograph and returns its prisoners to release; entity photographs store none. */
    @Nullable List<Photo.Prisoner> takeForRelease(UUID photo) {
        // Removes the entry whatever its type or expired state.
        Entry entry = entries.remove(photo);
        if (entry == null) return null;
        setDirty();
        // Entity entries give an empty list rather than null, so null means only that no entry
        // existed.
        return entry.item() ? entry.prisoners() : List.of();
    }
}
