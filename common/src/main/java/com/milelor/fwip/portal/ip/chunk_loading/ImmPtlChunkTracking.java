package com.milelor.fwip.portal.ip.chunk_loading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Which chunks each player watches, across dimensions: the squares of its {@link ChunkVisibility} loaders.
 * A watched chunk counts as loaded to the player once the server has it loaded. The squares around portal
 * destinations are kept loaded with an {@link ImmPtlChunkTickets} ticket while a player watches them.
 *
 * <p>A player's set is recomputed every 13 ticks (in the slot its id gives), or on the next tick when
 * {@link PlayerInfo#shouldUpdateImmediately} is set, or at once through {@link #immediatelyUpdateForPlayer}.
 */
public final class ImmPtlChunkTracking {
    private ImmPtlChunkTracking() {
    }

    /** One player's tracking state. */
    public static final class PlayerInfo {
        /** Recompute this player's chunks on the next tick. */
        public boolean shouldUpdateImmediately;
        /** How many of the watched chunks are loaded to the player. */
        public int loadedChunks;
        /** The dimensions the player watches chunks in. */
        public final Set<ResourceKey<Level>> visibleDimensions = new HashSet<>();
        /** The loaders whose tickets this player holds. */
        private final List<ChunkVisibility.ChunkLoader> heldLoaders = new ArrayList<>();
        /** Watched chunks per dimension. */
        private final Map<ResourceKey<Level>, Set<ChunkPos>> watched = new HashMap<>();
    }

    /** One player's view of one chunk. */
    public static final class PlayerWatchRecord {
        /** Chebyshev distance, in chunks, to the nearest loader center covering the chunk. */
        public int distanceToSource;
        public boolean isLoadedToPlayer;

        PlayerWatchRecord(int distanceToSource) {
            this.distanceToSource = distanceToSource;
        }
    }

    private static final Map<ServerPlayer, PlayerInfo> PLAYER_INFO = new IdentityHashMap<>();
    private static final Map<ResourceKey<Level>, Map<ChunkPos, Map<ServerPlayer, PlayerWatchRecord>>> RECORDS = new HashMap<>();

    public static PlayerInfo getPlayerInfo(ServerPlayer player) {
        return PLAYER_INFO.computeIfAbsent(player, p -> new PlayerInfo());
    }

    public static boolean isPlayerWatchingChunk(ServerPlayer player, ResourceKey<Level> dim, int x, int z) {
        Map<ServerPlayer, PlayerWatchRecord> map = getWatchRecordForChunk(dim, x, z);
        PlayerWatchRecord r = map == null ? null : map.get(player);
        return r != null && r.isLoadedToPlayer;
    }

    /** The players watching a chunk, with their records; null when nobody does. */
    public static @Nullable Map<ServerPlayer, PlayerWatchRecord> getWatchRecordForChunk(ResourceKey<Level> dim, int x, int z) {
        Map<ChunkPos, Map<ServerPlayer, PlayerWatchRecord>> byChunk = RECORDS.get(dim);
        return byChunk == null ? null : byChunk.get(new ChunkPos(x, z));
    }

    public static void immediatelyUpdateForPlayer(ServerPlayer player) {
        updateForPlayer(player);
    }

    /** The end-of-tick hook. */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer p : new ArrayList<>(PLAYER_INFO.keySet())) {
            if (p.isRemoved() || !server.getPlayerList().getPlayers().contains(p)) forget(p);
        }
        long slot = server.overworld().getGameTime() % 13;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerInfo info = getPlayerInfo(p);
            if (info.shouldUpdateImmediately || p.getId() % 13 == slot) updateForPlayer(p);
            else refreshLoaded(p, info);
        }
    }

    /** Drops everything about all players (server stop). */
    public static void clear() {
        PLAYER_INFO.clear();
        RECORDS.clear();
    }

    private static void updateForPlayer(ServerPlayer player) {
        PlayerInfo info = getPlayerInfo(player);
        info.shouldUpdateImmediately = false;
        List<ChunkVisibility.ChunkLoader> loaders = new ArrayList<>();
        ChunkVisibility.foreachBaseChunkLoaders(player, loaders::add);

        // The square of every loader, with the smallest distance to a loader center per chunk.
        Map<ResourceKey<Level>, Map<ChunkPos, Integer>> now = new HashMap<>();
        for (ChunkVisibility.ChunkLoader l : loaders) {
            Map<ChunkPos, Integer> dist = now.computeIfAbsent(l.dimension(), k -> new HashMap<>());
            for (int dx = -l.radius(); dx <= l.radius(); dx++) {
                for (int dz = -l.radius(); dz <= l.radius(); dz++) {
                    dist.merge(new ChunkPos(l.x() + dx, l.z() + dz), Math.max(Math.abs(dx), Math.abs(dz)), Math::min);
                }
            }
        }

        // Forget the chunks no longer watched.
        for (Map.Entry<ResourceKey<Level>, Set<ChunkPos>> e : info.watched.entrySet()) {
            Map<ChunkPos, Integer> keep = now.get(e.getKey());
            for (ChunkPos key : e.getValue()) {
                if (keep == null || !keep.containsKey(key)) removeRecord(e.getKey(), key, player);
            }
        }
        info.watched.clear();
        for (Map.Entry<ResourceKey<Level>, Map<ChunkPos, Integer>> e : now.entrySet()) {
            Map<ChunkPos, Map<ServerPlayer, PlayerWatchRecord>> byChunk =
                    RECORDS.computeIfAbsent(e.getKey(), k -> new HashMap<>());
            Set<ChunkPos> set = new HashSet<>();
            for (Map.Entry<ChunkPos, Integer> c : e.getValue().entrySet()) {
                Map<ServerPlayer, PlayerWatchRecord> watchers = byChunk.computeIfAbsent(c.getKey(), k -> new IdentityHashMap<>());
                PlayerWatchRecord r = watchers.get(player);
                if (r == null) watchers.put(player, new PlayerWatchRecord(c.getValue()));
                else r.distanceToSource = c.getValue();
                set.add(c.getKey());
            }
            info.watched.put(e.getKey(), set);
        }
        info.visibleDimensions.clear();
        info.visibleDimensions.addAll(now.keySet());

        // Hold tickets on the portal destinations (every loader but the player's own), release the old ones.
        List<ChunkVisibility.ChunkLoader> indirect = loaders.subList(1, loaders.size());
        for (ChunkVisibility.ChunkLoader old : info.heldLoaders) {
            if (!indirect.contains(old)) ticket(player, old, false);
        }
        for (ChunkVisibility.ChunkLoader l : indirect) {
            if (!info.heldLoaders.contains(l)) ticket(player, l, true);
        }
        info.heldLoaders.clear();
        info.heldLoaders.addAll(indirect);
        refreshLoaded(player, info);
    }

    /** Marks the watched chunks the server has loaded by now. */
    private static void refreshLoaded(ServerPlayer player, PlayerInfo info) {
        int loaded = 0;
        for (Map.Entry<ResourceKey<Level>, Set<ChunkPos>> e : info.watched.entrySet()) {
            ServerLevel level = player.level().getServer().getLevel(e.getKey());
            Map<ChunkPos, Map<ServerPlayer, PlayerWatchRecord>> byChunk = RECORDS.get(e.getKey());
            if (byChunk == null) continue;
            for (ChunkPos key : e.getValue()) {
                Map<ServerPlayer, PlayerWatchRecord> watchers = byChunk.get(key);
                PlayerWatchRecord r = watchers == null ? null : watchers.get(player);
                if (r == null) continue;
                if (!r.isLoadedToPlayer && level != null
                        && level.getChunkSource().getChunkNow(key.x(), key.z()) != null) {
                    r.isLoadedToPlayer = true;
                }
                if (r.isLoadedToPlayer) loaded++;
            }
        }
        info.loadedChunks = loaded;
    }

    private static void ticket(ServerPlayer player, ChunkVisibility.ChunkLoader l, boolean add) {
        if (ImmPtlChunkTickets.TICKET_TYPE == null) return;
        ServerLevel level = player.level().getServer().getLevel(l.dimension());
        if (level == null) return;
        ChunkPos pos = new ChunkPos(l.x(), l.z());
        if (add) level.getChunkSource().addTicketWithRadius(ImmPtlChunkTickets.TICKET_TYPE, pos, l.radius());
        else level.getChunkSource().removeTicketWithRadius(ImmPtlChunkTickets.TICKET_TYPE, pos, l.radius());
    }

    private static void removeRecord(ResourceKey<Level> dim, ChunkPos key, ServerPlayer player) {
        Map<ChunkPos, Map<ServerPlayer, PlayerWatchRecord>> byChunk = RECORDS.get(dim);
        if (byChunk == null) return;
        Map<ServerPlayer, PlayerWatchRecord> watchers = byChunk.get(key);
        if (watchers == null) return;
        watchers.remove(player);
        if (watchers.isEmpty()) byChunk.remove(key);
    }

    private static void forget(ServerPlayer player) {
        PlayerInfo info = PLAYER_INFO.remove(player);
        if (info == null) return;
        for (Map.Entry<ResourceKey<Level>, Set<ChunkPos>> e : info.watched.entrySet()) {
            for (ChunkPos key : e.getValue()) removeRecord(e.getKey(), key, player);
        }
        for (ChunkVisibility.ChunkLoader l : info.heldLoaders) ticket(player, l, false);
    }
}
