package com.milelor.fwip.portal.ip.teleportation;

import com.milelor.fwip.portal.PortalClientSupport;
import com.milelor.fwip.portal.ip.chunk_loading.ImmPtlChunkTracking;
import com.milelor.fwip.portal.ip.ducks.IEEntity;
import com.milelor.fwip.portal.ip.portal.Portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves entities through portals on the server, once per server tick.
 *
 * <p>Every portal that ticked registers itself here. At the end of the tick each entity near a teleportable
 * portal whose box center went from the portal's front to its back, inside its shape, is moved to the far side
 * with its velocity and facing turned. For creatures the step is the one of their own last tick; players move
 * by their client's packets, so for them the center seen at the previous pass is used. Players without the
 * client engine are left out: the opening logic that owns the link moves those itself. The same pass records
 * which entities touch a portal ({@link IEEntity}).
 */
public final class ServerTeleportationManager {
    private static final Map<MinecraftServer, ServerTeleportationManager> BY_SERVER = new WeakHashMap<>();
    /** Ticks an entity that came through a portal is left alone, so it is not sent straight back. */
    private static final int COOLDOWN_TICKS = 3;

    private final MinecraftServer server;
    /** Portals that ticked since the last pass. */
    private final Set<Portal> portals = Collections.newSetFromMap(new WeakHashMap<>());
    /** Entity UUID to the server tick until which it is not moved again. */
    private final Map<UUID, Integer> cooldown = new HashMap<>();
    /** Player UUID to the box center seen at the previous pass, for players near a portal. */
    private Map<UUID, Vec3> lastPlayerCenters = new HashMap<>();

    private ServerTeleportationManager(MinecraftServer server) {
        this.server = server;
    }

    public static ServerTeleportationManager of(MinecraftServer server) {
        synchronized (BY_SERVER) {
            return BY_SERVER.computeIfAbsent(server, ServerTeleportationManager::new);
        }
    }

    /** Forgets a stopped server. */
    public static void onServerStopped(MinecraftServer server) {
        synchronized (BY_SERVER) {
            BY_SERVER.remove(server);
        }
    }

    public void notifyPortalTicked(Portal portal) {
        portals.add(portal);
    }

