package com.milelor.fwip.portal;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.chunk_loading.ChunkVisibility;
import com.milelor.fwip.portal.ip.chunk_loading.ImmPtlChunkTracking;
import com.milelor.fwip.portal.ip.teleportation.ServerTeleportationManager;
import com.milelor.fwip.portal.misc.my_util.DQuaternion;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The portal engine: keeps each open {@link PortalLink}'s two {@link FwipPortal} entities mirrored to the link's
 * {@link PortalFrame}s, detects and moves entities across it, and keeps both sides loaded with a chunk ticket.
 *
 * <p>Everything is driven from one server tick handler. Openings are opened/closed by gameplay content through
 * {@link #open}/{@link #close}.
 */
public final class Portals {
    /** Smallest distance a crossing player is placed past the far plane. */
    public static final double MIN_OVERSHOOT = 0.08;
    /** Largest distance a crossing player is placed past the far plane. */
    public static final double MAX_OVERSHOOT = 0.5;
    /** How far the portal entities sit in front of their frame's plane. */
    public static final double PLANE_LIFT = 0.002;

    private Portals() {}

    private static final Int2ObjectMap<PortalLink> LINKS = new Int2ObjectOpenHashMap<>();
    /** Per link end (link id * 2 + end), the last reference point of each player seen near it. */
    private static final Map<Integer, Map<Entity, Vec3>> LAST = new HashMap<>();
    /** Entity UUID -> server tick until which another crossing is locked out. */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /**
     * IDs start at 1 and are only ever incremented, so a closed link's id is never reused.
     */
    private static int nextId = 1;
    private static boolean initDone;
    /**
     * This is the time base for COOLDOWN. It counts server ticks from class load.
     */
    private static long tick;
    /** Distance within which a player counts as near a portal end. */
    static final double READY_RANGE = 48.0;

    /** Register the portal engine, its config and content, and the server hooks. Runs only once. */
    public static void init() {
        if (initDone) return;
        initDone = true;

        PortalEngine.register();
        PortalConfig.init();
        PortalContent.init();

        FwipServerHooks.onServerTick(Portals::tick);
        FwipServerHooks.onServerStopped(s -> { LINKS.clear(); LAST.clear(); COOLDOWN.clear(); });
    }

    // ---- lifecycle API ----

    /**
     * Open a link between two ends, create both portal entities, hold both chunks loaded, and start the per-tick
     * update. {@code listener} is notified of entries and may gate them. This is the single entry point other
     * content calls.
     */
    public static PortalLink open(ServerLevel levelA, PortalFrame frameA, PortalShape shapeA,
            ServerLevel levelB, PortalFrame frameB, PortalShape shapeB, PortalLink.Listener listener) {
        PortalLink link = new PortalLink(nextId++, new PortalLink.End(levelA, frameA, shapeA),
                new PortalLink.End(levelB, frameB, shapeB), listener);
        LINKS.put(link.id, link);
        holdChunks(link);
        for (int i = 0; i < 2; i++) ensurePortal(link, i);
        return link;
    }

    /** Close a link: remove its entities, release its chunk tickets, and unregister it. */
    public static void close(@Nullable PortalLink link) {
        // Closing is idempotent, so a second call or a null does nothing.
        if (link == null || link.closed) return;
        link.closed = true;
        LINKS.remove(link.id);
        // LAST keys are link id * 2 + end. For example, link 3 uses keys 6 and 7.
        LAST.remove(link.id * 2);
        LAST.remove(link.id * 2 + 1);
        for (PortalLink.End e : link.ends) {
            // The back-reference is cleared before discarding, so the removed entity no longer
            // points at this link.
            if (e.portal != null) { e.portal.link = null; e.portal.discard(); e.portal = null; }
            // The radius is read from the same config as holdChunks(), so the removal matches the
            // ticket that was added.
            e.level.getChunkSource().removeTicketWithRadius(PortalContent.TICKET.get(), chunkOf(e),
                    PortalConfig.TICKET_RADIUS.i());
        }
    }

    public static @Nullable PortalLink get(int id) { return LINKS.get(id); }
    public static Collection<PortalLink> all() { return Collections.unmodifiableCollection(LINKS.values()); }

    /** The chunk an end's frame sits in, used to hold its ticket. */
    private static ChunkPos chunkOf(PortalLink.End e) {
        return ChunkPos.containing(BlockPos.containing(e.frame.center()));
    }

    /**
     * True once the <i>far</i> side of {@code link}, seen from the {@code from} end, is safe for a player to
     * transit: the 3x3 chunks around the portal's destination are loaded, and every engine player near the
     * {@code from} end has a base chunk loader on the far chunk whose whole radius they already watch.
     */
    public static boolean farSideReady(PortalLink link, int from) {
        if (link.closed) return false;
        PortalLink.End near = link.ends[from], far = link.ends[from ^ 1];
        FwipPortal p = near.portal;
        if (p == null) return false;
        ChunkPos farChunk = ChunkPos.containing(BlockPos.containing(p.getDestPos()));
        // Keep the far side loading while someone is near this end.
        if (watched(near.level, near.frame.center())) warmFarSide(far.level, p.getDestPos());
        // 1. The 3x3 around the far chunk is loaded server-side.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (far.level.getChunkSource().getChunkNow(farChunk.x() + dx, farChunk.z() + dz) == null) return false;
        // 2. Every engine player near this end has a base chunk loader on the far chunk.
        ResourceKey<Level> farDim = far.level.dimension();
        for (ServerPlayer sp : near.level.players()) {
            // Distances are compared squared. 48 squared is 2304.
            if (sp.distanceToSqr(near.frame.center()) > READY_RANGE * READY_RANGE || !PortalClientSupport.hasEngine(sp)) continue;
            // A one-element array lets the lambda write the result. A value of -1 means no loader
            // covers the far chunk.
            final int[] radius = {-1};
            ChunkVisibility.foreachBaseChunkLoaders(sp, l -> {
                if (l.dimension() == farDim && l.x() == farChunk.x() && l.z() == farChunk.z())
                    radius[0] = Math.max(radius[0], l.radius());
            });
            // No direct coverage of the far chunk -> not ready.
            if (radius[0] < 0) return false;
            // Every chunk within that loader's radius must already be watched by the player.
            for (int dx = -radius[0]; dx <= radius[0]; dx++) for (int dz = -radius[0]; dz <= radius[0]; dz++)
                if (!ImmPtlChunkTracking.isPlayerWatchingChunk(sp, farDim, farChunk.x() + dx, farChunk.z() + dz))
                    return false;
        }
        return true;
    }

    /**
     * Add a ticket keeping the chunks around {@code at} loaded in {@code level}, with a radius of the server view
     * distance capped by {@link IPGlobal#indirectLoadingRadiusCap} (at least 1).
     */
    public static void warmFarSide(ServerLevel level, Vec3 at) {
        // The radius is the view distance, capped by the config value and never below 1. For
        // example, a view distance of 10 with a cap of 6 gives 6, and a cap of 0 gives 1.
        int r = Math.max(1, Math.min(level.getServer().getPlayerList().getViewDistance(), IPGlobal.indirectLoadingRadiusCap));
        level.getChunkSource().addTicketWithRadius(PortalContent.TICKET.get(), ChunkPos.containing(BlockPos.containing(at)), r);
    }

    /** Whether any player with the engine installed is within {@link #READY_RANGE} of {@code at}. */
    public static boolean watched(ServerLevel level, Vec3 at) {
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(at) <= READY_RANGE * READY_RANGE && PortalClientSupport.hasEngine(sp)) return true;
        }
        return false;
    }

    /**
     * Make every engine player near {@code link}'s {@code from} end update their chunk watching immediately
     * instead of waiting for the next regular update.
     */
    public static void wakeWatchers(PortalLink link, int from) {
        PortalLink.End near = link.ends[from];
        for (ServerPlayer sp : near.level.players()) {
            if (sp.distanceToSqr(near.frame.center()) > READY_RANGE * READY_RANGE || !PortalClientSupport.hasEngine(sp)) continue;
            ImmPtlChunkTracking.getPlayerInfo(sp).shouldUpdateImmediately = true;
        }
    }

    private static void holdChunks(PortalLink link) {
        int r = PortalConfig.TICKET_RADIUS.i();
        for (PortalLink.End e : link.ends) {
            e.level.getChunkSource().addTicketWithRadius(PortalContent.TICKET.get(), chunkOf(e), r);
        }
    }

    // ---- per-tick update ----

    /** Everything that, when it changes, forces a portal reload + client resync. */
    private record Applied(PortalFrame frame, PortalFrame other, ResourceKey<Level> dest,
            PortalShape shape, PortalLink.Entry entry, boolean viewable, int owner, double exitSpeed, @Nullable UUID onlyFor) {
        /**
         * Replacing the shape with NONE makes two states that differ only in shape compare equal.
         */
        Applied withoutShape() { return new Applied(frame, other, dest, PortalShape.NONE, entry, viewable, owner, exitSpeed, onlyFor); }
    }

    private static Applied state(PortalLink link, int i) {
        PortalLink.End e = link.ends[i], o = link.ends[i ^ 1];
        // The exit speed is clamped exactly as in apply(), so this record stays equal to what the
        // entity holds and doesn't trigger needless reapplies.
        return new Applied(e.frame, o.frame, o.level.dimension(), e.shape, e.entry, e.viewable,
                e.ownerId, Math.max(0, link.listener.minExitSpeed(link, i ^ 1)), e.onlyFor);
    }

    private static void ensurePortal(PortalLink link, int i) {
        PortalLink.End e = link.ends[i];
        FwipPortal p = e.portal;
        // A live portal in the right level is kept. A removed one, or one in a different level, is
        // replaced.
        if (p != null && !p.isRemoved() && p.level() == e.level) return;
        if (p != null) { p.link = null; if (!p.isRemoved()) p.discard(); }
        p = FwipPortal.TYPE.get().create(e.level, EntitySpawnReason.TRIGGERED);
        // If creation fails, the end is left without a portal. update() calls this method again on
        // every tick, so creation is retried then.
        if (p == null) { Fwip.LOGGER.error("Fwip: could not create the portal entity for an opening in {}",
                e.level.dimension().identifier()); e.portal = null; return; }
        p.link = link;
        apply(link, i, p);
        Applied now = state(link, i);
        e.applied = now;
        // A live-shape end is tracked without its shape, so shape-only changes don't count as a resync reason.
        e.synced = e.liveShape ? now.withoutShape() : now;
        e.syncedShape = now.shape();
        e.sinceSync = 0;
        e.portal = p;
        // The entity is added only after all its fields are set, so it spawns already configured.
        e.level.addFreshEntity(p);
    }

    /** Push one end's frame, destination and shape into its portal entity. */
    private static void apply(PortalLink link, int i, FwipPortal p) {
        PortalLink.End e = link.ends[i], o = link.ends[i ^ 1];
        PortalFrame f = e.frame, of = o.frame;
        p.setOriginPos(f.center().add(f.normal().scale(PLANE_LIFT)));
        p.setOrientationAndSize(f.right(), f.up(), 2 * f.halfW(), 2 * f.halfH());
        p.setDestinationDimension(o.level.dimension());
        p.setDestination(of.center().add(of.normal().scale(PLANE_LIFT)));
        p.setRotation(rotation(f, of));
        // A null engine shape means the end is closed. The portal then gets the default shape, is
        // hidden, and can't be used.
        com.milelor.fwip.portal.ip.portal.shape.PortalShape shape = e.shape.toEngineShape(f.halfW(), f.halfH());
        boolean open = shape != null;
        if (open) p.setPortalShape(shape); else p.setPortalShapeToDefault();
        p.setIsVisible(open && e.viewable);                            // show only when open AND marked viewable
        p.setTeleportable(open && e.entry != PortalLink.Entry.NONE);
        p.end = i;
        // Mirror the ownership / exit-speed / visibility / single-user rules onto the live entity.
        p.ownerEntityId = e.ownerId;
        p.exitSpeed = Math.max(0, link.listener.minExitSpeed(link, i ^ 1));
        p.viewable = e.viewable;
        p.onlyFor = e.onlyFor;
    }

    /** The rotation taking frame {@code a} onto frame {@code b} turned around (right and normal flipped). */
    static DQuaternion rotation(PortalFrame a, PortalFrame b) {
        DQuaternion qa = DQuaternion.matrixToQuaternion(a.right(), a.up(), a.normal());
        // Negating right and normal turns b half a turn about its up axis.
        DQuaternion qb = DQuaternion.matrixToQuaternion(b.right().scale(-1), b.up(), b.normal().scale(-1));
        // For unit quaternions the conjugate is the inverse, so this product maps frame a's basis
        // onto b's flipped basis.
        return qb.hamiltonProduct(qa.getConjugated()).getNormalized();
    }

    private static void tick(MinecraftServer server) {
        tick++;
        if (!LINKS.isEmpty()) {
            // Iterates a copy because a listener called during a crossing may close links, and
            // close() removes entries from LINKS.
            for (PortalLink link : new ArrayList<>(LINKS.values())) {
                if (link.closed) continue;
                // The ticket is reapplied every 20 ticks.
                if (tick % 20 == 0) holdChunks(link);   // re-assert the chunk ticket so it never lapses
                for (int i = 0; i < 2; i++) update(link, i);
                // The remaining steps stop for a link once it has been closed during this tick.
                for (int i = 0; i < 2 && !link.closed; i++) serverCrossings(link, i);
                for (int i = 0; i < 2 && !link.closed; i++) creatureTouches(link, i);
            }
        }
        // Drop expired crossing cooldowns every 10s.
        if (tick % 200 == 0) COOLDOWN.values().removeIf(t -> t < tick);
    }

    /** Create/restore end {@code i}'s portal, recompute its applied state, and resync clients on any change. */
    private static void update(PortalLink link, int i) {
        ensurePortal(link, i);
        PortalLink.End e = link.ends[i];
        FwipPortal p = e.portal;
        if (p == null) return;
        Applied now = state(link, i);
        if (!now.equals(e.applied)) {
            apply(link, i, p);
            e.applied = now;
        }
        // A live-shape end is compared without its shape; a shape change on it resyncs at most every 10 ticks.
        e.sinceSync++;
        Applied forClients = e.liveShape ? now.withoutShape() : now;
        // The reload waits until 10 ticks have passed since the last one. For example, a live
        // shape changing every tick reloads on ticks 10, 20, 30 and so on, not on every tick.
        boolean easingShape = e.liveShape && !now.shape().equals(e.syncedShape) && e.sinceSync >= 10;
        if (!forClients.equals(e.synced) || easingShape) {
            p.reloadAndSyncToClient();
            e.synced = forClients;
            e.syncedShape = now.shape();
            e.sinceSync = 0;
        }
    }

    /** True if {@code e} is a living, unmounted travelling player without the client engine, which the server
     *  has to move itself. */
    private static boolean serverMoved(Entity e) {
        return e instanceof ServerPlayer sp
                ? (!PortalClientSupport.hasEngine(sp) && FwipPortal.traveller(sp) && sp.isAlive() && !sp.isPassenger())   // server-moved = no client engine
                : false;
    }

    /** The point tested against a frame: the eye for wall-like frames, the box centre for floor/ceiling frames. */
    static Vec3 reference(Entity e, PortalFrame f) {
        // Only frames whose normal points mostly up (y > 0.5) use the box centre. Wall frames and
        // downward-facing frames use the eye.
        return f.normal().y <= 0.5 ? e.getEyePosition() : e.getBoundingBox().getCenter();
    }

    /** Skip an entity that recently crossed, to stop ping-pong / double-crossing. */
    public static boolean onCooldown(Entity e) {
        Long t = COOLDOWN.get(e.getUUID());
        // The comparison is strict, so an entry expires on the tick it names.
        return t != null && t > tick;
    }

    private static void cooldown(Entity e) {
        COOLDOWN.put(e.getUUID(), tick + PortalConfig.CROSS_COOLDOWN.i());
        // Riders travel with their vehicle, so they are locked out as well.
        for (Entity p : e.getIndirectPassengers()) COOLDOWN.put(p.getUUID(), tick + PortalConfig.CROSS_COOLDOWN.i());
    }

    /** Where an entity crossed a plane, how far past it, and whether it entered by touch. */
    record Crossing(Vec3 hit, double overshoot, boolean touch) {}

    /**
     * Server-side crossing detection for players the server moves itself: remembers each nearby player's
     * reference point per tick and moves those that crossed (or touched) the end's shape.
     */
    private static void serverCrossings(PortalLink link, int i) {
        PortalLink.End e = link.ends[i];
        int key = link.id * 2 + i;
        // Stale points are dropped so that reopening the end later doesn't compare against
        // positions from before it closed.
        if (e.entry == PortalLink.Entry.NONE || e.shape.empty()) { LAST.remove(key); return; }
        AABB zone = e.frame.bounds(4.0);
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer sp : e.level.players())
            if (sp.getBoundingBox().intersects(zone) && serverMoved(sp)) found.add(sp);
        // Forgetting the history here means a player coming back needs one tick near the end
        // before a crossing can register.
        if (found.isEmpty()) { LAST.remove(key); return; }
        Map<Entity, Vec3> last = LAST.getOrDefault(key, Map.of()), seen = new IdentityHashMap<>();
        // Decide first, move after.
        List<Object[]> go = new ArrayList<>();
        for (ServerPlayer x : found) {
            Vec3 ref = reference(x, e.frame);
            seen.put(x, ref);
            // A player on cooldown is still recorded in the seen map, so tracking carries on while
            // they are locked out. A null onlyFor lets anyone through.
            if (onCooldown(x) || e.onlyFor != null && !e.onlyFor.equals(x.getUUID())) continue;  // not for you
            Crossing c = e.entry == PortalLink.Entry.CROSS ? cross(e, last.get(x), ref) : touch(e, x, ref);
            if (c != null) go.add(new Object[] { x, c });
        }
        // The new points are stored before anyone moves, so this end's history reflects this tick
        // even if the loop below stops early on a closed link.
        LAST.put(key, seen);
        for (Object[] g : go) {
            // listener.crossed() may close the link partway through this loop.
            if (link.closed) return; // a crossing closed the link
            ServerPlayer x = (ServerPlayer) g[0];
            if (x.isAlive() && !x.isRemoved()) travel(link, i, x, (Crossing) g[1]);
        }
    }

    /** Pure simulation: did the segment from {@code last} to {@code ref} pass front-to-back through the end's shape? */
    static @Nullable Crossing cross(PortalLink.End e, @Nullable Vec3 last, Vec3 ref) {
        // On the first tick a player is near the end there is no earlier point, so a CROSS entry
        // never fires on that tick.
        if (last == null) return null;
        PortalFrame f = e.frame;
        double d0 = f.depth(last), d1 = f.depth(ref);
        // A jump of 8 blocks or more in one tick is not a walk through the plane.
        if (d0 > 0 && d1 <= 0 && d0 - d1 < 8.0) {
            // This is the fraction of the step at which the plane is met. For example, d0 = 0.3
            // and d1 = -0.1 give t = 0.75 and an overshoot of 0.1.
            double t = d0 / (d0 - d1);
            Vec3 hit = last.add(ref.subtract(last).scale(t));
            Vec3 l = f.toLocal(hit);
            if (e.shape.contains(l.x, l.y)) return new Crossing(hit, -d1, false);
        }
        return null;
    }

    // ---- generic entity detection (touch) ----

    /**
     * Push non-player, unmounted creatures touching a TOUCH end through the link. Only creatures that don't fit
     * the aperture, or mobs without AI, are handled here.
     */
    private static void creatureTouches(PortalLink link, int i) {
        PortalLink.End e = link.ends[i];
        if (e.entry != PortalLink.Entry.TOUCH || e.shape.empty()) return;
        List<Entity> found = e.level.getEntities((Entity) null, e.frame.bounds(1.0), x ->
                !(x instanceof Player) && FwipPortal.traveller(x) && !x.isPassenger()
                && x.getId() != e.ownerId);
        for (Entity x : found) {
            if (link.closed) return;
            if (!x.isAlive() || x.isRemoved() || onCooldown(x)) continue;  // just came through: do not bounce it straight back
            // Creatures that fit the shape and still have AI are left alone here. Only oversized
            // creatures and mobs without AI are pushed.
            if (fits(x, e) && !(x instanceof Mob m && m.isNoAi())) continue;
            Crossing c = touch(e, x, reference(x, e.frame));
            if (c == null || !link.listener.allow(link, i, x)) continue;
            // The entity is cooled down before the push, so it stays locked out even if the push
            // fails.
            cooldown(x);
            Entity moved = push(link, i, x);
            // The moved root vehicle and its riders are cooled down too, keyed by whatever push()
            // returned.
            if (moved != null) cooldown(moved);
        }
    }

    /** Whether all four corners of {@code x}'s box, projected onto the end's frame, lie inside its shape. */
    static boolean fits(Entity x, PortalLink.End e) {
        PortalFrame f = e.frame;
        AABB box = x.getBoundingBox();
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        // Bits 0, 1 and 2 of c choose the min or max on x, y and z, covering all 8 box corners.
        for (int c = 0; c < 8; c++) {
            Vec3 corner = new Vec3((c & 1) == 0 ? box.minX : box.maxX, (c & 2) == 0 ? box.minY : box.maxY, (c & 4) == 0 ? box.minZ : box.maxZ);
            Vec3 l = f.toLocal(corner);
            x0 = Math.min(x0, l.x); x1 = Math.max(x1, l.x);
            y0 = Math.min(y0, l.y); y1 = Math.max(y1, l.y);
        }
        // Only the four corners of the projected bounding rectangle are tested, not its interior.
        return e.shape.contains(x0, y0) && e.shape.contains(x1, y0) && e.shape.contains(x0, y1) && e.shape.contains(x1, y1);
    }

    /**
     * Pure simulation: is the entity's box touching the end's plane with its reference point over the shape, and
     * is it moving or pressing into it?
     */
    static @Nullable Crossing touch(PortalLink.End e, Entity x, Vec3 ref) {
        PortalFrame f = e.frame;
        AABB box = x.getBoundingBox();
        double minD = Double.MAX_VALUE, maxD = -Double.MAX_VALUE;
        for (int c = 0; c < 8; c++) {
            Vec3 corner = new Vec3((c & 1) == 0 ? box.minX : box.maxX, (c & 2) == 0 ? box.minY : box.maxY, (c & 4) == 0 ? box.minZ : box.maxZ);
            double d = f.depth(corner);
            minD = Math.min(minD, d); maxD = Math.max(maxD, d);
        }
        // Touching means the box spans from no more than 0.3 in front of the plane to at least the
        // plane itself.
        if (minD > 0.3 || maxD < 0) return null; // too far in front, or fully behind the plane
        Vec3 onPlane = ref.subtract(f.normal().scale(f.depth(ref)));
        Vec3 l = f.toLocal(onPlane);
        if (!e.shape.contains(l.x, l.y)) return null;
        Vec3 into = f.normal().scale(-1);
        Vec3 v = x instanceof ServerPlayer sp ? sp.getKnownMovement() : x.getDeltaMovement();                      // per-tick movement
        // Moving into the plane faster than 0.03 blocks per tick always counts as entering.
        boolean entering = v.dot(into) > 0.03;
        // A floor opening: standing on it counts as entering.
        if (!entering && f.normal().y > 0.7) entering = minD < 0.08;
        else if (!entering && Math.abs(f.normal().y) < 0.7) {
            // A wall opening: facing it and pressing forward (players) or bumping into it (creatures).
            Vec3 look = Vec3.directionFromRotation(0f, x instanceof LivingEntity le && !(x instanceof Player) ? le.yBodyRot : x.getYRot());
            // A dot product of at least 0.5 means the horizontal facing is within 60 degrees of
            // straight into the plane.
            if (look.dot(into) >= 0.5) {
                if (x instanceof ServerPlayer sp) entering = sp.getLastClientInput().forward() && minD < 0.12;
                else entering = x.horizontalCollision && minD < 0.12;                    // a creature walking into it
            }
        }
        return entering ? new Crossing(onPlane, 0.0, true) : null;
    }

    /** Move a server-moved player to the paired end, keeping its momentum. */
    private static @Nullable Entity travel(PortalLink link, int from, ServerPlayer x, Crossing c) {
        PortalLink.End in = link.ends[from], out = link.ends[from ^ 1];
        PortalFrame a = in.frame, b = out.frame;
        Vec3 ref = reference(x, a);
        Vec3 feet = x.position();
        // This uses the same bounds as MIN_OVERSHOOT and MAX_OVERSHOOT. A touch (overshoot 0)
        // lands 0.08 past the plane, and an overshoot of 1.3 lands 0.5 past it.
        double over = Math.max(MIN_OVERSHOOT, Math.min(MAX_OVERSHOOT, c.overshoot()));
        Vec3 refLand = a.mapPoint(c.hit(), b).add(b.normal().scale(over));
        Vec3 feetLand = refLand.add(a.mapDir(feet.subtract(ref), b));
        Vec3 velOut = a.mapDir(x.getKnownMovement(), b);                        // feel of the jump survives
        double minOut = link.listener.minExitSpeed(link, from ^ 1);
        double along = velOut.dot(b.normal());
        // Only the component along the far normal is raised. For example, along = 0.1 and minOut =
        // 0.4 add 0.3 along the normal and leave the sideways motion alone.
        if (along < minOut) velOut = velOut.add(b.normal().scale(minOut - along));
        // For touch entries, push the landing out along the far normal so the body lands fully clear of the plane.
        if (out.entry == PortalLink.Entry.TOUCH || c.touch()) {
            double need = halfExtentAlong(x, b.normal()) + 0.06;
            double refDepth = b.depth(feetLand.add(ref.subtract(feet)));
            double boxDepth = b.depth(feetLand.add(0, x.getBbHeight() * 0.5, 0));
            // Use the smaller of the reference and box-centre depths, so both end up clear.
            double shift = need - Math.min(refDepth, boxDepth);
            if (shift > 0) feetLand = feetLand.add(b.normal().scale(shift));
        }
        // Move the landing out of any solid block.
        feetLand = clearSpot(out.level, x, feetLand, b.normal());
        float yaw = a.yawDelta(b);
        Vec3 fromPos = x.position();
        cooldown(x);
        // Y_ROT and X_ROT are relative, so yaw is added to the current facing and the pitch is
        // kept as it is.
        Entity moved = x.teleport(new TeleportTransition(out.level, feetLand, velOut, yaw, 0.0F,
                EnumSet.of(Relative.Y_ROT, Relative.X_ROT), TeleportTransition.DO_NOTHING));
        if (moved == null) { Fwip.LOGGER.debug("Fwip: an opening could not move {} to {}", x.getName().getString(), out.level.dimension().identifier()); return null; }
        moved.setDeltaMovement(velOut);
        moved.resetFallDistance();
        // Riders of the moved entity get the cooldown here too.
        cooldown(moved);                                                        // re-keyed in case teleport() returned another object
        // Prime the far end's last-seen point so the arrival isn't read as a crossing back.
        LAST.computeIfAbsent(link.id * 2 + (from ^ 1), k -> new IdentityHashMap<>()).put(moved, reference(moved, b));
        link.listener.crossed(link, from, moved, fromPos);
        return moved;
    }

    /** Half-extent of {@code x}'s box projected onto a unit {@code normal} -- how far out the box sticks along the plane normal. */
    private static double halfExtentAlong(Entity x, Vec3 n) {
        double w = x.getBbWidth() * 0.5, h = x.getBbHeight() * 0.5;
        // The normal is assumed to be unit length. A wall normal (1,0,0) with a 0.6-wide box gives
        // 0.3, and a floor normal gives half the height.
        return Math.abs(n.x) * w + Math.abs(n.z) * w + Math.abs(n.y) * h;
    }

    /**
     * Find a spot near {@code feet} where {@code e}'s bounding box doesn't collide: first step along
     * {@code normal} in 0.1 block steps up to 1.2 blocks, then upward in 0.25 block steps up to 2 blocks.
     * Returns {@code feet} unchanged if no clear spot is found.
     */
    static Vec3 clearSpot(ServerLevel level, Entity e, Vec3 feet, Vec3 normal) {
        EntityDimensions dims = e.getDimensions(e.getPose());
        if (level.noCollision(e, dims.makeBoundingBox(feet))) return feet;
        // Slide along the plane normal, out of the far wall.
        for (int i = 1; i <= 12; i++) {
            Vec3 at = feet.add(normal.scale(i * 0.1));
            if (level.noCollision(e, dims.makeBoundingBox(at))) return at;
        }
        // Then rise clear of a floor the landing clipped.
        for (int i = 1; i <= 8; i++) {
            Vec3 at = feet.add(0, i * 0.25, 0);
            if (level.noCollision(e, dims.makeBoundingBox(at))) return at;
        }
        return feet;
    }

    // ---- moving entity stacks ----

    /**
     * Move {@code x}'s root vehicle (and with it the whole stack) from {@code link}'s {@code from} end to its
     * paired end, turning its facing and velocity by the portal's rotation. Returns the moved entity, or null.
     */
    public static @Nullable Entity push(PortalLink link, int from, Entity x) {
        if (link.closed) return null;
        PortalLink.End in = link.ends[from], out = link.ends[from ^ 1];
        FwipPortal portal = in.portal;
        if (portal == null || portal.isRemoved()) return null;
        // The stack is positioned and moved from its root vehicle, so a rider passed in here takes
        // the whole stack along.
        x = x.getRootVehicle();                                                 // the whole stack rides along
        PortalFrame a = in.frame, b = out.frame;
        Vec3 ref = reference(x, a);
        Vec3 onPlane = ref.subtract(a.normal().scale(a.depth(ref)));
        Vec3 refLand = a.mapPoint(onPlane, b).add(b.normal().scale(MIN_OVERSHOOT));
        Vec3 feetLand = refLand.add(a.mapDir(x.position().subtract(ref), b));
        // For touch ends, push the landing out along the far normal so the body lands clear of the plane.
        if (out.entry == PortalLink.Entry.TOUCH || in.entry == PortalLink.Entry.TOUCH) {
            double need = halfExtentAlong(x, b.normal()) + 0.06;
            // Unlike travel(), only the box centre's depth is checked here, not the reference
            // point's.
            double boxDepth = b.depth(feetLand.add(0, x.getBbHeight() * 0.5, 0));  // AABB centre, not feet
            if (need - boxDepth > 0) feetLand = feetLand.add(b.normal().scale(need - boxDepth));
        }
        // Move the landing out of any solid block.
        feetLand = clearSpot(out.level, x, feetLand, b.normal());
        Vec3 vel = x instanceof ServerPlayer sp ? sp.getKnownMovement() : x.getDeltaMovement();

        Entity moved;
        Vec3 oldPos = x.position();
        Vec3 velRot = portal.transformVelocityRelativeToPortal(vel, x, oldPos);
        float yaw = a.yawDelta(b);
        if (x instanceof ServerPlayer sp) {
            if (PortalClientSupport.hasEngine(sp)) {
                // The client engine owns this player's pose: change dimension, turn, and confirm the landing.
                cooldown(sp);
                ServerTeleportationManager.of(sp.level().getServer()).forceTeleportPlayer(sp, out.level.dimension(), feetLand);
                sp.setYRot(sp.getYRot() + yaw);
                sp.setYHeadRot(sp.getYHeadRot() + yaw);
                // The rotation is set between the dimension change and this call, so the position
                // sent to the client carries the turned facing.
                sp.connection.teleport(feetLand.x, feetLand.y, feetLand.z, sp.getYRot(), sp.getXRot());
                moved = sp;
            } else {
                cooldown(sp);
                moved = sp.teleport(new TeleportTransition(out.level, feetLand, velRot, yaw, 0,
                        EnumSet.of(Relative.Y_ROT, Relative.X_ROT), TeleportTransition.DO_NOTHING));
            }
        } else {
            // A creature leaves with its facing turned by the portal's rotation.
            float newYaw = x.getYRot() + yaw;
            // An empty relative set makes newYaw and the pitch absolute, which is why the current
            // yaw is added to the rotation by hand.
            moved = x.teleport(new TeleportTransition(out.level, feetLand, velRot, newYaw, x.getXRot(), Set.of(), TeleportTransition.DO_NOTHING));
            if (moved != null) {
                moved.setYHeadRot(x.getYHeadRot() + yaw);
                // Turn the body too, so it doesn't walk sideways after arriving.
                if (moved instanceof LivingEntity le && x instanceof LivingEntity old) {
                    le.yBodyRot = old.yBodyRot + yaw;
                    // The previous-tick rotations are set to the new ones so the arrival shows no
                    // turn from the old facing.
                    le.yBodyRotO = le.yBodyRot;
                    le.yHeadRotO = moved.getYHeadRot();
                }
            }
        }
        if (moved == null) return null;
        moved.setDeltaMovement(velRot);
        moved.needsSync = true;
        moved.resetFallDistance();
        link.listener.crossed(link, from, moved, oldPos);
        return moved;
    }

    /**
     * This removes only this entity's entry. The cooldowns of its riders are left in place.
     */
    public static void clearCooldown(Entity e) { COOLDOWN.remove(e.getUUID()); }
}
