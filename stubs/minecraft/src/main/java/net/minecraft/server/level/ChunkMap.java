// Stand-in for Minecraft's ChunkMap: only what this mod calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.Entity;

/** Keeps one tracker per entity of its level; a player tracks an entity within the tracker's range. */
public class ChunkMap {
    private final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Refreshes the trackers from the level's entities. */
    void update() {
        entityMap.int2ObjectEntrySet().removeIf(e -> e.getValue().entity.isRemoved());
        for (Entity e : level.getAllEntities()) {
            if (!e.isRemoved() && !entityMap.containsKey(e.getId())) {
                entityMap.put(e.getId(), new TrackedEntity(e, e.getType().clientTrackingRange() * 16));
            }
        }
    }

    /** Refreshes the trackers, then which players each entity is tracked for. */
    void tick() {
        update();
        List<ServerPlayer> players = level.players();
        for (TrackedEntity t : entityMap.values()) {
            t.updatePlayers(players);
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
        for (ServerPlayer p : level.players()) {
            if (t.isSeenBy(p)) {
                return true;
            }
        }
        return false;
    }

    /** An entity as the players see it. */
    public class TrackedEntity {
        final Entity entity;
        private final int range;
        /** The players the entity is tracked for: it came into their view and has not left it. */
        private final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity, int range) {
            this.entity = entity;
            this.range = range;
        }

        /** Tracking starts for the players who now see the entity and stops for those who no longer do. */
        void updatePlayers(List<ServerPlayer> players) {
            seenBy.removeIf(p -> !players.contains(p) || !isSeenBy(p));
            for (ServerPlayer p : players) {
                if (isSeenBy(p) && !seenBy.contains(p)) {
                    seenBy.add(p);
                }
            }
        }

        protected int getEffectiveRange() {
            return range;
        }

        boolean isSeenBy(ServerPlayer player) {
            if (player == entity || player.isRemoved()) {
                return false;
            }
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            int r = getEffectiveRange();
            return dx * dx + dz * dz <= (double) r * r;
        }
    }
}
