package com.milelor.fwip.client;

import com.milelor.fwip.pull.PullPhase;
import com.milelor.fwip.stuck.StuckDart;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntPredicate;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Client-side state filled from server payloads: stuck darts, visual values
 * and pull animations, keyed by entity id.
 */
public final class ClientState {
    private ClientState() {}

    /**
     * A pull animation from puller to target on the given dart serial,
     * started at client game tick {@code startTick}.
     */
    public record PullAnim(int puller, int target, int serial, PullPhase phase,
                           int duration, long startTick) {
        /** 0→1 across the animation's duration. */
        public float progress(float partialTick) {
            // A zero or negative duration counts as already finished.
            if (duration <= 0) return 1f;
            long now = now();
            // E.g. startTick 100, duration 20, now 105, partialTick 0.5 gives 5.5 / 20 = 0.275.
            // The clamp keeps a clock that went backwards at 0.
            return Math.min(1f, Math.max(0f, (now - startTick + partialTick) / (float) duration));
        }
    }

    private static final Int2ObjectMap<List<StuckDart>> STUCK =
            new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectMap<Map<String, Integer>> VISUALS =
            new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectMap<PullAnim> PULLS =
            new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectMap<PullAnim> PULLS_BY_HOST =
            new Int2ObjectOpenHashMap<>();
    /**
     * Darts that left their host's set, kept for {@link #REMOVED_KEEP_TICKS}
     * game ticks so lookups by serial still resolve them.
     */
    private record Removed(StuckDart dart, long at) {}
    private static final Long2ObjectMap<Removed> REMOVED = new Long2ObjectOpenHashMap<>();
    /**
     * 200 game ticks, about 10 seconds at 20 ticks per second.
     */
    private static final int REMOVED_KEEP_TICKS = 200;

    private static long key(int entity, int serial) {
        // Entity id fills the high 32 bits. The mask stops a negative serial from sign-extending
        // over it, e.g. entity 1, serial -1 gives 0x00000001_FFFFFFFF.
        return (long) entity << 32 | (serial & 0xffffffffL);
    }

    public static void setStuck(int entityId, List<StuckDart> darts) {
        List<StuckDart> old = STUCK.get(entityId);
        if (old != null) {
            // darts missing from the new set stay findable by serial for a while
            long now = now();
            for (StuckDart d : old) {
                // Matching is by serial only; darts still in the new set stay in the live list.
                if (!containsSerial(darts, d.serial()))
                    REMOVED.put(key(entityId, d.serial()), new Removed(d, now));
            }
        }
        // An empty set removes the entry, so hasAny turns false. The copy keeps later changes to
        // the caller's list out of this map.
        if (darts.isEmpty()) STUCK.remove(entityId);
        else STUCK.put(entityId, List.copyOf(darts));
    }

    private static boolean containsSerial(List<StuckDart> l, int serial) {
        for (StuckDart d : l) if (d.serial() == serial) return true;
        return false;
    }

    /** Live darts stuck in the entity. */
    public static List<StuckDart> stuck(Entity e) {
        return stuck(e.getId());
    }

    public static List<StuckDart> stuck(int entityId) {
        List<StuckDart> l = STUCK.get(entityId);
        return l == null ? List.of() : l;
    }

    /** The dart by serial: live set first, else a just-removed cached snapshot. */
    public static @Nullable StuckDart dart(int entityId, int serial) {
        for (StuckDart d : stuck(entityId)) if (d.serial() == serial) return d;
        Removed r = REMOVED.get(key(entityId, serial));
        return r == null ? null : r.dart();
    }

    public static void setVisuals(int entityId, Map<String, Integer> visuals) {
        // Empty maps remove the entry; otherwise a copy is kept, as with setStuck.
        if (visuals.isEmpty()) VISUALS.remove(entityId);
        else VISUALS.put(entityId, Map.copyOf(visuals));
    }

    /** The synced visual value for the key; 0 without a sync. */
    public static int visual(Entity e, String key) {
        return visual(e.getId(), key);
    }

    /** Id-keyed overload. */
    public static int visual(int entityId, String key) {
        Map<String, Integer> m = VISUALS.get(entityId);
        if (m == null) return 0;
        Integer v = m.get(key);
        return v == null ? 0 : v;
    }

