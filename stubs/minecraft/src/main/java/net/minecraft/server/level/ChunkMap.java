// Stand-in for Minecraft's ChunkMap: only what this mod calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Keeps one tracker per entity of its level; a player tracks an entity within the tracker's range, and its client
 * is sent the entity when it starts tracking it (with its synced values that differ from their defaults), where it
 * moves, its changed synced values, and its removal.
 */
public class ChunkMap {
    private final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectLinkedOpenHashMap<>();
    /** The chunks each player's client was sent (packed positions), while the player is in this level. */
    private final Map<ServerPlayer, Set<Long>> sentChunks = new HashMap<>();
    /** The blocks set since the last update, for the clients that have their chunk. */
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Refreshes the trackers from the level's entities, and what each player's client is sent of them. */
    void update() {
        entityMap.int2ObjectEntrySet().removeIf(e -> e.getValue().removed());
        for (Entity e : level.getAllEntities()) {
            if (!e.isRemoved() && !entityMap.containsKey(e.getId())) {
                entityMap.put(e.getId(), new TrackedEntity(e, e.getType().clientTrackingRange() * 16));
            }
        }
        List<ServerPlayer> players = level.players();
        for (TrackedEntity t : entityMap.values()) t.updatePlayers(players);
        updateChunks(players);
    }

    /** A new entity: the players in its range are sent it at once, before anything else said of it. */
    void addEntity(Entity entity) {
        if (entity.isRemoved() || entityMap.containsKey(entity.getId())) return;
        TrackedEntity tracked = new TrackedEntity(entity, entity.getType().clientTrackingRange() * 16);
        entityMap.put(entity.getId(), tracked);
        tracked.updatePlayers(level.players());
    }

    void blockChanged(BlockPos pos) {
        changedBlocks.add(pos.immutable());
    }

