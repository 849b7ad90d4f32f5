/*
 * Mirrors the entities of a scene from a packet block into client-only entities and moves them
 * smoothly between updates. `read` decodes one record per entity, keeps the map from packet id to
 * `Proxy` in step with the packet, and stores each record's pose as targets. `tick` then eases
 * every entity toward those targets once per client tick and derives walk speed from the distance
 * moved. `all` exposes the same map to callers, and `clear` empties it.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Client proxies for entities living inside a scene. Each proxy is a standalone
 * registry-created entity that only this class touches: its fields are written directly
 * from the packet and its position is interpolated here, without adding it to the level.
 */
final class SceneProxies {

    /** Equipment slots mirrored from the scene owner, in wire order. */
    static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
        EquipmentSlot.BODY};

    /**
     * One mirrored entity plus the last pose received for it; `read` writes the targets and `tick`
     * consumes them.
     */
    static final class Proxy {
        final Entity e;
        /** Interpolation targets. */
        double tx, ty, tz;
        float tYaw, tPitch, tHead, tBody;
        /**
         * Set from flag bit 0x10 of the latest record.
         */
        boolean host;
        /** Hurt timer mirrored from the owner; copied into {@code hurtTime} each tick. */
        int hurt;
        /**
         * True until the first record has been applied, so that record is placed exactly instead
         * of eased toward.
         */
        boolean fresh = true;
        boolean broken;
        Proxy(Entity e) { this.e = e; }
    }

    /**
     * Keyed by the id from the packet, which is also set as the entity's own id.
     */
    private final Int2ObjectMap<Proxy> byId = new Int2ObjectOpenHashMap<>();

    /**
     * Live view of the map values, not a copy.
     */
    Collection<Proxy> all() { return byId.values(); }

    void clear() { byId.clear(); }

    /**
     * Reads the per-entity proxy block, reconciling ids/types. Proxies not mentioned in
     * this packet are removed.
     */
    void read(RegistryFriendlyByteBuf b) {
        Minecraft mc = Minecraft.getInstance();
        int n = b.readVarInt();
        // An out-of-range count returns before anything else is read, and no proxies are removed.
        if (n < 0 || n > 512) return;
        IntSet seen = new IntOpenHashSet();
        // Every field is consumed even when the record is later skipped, so the buffer stays
        // aligned for the next record.
        for (int i = 0; i < n; i++) {
            int id = b.readVarInt();
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(b.readVarInt());
            double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
            float yRot = b.readFloat(), xRot = b.readFloat();
            float head = b.readFloat(), body = b.readFloat();
            // Flag bits: 1 is on-ground, 2 means data values follow, 4 means equipment follows, 8
            // means a UUID follows, and 0x10 is the host mark.
            int flags = b.readByte();
            int hurt = b.readByte();
            UUID uuid = (flags & 8) != 0 ? b.readUUID() : null;
            List<SynchedEntityData.DataValue<?>> data = null;
            if ((flags & 2) != 0) {
                data = new ArrayList<>();
                // Data values end at id 255, and at most 255 are read.
                for (int k = 0; k < 255; k++) {
                    int did = b.readUnsignedByte();
                    if (did == 255) break;
                    data.add(SynchedEntityData.DataValue.read(b, did));
                }
            }
            ItemStack[] equip = null;
            if ((flags & 4) != 0) {
                // All seven slots are decoded in `SLOTS` order, even for entities that aren't
                // living.
                equip = new ItemStack[SLOTS.length];
                for (int s = 0; s < SLOTS.length; s++)
                    equip[s] = ItemStack.OPTIONAL_STREAM_CODEC.decode(b);
            }
            // The id is marked before the level check, so with no level loaded the existing
            // proxies all survive this packet.
            seen.add(id);
            if (mc.level == null) continue;
            Proxy pr = byId.get(id);
            // A type change for an id builds a new entity, and the new proxy is fresh, so it
            // snaps.
            if (pr == null || pr.e.getType() != type) {
                Entity e = create(type, uuid);
                // If creation fails, the record is dropped; the id counts as seen but has no
                // proxy.
                if (e == null) continue;
                e.setId(id);
                pr = new Proxy(e);
                byId.put(id, pr);
            }
            pr.tx = x; pr.ty = y; pr.tz = z;
            pr.tYaw = yRot; pr.tPitch = xRot; pr.tHead = head; pr.tBody = body;
            pr.host = (flags & 0x10) != 0;
            pr.hurt = hurt;
            pr.e.setOnGround((flags & 1) != 0);
            if (data != null) {
                try {
                    pr.e.getEntityData().assignValues(data);
                } catch (RuntimeException ignored) {
                    // Data values that don't fit this entity are skipped.
                }
            }
            // Equipment is decoded for any type but applied only to living entities.
            if (equip != null && pr.e instanceof LivingEntity le) {
                for (int s = 0; s < SLOTS.length; s++) le.setItemSlot(SLOTS[s], equip[s]);
            }
            // A new proxy would otherwise glide in from the entity's initial position.
            if (pr.fresh) { snap(pr); pr.fresh = false; }
        }
        // Removes every proxy whose id was absent. For example, if the map holds 3 and 7 and the
        // packet lists 7 and 9, then 3 is removed.
        byId.keySet().removeIf(id -> !seen.contains(id));
    }

    private static @Nullable Entity create(EntityType<?> type, @Nullable UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // Players are built as `RemotePlayer`s from a profile, not through the type factory.
        if (type == EntityTypes.PLAYER) {
            GameProfile profile = null;
            if (uuid != null && mc.getConnection() != null) {
                PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
                if (info != null) profile = info.getProfile();
            }
            if (profile == null) // unknown player: still renders with a default skin
                profile = new GameProfile(uuid != null ? uuid : UUID.randomUUID(), "");
            return new RemotePlayer(mc.level, profile);
        }
        try {
            // Exceptions from the factory are turned into a null result.
            return type.create(mc.level, EntitySpawnReason.LOAD);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void snap(Proxy pr) {
        Entity e = pr.e;
        e.setPos(pr.tx, pr.ty, pr.tz);
        // Setting the old position and rotation equal to the new ones stops the first frame from
        // blending from a stale pose.
        e.setOldPosAndRot(e.position(), pr.tYaw, pr.tPitch);
        e.setYRot(pr.tYaw);
        e.setXRot(pr.tPitch);
        e.setYHeadRot(pr.tHead);
        if (e instanceof LivingEntity le) {
            le.yBodyRot = le.yBodyRotO = pr.tBody;
            le.yHeadRotO = pr.tHead;
        }
    }

    /** Client-tick: fixed partial lerp toward the latest targets (absorbs jitter, snaps if far). */
    void tick() {
        for (Proxy pr : byId.values()) {
            Entity e = pr.e;
            // The position is captured before `setOldPosAndRot`, so the previous pose becomes the
            // position held before this step.
            double ox = e.getX(), oy = e.getY(), oz = e.getZ();
            e.setOldPosAndRot();
            // Each tick closes 60% of the remaining gap. For example, a target 10 blocks away
            // leaves 4, then 1.6, then 0.64.
            double a = 0.6;
            double nx = ox + (pr.tx - ox) * a;
            double ny = oy + (pr.ty - oy) * a;
            double nz = oz + (pr.tz - oz) * a;
            // This uses the position before the step. Gaps over 8 blocks (squared 64) jump
            // straight to the target.
            if (e.position().distanceToSqr(pr.tx, pr.ty, pr.tz) > 8.0 * 8.0) {
                nx = pr.tx; ny = pr.ty; nz = pr.tz; // teleported: snap, don't slide through the map
            }
            e.setPos(nx, ny, nz);
            // `rotLerp` takes the short way around the wrap for yaw, while pitch is lerped
            // linearly.
            e.setYRot(Mth.rotLerp((float) a, e.getYRot(), pr.tYaw));
            e.setXRot(Mth.lerp((float) a, e.getXRot(), pr.tPitch));
            e.tickCount++;
            if (e instanceof LivingEntity le) {
                // The previous head and body rotations are recorded before lerping, so rendering
                // can blend between ticks.
                le.yHeadRotO = le.getYHeadRot();
                le.setYHeadRot(Mth.rotLerp((float) a, le.getYHeadRot(), pr.tHead));
                le.yBodyRotO = le.yBodyRot;
                le.yBodyRot = Mth.rotLerp((float) a, le.yBodyRot, pr.tBody);
                le.hurtTime = pr.hurt;
                // Synthesize walk speed from movement so walk animations play.
                double dx = nx - ox, dz = nz - oz;
                // Horizontal distance moved times 4, capped at 1. A 0.15-block step gives 0.6, and
                // 0.25 blocks or more gives 1.
                float sp = (float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0);
                le.walkAnimation.update(sp, 0.4f, le.isBaby() ? 3.0f : 1.0f);
            }
        }
    }
}