    /**
     * Moves a player to {@code pos} in {@code dim} keeping velocity and facing, and has the chunks it watches
     * recomputed at once.
     */
    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dim, Vec3 pos) {
        ServerLevel to = server.getLevel(dim);
        if (to == null) return;
        cooldown.put(player.getUUID(), server.getTickCount() + COOLDOWN_TICKS);
        player.teleport(new TeleportTransition(to, pos, player.getDeltaMovement(), player.getYRot(), player.getXRot(),
                Set.of(), TeleportTransition.DO_NOTHING));
        ImmPtlChunkTracking.getPlayerInfo(player).shouldUpdateImmediately = true;
    }

    /** The per-tick pass over the portals that ticked. */
    public void tick() {
        int now = server.getTickCount();
        cooldown.values().removeIf(t -> t < now);
        List<Portal> live = new ArrayList<>(portals);
        portals.clear();
        List<Object[]> moves = new ArrayList<>();
        Map<UUID, Vec3> playerCenters = new HashMap<>();
        for (Portal portal : live) {
            if (portal.isRemoved() || !(portal.level() instanceof ServerLevel level)) continue;
            AABB zone = portal.getBoundingBox().inflate(2.0);
            for (Entity e : level.getEntities(portal, zone, x -> !(x instanceof Portal))) {
                if (e.getBoundingBox().intersects(portal.getBoundingBox().inflate(0.1)) && e instanceof IEEntity ie) {
                    ie.ip_notifyCollidingWithPortal(portal);
                }
                boolean player = e instanceof Player;
                if (player && !(e instanceof ServerPlayer sp && PortalClientSupport.hasEngine(sp))) continue;
                double half = e.getBbHeight() * 0.5;
                Vec3 center = e.position().add(0, half, 0);
                if (player) playerCenters.put(e.getUUID(), center);
                if (!portal.isTeleportable() || e.isPassenger() || e.isRemoved()) continue;
                Integer until = cooldown.get(e.getUUID());
                if (until != null && until >= now) continue;
                Vec3 last = player ? lastPlayerCenters.get(e.getUUID()) : new Vec3(e.xo, e.yo + half, e.zo);
                if (last == null) continue;
                // A jump of 8 blocks or more in one tick is not a walk through the plane.
                if (last.distanceToSqr(center) > 64) continue;
                if (portal.isMovedThroughPortal(last, center) && portal.canTeleportEntity(e)) {
                    moves.add(new Object[] {portal, e, center});
                }
            }
        }
        lastPlayerCenters = playerCenters;
        for (Object[] m : moves) {
            Entity e = (Entity) m[1];
            if (e.isRemoved()) continue;
            if (e instanceof ServerPlayer sp) teleportPlayer((Portal) m[0], sp, (Vec3) m[2]);
            else teleportEntity((Portal) m[0], e, (Vec3) m[2]);
        }
    }

    /** Moves a player through {@code portal} and tells its client the new position and facing. */
    private void teleportPlayer(Portal portal, ServerPlayer player, Vec3 center) {
        if (server.getLevel(portal.getDestDim()) == null) return;
        Vec3 oldPos = player.position();
        Vec3 feet = portal.transformPoint(center).subtract(0, player.getBbHeight() * 0.5, 0);
        Vec3 velocity = portal.transformVelocityRelativeToPortal(player.getKnownMovement(), player, oldPos);
        float yaw = turnedYaw(portal, player);
        float turn = yaw - player.getYRot();
        forceTeleportPlayer(player, portal.getDestDim(), feet);
        player.setYRot(yaw);
        player.setYHeadRot(player.getYHeadRot() + turn);
        player.connection.teleport(feet.x, feet.y, feet.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(velocity);
        lastPlayerCenters.remove(player.getUUID());
        portal.onEntityTeleportedOnServer(player);
    }

    /** The yaw of {@code e}'s horizontal facing after turning by the portal's rotation. */
    private static float turnedYaw(Portal portal, Entity e) {
        Vec3 look = portal.transformLocalVec(Vec3.directionFromRotation(0f, e.getYRot()));
        // A facing turned straight up or down keeps its yaw.
        if (look.x * look.x + look.z * look.z < 1e-6) return e.getYRot();
        return (float) (Mth.atan2(-look.x, look.z) * Mth.RAD_TO_DEG);
    }

    /** Moves {@code e} (with its riders) through {@code portal}, turning velocity and facing. */
    private void teleportEntity(Portal portal, Entity e, Vec3 center) {
        ServerLevel to = server.getLevel(portal.getDestDim());
        if (to == null) return;
        Vec3 oldPos = e.position();
        Vec3 feet = portal.transformPoint(center).subtract(0, e.getBbHeight() * 0.5, 0);
        Vec3 velocity = portal.transformVelocityRelativeToPortal(e.getDeltaMovement(), e, oldPos);
        float yaw = turnedYaw(portal, e);
        float headTurn = yaw - e.getYRot();
        int until = server.getTickCount() + COOLDOWN_TICKS;
        cooldown.put(e.getUUID(), until);
        for (Entity p : e.getIndirectPassengers()) cooldown.put(p.getUUID(), until);
        Entity moved = e.teleport(new TeleportTransition(to, feet, velocity, yaw, e.getXRot(), Set.of(), TeleportTransition.DO_NOTHING));
        if (moved == null) return;
        cooldown.put(moved.getUUID(), until);
        moved.setDeltaMovement(velocity);
        moved.setYHeadRot(e.getYHeadRot() + headTurn);
        portal.onEntityTeleportedOnServer(moved);
    }

    /** The end-of-tick hook: runs the pass of {@code server}. */
    public static void onServerTick(MinecraftServer server) {
        of(server).tick();
    }
}