    /**
     * Each player's client is sent the chunks within its view distance that it was not sent yet, and the blocks set
     * since the last update in the chunks it has (with their block entity's data, where it has some for clients).
     */
    private void updateChunks(List<ServerPlayer> players) {
        sentChunks.keySet().retainAll(players);
        for (BlockPos pos : changedBlocks) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            Packet<?> data = blockEntity == null ? null : blockEntity.getUpdatePacket();
            sentChunks.forEach((player, chunks) -> {
                if (chunks.contains(ChunkPos.pack(pos))) {
                    TrackedEntity.send(player, new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos)));
                    if (data != null) TrackedEntity.send(player, data);
                }
            });
        }
        changedBlocks.clear();
        for (ServerPlayer p : players) {
            Set<Long> sent = sentChunks.computeIfAbsent(p, k -> new HashSet<>());
            ChunkPos at = ChunkPos.containing(p.blockPosition());
            int radius = p.requestedViewDistance();
            for (int x = at.x() - radius; x <= at.x() + radius; x++) {
                for (int z = at.z() - radius; z <= at.z() + radius; z++) {
                    if (sent.add(ChunkPos.pack(x, z))) TrackedEntity.send(p, level.chunkPacket(x, z));
                }
            }
        }
    }

    Int2ObjectMap<TrackedEntity> entityMap() {
        update();
        return entityMap;
    }

    public boolean isTrackedByAnyPlayer(Entity entity) {
        TrackedEntity t = entityMap().get(entity.getId());
        if (t == null) {
            return false;
        }
        return !t.seenBy.isEmpty();
    }

    /** An entity as the players see it. */
    public class TrackedEntity {
        final Entity entity;
        private final int range;
        /** The players whose clients were sent the entity. */
        final Set<ServerPlayer> seenBy = new HashSet<>();
        private PositionMoveRotation sent;
        /** The ids of the entity's riders as last sent. */
        private List<Integer> sentPassengers = List.of();

        TrackedEntity(Entity entity, int range) {
            this.entity = entity;
            this.range = range;
        }

        /** True once the entity left the level; the clients that showed it are told to forget it. */
        boolean removed() {
            if (!entity.isRemoved()) return false;
            for (ServerPlayer p : seenBy) send(p, new ClientboundRemoveEntitiesPacket(entity.getId()));
            seenBy.clear();
            return true;
        }

        /**
         * Sends the entity to players that came in range and its removal to those out of it (updatePlayer), and
         * where it moved and which synced values changed to the others.
         */
        void updatePlayers(List<ServerPlayer> players) {
            seenBy.removeIf(p -> !players.contains(p));
            List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
            ClientboundUpdateAttributesPacket attributes = null;
            if (entity instanceof LivingEntity living && !living.getAttributes().getAttributesToSync().isEmpty()) {
                attributes = ClientboundUpdateAttributesPacket.of(entity.getId(), living.getAttributes().getAttributesToSync());
                living.getAttributes().getAttributesToSync().clear();
            }
            PositionMoveRotation now = PositionMoveRotation.of(entity);
            boolean moved = sent == null || !now.position().equals(sent.position())
                    || now.yRot() != sent.yRot() || now.xRot() != sent.xRot();
            List<Integer> passengers = passengerIds();
            boolean remounted = !passengers.equals(sentPassengers);
            // A motion the server gave (a hit's knockback, a launch) reaches the clients, the entity's own too.
            ClientboundSetEntityMotionPacket motion = null;
            if (entity.syncVelocity) {
                entity.syncVelocity = false;
                motion = new ClientboundSetEntityMotionPacket(entity);
            }
            for (ServerPlayer p : players) {
                boolean was = seenBy.contains(p);
                updatePlayer(p);
                if (was && seenBy.contains(p)) {
                    if (dirty != null) send(p, new ClientboundSetEntityDataPacket(entity.getId(), dirty));
                    if (attributes != null) send(p, attributes);
                    if (moved) send(p, ClientboundEntityPositionSyncPacket.of(entity));
                    if (remounted) send(p, new ClientboundSetPassengersPacket(entity.getId(), passengers));
                    if (motion != null) send(p, motion);
                }
            }
            // A player's own client is told its synced values, where the server (not the client, nor a vehicle that
            // carries it on the client too) moved it, and the motion the server gave it.
            if (entity instanceof ServerPlayer self && players.contains(self)) {
                if (dirty != null) send(self, new ClientboundSetEntityDataPacket(entity.getId(), dirty));
                if (attributes != null) send(self, attributes);
                if (moved && !self.isPassenger() && self.connection != null && self.connection.movedByServer()) {
                    send(self, ClientboundEntityPositionSyncPacket.of(entity));
                }
                if (motion != null) send(self, motion);
            }
            sent = now;
            sentPassengers = passengers;
        }

        /** Whether the player sees the entity (another player, in range): its client is sent it, or told it left. */
        public void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            int r = getEffectiveRange();
            boolean seen = !player.isRemoved() && dx * dx + dz * dz <= (double) r * r;
            if (!seen) {
                if (seenBy.remove(player)) send(player, new ClientboundRemoveEntitiesPacket(entity.getId()));
            } else if (seenBy.add(player)) {
                send(player, new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getType(),
                        entity.getX(), entity.getY(), entity.getZ()));
                List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
                if (values != null) send(player, new ClientboundSetEntityDataPacket(entity.getId(), values));
                if (entity instanceof LivingEntity living) {
                    send(player, ClientboundUpdateAttributesPacket.of(entity.getId(), living.getAttributes().getSyncableAttributes()));
                }
                send(player, ClientboundEntityPositionSyncPacket.of(entity));
                List<Integer> passengers = passengerIds();
                if (!passengers.isEmpty()) send(player, new ClientboundSetPassengersPacket(entity.getId(), passengers));
            }
        }

        private List<Integer> passengerIds() {
            return entity.getPassengers().stream().map(Entity::getId).toList();
        }

        private static void send(ServerPlayer player, Packet<?> packet) {
            if (player.connection != null) player.connection.send(packet);
        }

        protected int getEffectiveRange() {
            return range;
        }
    }
}
