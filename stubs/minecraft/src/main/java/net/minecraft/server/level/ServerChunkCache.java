// Stand-in for Minecraft's ServerChunkCache: only what this mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import com.mojang.logging.LogUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The server's chunks of one level: chunks are loaded (synchronously) when asked for, by tickets and around
 * players, from the world's folder or generated, and saved back there; packets for an entity go to the players
 * tracking it.
 */
public class ServerChunkCache {
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    /** The ground of each chunk; void unless the level was given one. */
    private ChunkGenerator generator = new ChunkGenerator(new BiomeSource(Set.of()), List.of());
    private final RandomState randomState;
    private int viewDistance = 10;
    private Map<Long, CompoundTag> stored;
    /** Tickets added since the last tick: their chunks load on the next tick (or pollTask), not at once. */
    private final List<Pending> pending = new ArrayList<>();

    private record Pending(ChunkPos pos, int radius) {
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.randomState = new RandomState(level.getSeed());
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = loaded.get(ChunkPos.pack(x, z));
        if (chunk == null && load) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            loaded.put(ChunkPos.pack(x, z), chunk);
            // The generator's layers stand in every chunk (the level reads them where nothing was set); the first
            // load puts back what the world's folder holds of what was set there.
            CompoundTag saved = stored().remove(ChunkPos.pack(x, z));
            if (saved != null) {
                level.loadChunk(ChunkPos.pack(x, z), saved);
            }
            chunk.setLoaded(true);
        }
        return chunk;
    }

    /** The chunks the world's folder holds that have not loaded yet, read the first time a chunk loads. */
    private Map<Long, CompoundTag> stored() {
        if (stored == null) {
            stored = new HashMap<>();
            Path file = level.chunksFile();
            try {
                if (Files.exists(file)) {
                    CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    for (String key : root.keySet()) stored.put(Long.parseLong(key), root.getCompoundOrEmpty(key));
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't read the chunks of {} from {}", level.dimension().identifier(), file, e);
            }
        }
        return stored;
    }

    /** Writes the loaded chunks, with those saved before that have not loaded since, to the world's folder. */
    void save(boolean flush) {
        CompoundTag root = new CompoundTag();
        stored().forEach((pos, chunk) -> root.put(Long.toString(pos), chunk));
        level.saveChunks(loaded.keySet()).forEach((pos, chunk) -> root.put(Long.toString(pos), chunk));
        Path file = level.chunksFile();
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            LOGGER.error("Couldn't save the chunks of {} to {}", level.dimension().identifier(), file, e);
        }
    }

    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.pack(x, z));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** What the level's dimension generates (the launcher's part, as a world's settings give it). */
    public void setGenerator(ChunkGenerator generator) {
        this.generator = generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** Runs one pending chunk task: loads the chunks of one ticket added since the last tick; false if none. */
    public boolean pollTask() {
        if (pending.isEmpty()) {
            return false;
        }
        loadPending(pending.remove(0));
        return true;
    }

    /** A ticket taken out before its chunks loaded loads nothing. */
    private void loadPending(Pending p) {
        if (!ticketStorage().getTickets(p.pos().pack()).isEmpty()) {
            loadAround(p.pos(), p.radius());
        }
    }

    private TicketStorage ticketStorage() {
        return level.getDataStorage().computeIfAbsent(TicketStorage.TYPE);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        long expires = type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE;
        ticketStorage().addTicket(pos.pack(), new Ticket(type, radius, expires));
        pending.add(new Pending(pos, radius));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketStorage().removeTickets(pos.pack(), t -> t.getType() == type && t.radius() == radius);
    }

    /** Loads the chunks in view of the player. */
    public void move(ServerPlayer player) {
        loadAround(ChunkPos.containing(player.blockPosition()), viewDistance);
    }

    /** A block was set: the clients that have its chunk are sent it. */
    public void blockChanged(BlockPos pos) {
        chunkMap.blockChanged(pos);
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    /** Drops tickets whose time ran out, loads the chunks of new tickets and keeps the chunks around players loaded. */
    void tick() {
        ticketStorage().purgeExpired(level.getGameTime());
        while (pollTask()) {
        }
        for (ServerPlayer p : level.players()) {
            move(p);
        }
        chunkMap.update();
    }

    private void loadAround(ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                getChunk(pos.x() + dx, pos.z() + dz, ChunkStatus.FULL, true);
            }
        }
    }

    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
        sendToTrackingPlayersFiltered(entity, packet, p -> true);
    }

    public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
        if (entity instanceof ServerPlayer self) {
            send(self, packet);
        }
        sendToTrackingPlayers(entity, packet);
    }

    public void sendToTrackingPlayersFiltered(Entity entity, Packet<?> packet, Predicate<ServerPlayer> filter) {
        ChunkMap.TrackedEntity tracked = chunkMap.entityMap().get(entity.getId());
        if (tracked == null) {
            return;
        }
        for (ServerPlayer p : level.players()) {
            if (tracked.seenBy.contains(p) && filter.test(p)) {
                send(p, packet);
            }
        }
    }

    private void send(ServerPlayer player, Packet<?> packet) {
        if (player.connection != null) {
            player.connection.send(packet);
        }
    }
}