    /** All synced visual values of the entity. */
    public static Map<String, Integer> visuals(Entity e) {
        return visualsById(e.getId());
    }

    /** Id-keyed overload. */
    public static Map<String, Integer> visualsById(int entityId) {
        Map<String, Integer> m = VISUALS.get(entityId);
        return m == null ? Map.of() : m;
    }

    public static void setPull(int puller, int target, int serial,
                               PullPhase phase, int duration) {
        if (phase == PullPhase.NONE) {
            PullAnim old = PULLS.remove(puller);
            // The old target's host slot is cleared only if it still holds this very record.
            if (old != null && PULLS_BY_HOST.get(old.target()) == old)
                PULLS_BY_HOST.remove(old.target());
            // only drop the host slot if it still belongs to THIS puller
            PullAnim onHost = PULLS_BY_HOST.get(target);
            // The payload's target can differ from the old one, and a newer pull by another puller
            // on that host must survive.
            if (onHost != null && onHost.puller() == puller) PULLS_BY_HOST.remove(target);
            return;
        }
        PullAnim a = new PullAnim(puller, target, serial, phase, duration, now());
        PullAnim prev = PULLS.put(puller, a);
        if (prev != null && PULLS_BY_HOST.get(prev.target()) == prev)
            PULLS_BY_HOST.remove(prev.target());
        // The last pull set on a host takes its slot, replacing any other puller's entry there.
        PULLS_BY_HOST.put(target, a);
    }

    /** The pull, if any, targeting this host. */
    public static @Nullable PullAnim pullOnHost(int hostId) {
        return PULLS_BY_HOST.get(hostId);
    }

    public static @Nullable PullAnim pullOf(Entity e) {
        return PULLS.get(e.getId());
    }

    /** Puller-keyed overload. */
    public static @Nullable PullAnim pullOf(int entityId) {
        return PULLS.get(entityId);
    }

    /** The pull on this host that targets the dart with this serial. */
    public static @Nullable PullAnim pullTargeting(Entity host, int serial) {
        return pullTargeting(host.getId(), serial);
    }

    public static @Nullable PullAnim pullTargeting(int hostId, int serial) {
        // Linear scan over all pulls, since PULLS is keyed by puller, not by host.
        if (PULLS.isEmpty()) return null;
        for (PullAnim p : PULLS.values())
            if (p.target() == hostId && p.serial() == serial) return p;
        return null;
    }

    public static boolean hasAny(int entityId) {
        return STUCK.containsKey(entityId) || VISUALS.containsKey(entityId)
                || PULLS.containsKey(entityId);
    }

    public static Iterable<PullAnim> pulls() {
        return PULLS.values();
    }

    /**
     * Expires removed darts, and every 200 ticks drops the entries of
     * entities no longer in the client level.
     */
    static void tick() {
        long now = now();
        // recently-removed darts expire after REMOVED_KEEP_TICKS
        if (!REMOVED.isEmpty())
            REMOVED.values().removeIf(r -> now - r.at() > REMOVED_KEEP_TICKS || now < r.at());
        Minecraft mc = Minecraft.getInstance();
        // With no level, only the removed-dart cache expires; the other maps wait for a level or
        // for clear().
        if (mc.level == null) return;
        // The sweep runs only when game time is a multiple of 200, so at most once every 200
        // ticks.
        if (now % 200 != 0) return;
        // The predicate is true for ids with no entity in the client level, and those entries are
        // removed.
        IntPredicate gone = id -> mc.level.getEntity(id) == null;
        STUCK.keySet().removeIf(gone);
        VISUALS.keySet().removeIf(gone);
        PULLS.keySet().removeIf(gone);
        PULLS_BY_HOST.keySet().removeIf(gone);
    }

    /** Forgets all state; run on logout. */
    public static void clear() {
        STUCK.clear();
        VISUALS.clear();
        PULLS.clear();
        PULLS_BY_HOST.clear();
        REMOVED.clear();
    }

    /** The one logical clock every animation system time-keys against. */
    public static long now() {
        Minecraft mc = Minecraft.getInstance();
        // 0 while there is no client level.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }
}
