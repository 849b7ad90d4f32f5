package com.milelor.fwip.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Per-level registry of big entities. */
public final class BigEntities {

    private BigEntities() {}

    /**
     * A concurrent map with copy-on-write lists lets loops run while entities are added or
     * removed. Each loop walks a snapshot of its list.
     */
    private static final Map<Level, CopyOnWriteArrayList<Entity>> BY_LEVEL = new ConcurrentHashMap<>();
    /**
     * Volatile fast-path flag that is meant to mirror whether BY_LEVEL holds any list.
     */
    private static volatile boolean any;

    /** Whether any big entity is registered in any level. */
    public static boolean any() { return any; }

    public static synchronized void add(Entity e) {
        if (e instanceof BigEntityAccess a) a.fwip$setBig(true);
        // addIfAbsent keeps each entity at most once per level.
        BY_LEVEL.computeIfAbsent(e.level(), k -> new CopyOnWriteArrayList<>()).addIfAbsent(e);
        any = true;
    }

    public static synchronized void remove(Entity e) {
        if (e instanceof BigEntityAccess a) a.fwip$setBig(false);
        CopyOnWriteArrayList<Entity> l = BY_LEVEL.get(e.level());
        if (l != null) {
            l.remove(e);
            // Empty level lists are dropped so that any() can be recomputed from map emptiness.
            if (l.isEmpty()) BY_LEVEL.remove(e.level());
        }
        any = !BY_LEVEL.isEmpty();
    }

    /** Set an entity's bigness: registers it if big and not removed, otherwise unregisters it if it was big. */
    public static void set(Entity e, boolean big) {
        // A removed entity is never registered, even when big. If it is flagged big, it falls
        // through to unregister.
        if (big && !e.isRemoved()) add(e);
        else if (BigEntityAccess.isBig(e)) remove(e);
    }

    /** A level's registered big entities - empty when it has none. */
    public static List<Entity> in(Level level) {
        List<Entity> l = BY_LEVEL.get(level);
        // Returns the live registry list, not a copy.
        return l == null ? List.of() : l;
    }

    /** Drop all state and clear the big flags of every registered entity. */
    public static void clearAll() {
        for (List<Entity> l : BY_LEVEL.values())
            for (Entity e : l)
                if (e instanceof BigEntityAccess a) a.fwip$setBig(false);
        BY_LEVEL.clear();
        any = false;
    }

    /** Drop the state of either the client or the server levels only. */
    public static void clearSide(boolean client) {
        // Flags are cleared inside the predicate, before the level's key and list are dropped from
        // the map.
        BY_LEVEL.keySet().removeIf(level -> {
            if (level.isClientSide() != client) return false;
            // getOrDefault covers a list that is no longer in the map.
            for (Entity e : BY_LEVEL.getOrDefault(level, new CopyOnWriteArrayList<>()))
                if (e instanceof BigEntityAccess a) a.fwip$setBig(false);
            return true;
        });
        any = !BY_LEVEL.isEmpty();
    }

    // ---------------------------------------------------------------- coverage

    /** Adds registered big entities in the box to output, skipping except, removed entities and duplicates. */
    public static void addTo(Level level, @Nullable Entity except, AABB box,
                             Predicate<? super Entity> selector, List<Entity> output) {
        List<Entity> l = BY_LEVEL.get(level);
        if (l == null) return;
        for (Entity e : l) {
            // except, removed and out-of-level entities are skipped before the box test.
            if (e == except || e.isRemoved() || !BigEntityAccess.inLevel(e)) continue;
            if (!e.getBoundingBox().intersects(box)) continue;
            // The contains check keeps entities that are already in output from being added twice.
            // It scans output linearly.
            if (!output.contains(e) && selector.test(e)) output.add(e);
        }
    }

    /** Typed variant that stops once output holds maxResults entries. */
    public static <T extends Entity> void addTo(Level level, EntityTypeTest<Entity, T> type, AABB box,
                                                Predicate<? super T> selector, List<? super T> output,
                                                int maxResults) {
        List<Entity> l = BY_LEVEL.get(level);
        if (l == null) return;
        for (Entity e : l) {
            // Checked before each entity, so an output already at maxResults gets nothing more.
            if (output.size() >= maxResults) return;
            if (e.isRemoved() || !BigEntityAccess.inLevel(e) || !e.getBoundingBox().intersects(box)) continue;
            // tryCast gives null for other types, which are skipped.
            T t = type.tryCast(e);
            if (t != null && !output.contains(t) && selector.test(t)) output.add(t);
        }
    }

    /** A big entity's tracking range, widened by its hitbox. A non-big entity keeps the given range. */
    public static int trackingRange(Entity e, int range) {
        if (!BigEntityAccess.isBig(e)) return range;
        // Extend by half the dominant hitbox axis, capped before the int cast.
        double reach = Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5;
        // For example, range 10 with a 3 wide, 5 tall hitbox gives reach 2.5, rounded up to 3, for
        // a result of 13.
        return (int) Math.min(Integer.MAX_VALUE / 2, range + Math.ceil(reach));
    }

    /**
     * Hitbox-wide visibility: casts a grid of rays from the part of the entity's box within reach of center.
     *
     * @return the fraction of clear rays, in [0,1]; 0 when the box is out of reach.
     */
    public static float seenPercent(Vec3 center, Entity entity, int samples, double reach) {
        AABB full = entity.getBoundingBox();
        // A cube of half-size reach around center, clipped against the hitbox so rays start only
        // from points within reach on every axis.
        AABB near = new AABB(center, center).inflate(reach);
        if (!full.intersects(near)) return 0.0F;
        AABB bb = new AABB(Math.max(full.minX, near.minX), Math.max(full.minY, near.minY),
                Math.max(full.minZ, near.minZ), Math.min(full.maxX, near.maxX),
                Math.min(full.maxY, near.maxY), Math.min(full.maxZ, near.maxZ));
        // At least 2 per axis. Rays grow as n cubed, so samples 4 gives 64 rays and the minimum is
        // 8.
        int n = Math.max(2, samples);
        int hits = 0, count = 0;
        for (int i = 0; i < n; i++) {
            // Cell midpoints keep samples off the box edges. With n = 2 they sit at 25% and 75%.
            double x = Mth.lerp((i + 0.5) / n, bb.minX, bb.maxX);
            for (int j = 0; j < n; j++) {
                double y = Mth.lerp((j + 0.5) / n, bb.minY, bb.maxY);
                for (int k = 0; k < n; k++) {
                    double z = Mth.lerp((k + 0.5) / n, bb.minZ, bb.maxZ);
                    if (BlockScan.rayClear(entity.level(), new Vec3(x, y, z), center, entity)) hits++;
                    count++;
                }
            }
        }
        return count == 0 ? 0.0F : (float) hits / count;
    }
}
