package com.milelor.fwip.dart.behavior.mind;

import com.mojang.serialization.Codec;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.registry.FwipTags;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Shared math/world helpers for the mind darts. */
public final class MindUtil {
    private MindUtil() {}

    public static final Codec<UUID> UUID_CODEC = UUIDUtil.CODEC;

    /** Bounding-box volume. */
    public static double volume(Entity e) {
        // The footprint is taken as width squared. For example, a figment of 0.6 by 1.95 gives 0.6
        // × 0.6 × 1.95 = 0.702.
        double w = e.getBbWidth();
        return w * w * e.getBbHeight();
    }

    public static boolean isCreature(LivingEntity e) {
        // This excludes dead entities, armor stands, TemporaryEntity, spectator and creative
        // players, and anything tagged DART_NEVER_TARGET.
        if (!e.isAlive() || e instanceof ArmorStand || e instanceof TemporaryEntity) return false;
        if (e instanceof Player p && (p.isSpectator() || p.isCreative())) return false;
        return !e.is(FwipTags.DART_NEVER_TARGET);
    }

    /** Living entities of {@code type} within a sphere, passing {@code filter}. */
    public static <T extends LivingEntity> List<T> near(ServerLevel level, Class<T> type, Vec3 center,
                                                        double radius, Predicate<? super T> filter) {
        // The query box is a cube around the sphere. The distance test then drops the corners, so
        // radius 4 gives an 8-wide cube and r2 = 16. The filter only sees entities already in
        // range.
        AABB box = new AABB(center, center).inflate(radius);
        double r2 = radius * radius;
        return level.getEntitiesOfClass(type, box,
                e -> e.distanceToSqr(center) <= r2 && filter.test(e));
    }

    public static <T extends LivingEntity> @Nullable T nearest(ServerLevel level, Class<T> type, Entity from,
                                                               double radius, Predicate<? super T> filter) {
        // Returns null when nothing matches. With the strict < test, ties keep the first entity
        // found. The from entity itself can win at distance 0 unless the filter excludes it.
        T best = null;
        double bestD = Double.MAX_VALUE;
        for (T e : near(level, type, from.position(), radius, filter)) {
            double d = e.distanceToSqr(from);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    public static @Nullable Entity entity(ServerLevel level, @Nullable UUID id) {
        // This only finds entities in this level.
        return id == null ? null : level.getEntity(id);
    }

    public static @Nullable ServerPlayer player(ServerLevel level, @Nullable UUID id) {
        // This searches every player on the server, not just those in this level.
        return id == null ? null : level.getServer().getPlayerList().getPlayer(id);
    }

    /** Point the viewer is looking at: above the first solid block on the view ray, else the ray end. */
    public static Vec3 lookPoint(Entity viewer, double range) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 end = eye.add(viewer.getViewVector(1.0F).scale(range));
        // Only blocks with collision stop the ray, and fluids are ignored.
        BlockHitResult hit = viewer.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        if (hit.getType() == HitResult.Type.BLOCK) {
            // Whichever face is hit, this returns the bottom centre of the block above the hit
            // block.
            return Vec3.atBottomCenterOf(hit.getBlockPos().above());
        }
        return end;
    }

    /** Sends a dart effect to everyone tracking the entity and to the entity itself. */
    public static void fx(Entity about, Identifier fx, int entityB, Vec3 pos, Vec3 vec, int data) {
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(about,
                new DartFxPayload(fx, about.getId(), entityB, pos, vec, data));
    }

    /** Sends a dart effect to a single player; skipped if the player has no connection. */
    public static void fxTo(ServerPlayer player, Identifier fx, int entityA, int entityB,
                            Vec3 pos, Vec3 vec, int data) {
        if (player.connection == null) return;
        FwipNetwork.INSTANCE.sendToPlayer(player, new DartFxPayload(fx, entityA, entityB, pos, vec, data));
    }

    /** Does the player hold a blowgun (tagged or a {@link BlowgunItem}) in either hand? */
    public static boolean holdsBlowgun(Player p) {
        // A held item counts if it has the tag or is a BlowgunItem.
        return p.getMainHandItem().is(FwipTags.BLOWGUNS)
                || p.getOffhandItem().is(FwipTags.BLOWGUNS)
                || p.getMainHandItem().getItem() instanceof BlowgunItem
                || p.getOffhandItem().getItem() instanceof BlowgunItem;
    }

    /** Wrap degrees into [-180, 180). */
    public static float wrap(float deg) {
        // For example, 190 becomes -170.
        return Mth.wrapDegrees(deg);
    }

    /** Turns {@code from} toward {@code to} by at most {@code max} degrees. */
    public static float approachDegrees(float from, float to, float max) {
        // Wrapping the difference picks the shorter turn. From 170 toward -170, d is 20 rather
        // than -340, so with max 5 the result is 175. The result is not rewrapped and can leave
        // [-180, 180).
        float d = wrap(to - from);
        if (d > max) d = max;
        if (d < -max) d = -max;
        return from + d;
    }
}
