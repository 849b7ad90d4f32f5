package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.platform.FwipNetwork;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Keeps clients' views of the dungeons in step ({@link BellyViewPayload}). Players near a host
 * are sent the dungeon's interior (its cell, blocks and creatures) to see through the mouth; the
 * swallowed are sent the outside world around the host (its sections and creatures) and the
 * host's pose, to see through the exit and the throat. A client told about a cell is told to
 * forget it once it no longer watches.
 */
public final class BellyViewSync {
    private BellyViewSync() {}

    /** Outside sections sent per player per tick, nearest first. */
    private static final int SECTIONS_PER_TICK = 4;
    /** Every section in view is sent again this often (ticks), to carry changes out there. */
    private static final int SECTION_REFRESH = 100;
    /** Creatures are sent every this many ticks. */
    private static final int ENTITY_INTERVAL = 2;

    /** What each player was sent about one cell. */
    private static final class Watch {
        /** Players told the cell's STATE, with the block version each last got (-1 = none). */
        final Map<UUID, Integer> known = new LinkedHashMap<>();
        /** Outside sections each swallowed player holds, with the tick each was sent. */
        final Map<UUID, Map<Long, Long>> sections = new HashMap<>();
    }

    private static final Map<Integer, Watch> WATCHES = new HashMap<>();

    private static Watch watch(BellyDungeon d) {
        return WATCHES.computeIfAbsent(d.cell, c -> new Watch());
    }

    // ── Driven by BellyDungeons ────────────────────────────────────────────────────────────────

    /** One tick of a live dungeon. */
    public static void tick(BellyDungeon d, ServerLevel belly) {
        LivingEntity host = d.hostEntity;
        ServerLevel hl = d.hostLevel;
        if (host == null || hl == null) return;
        Watch w = watch(d);
        long now = belly.getGameTime();
        DungeonBellyDart dart = DungeonBellyDart.get();

        // The swallowed watch the outside.
        List<ServerPlayer> inside = new ArrayList<>();
        for (UUID id : d.occupants) {
            ServerPlayer p = belly.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.level() == belly) inside.add(p);
        }
        // Players near the host watch the inside through its mouth.
        List<ServerPlayer> outside = new ArrayList<>();
        double range = dart.viewRange();
        for (Player p : hl.players()) {
            if (p instanceof ServerPlayer sp && !d.occupants.contains(sp.getUUID())
                    && sp.distanceToSqr(host) <= range * range) {
                outside.add(sp);
            }
        }

        Set<UUID> watching = new HashSet<>();
        for (ServerPlayer p : inside) watching.add(p.getUUID());
        for (ServerPlayer p : outside) watching.add(p.getUUID());
        // Whoever stopped watching forgets the cell.
        for (UUID id : new ArrayList<>(w.known.keySet())) {
            if (watching.contains(id)) continue;
            ServerPlayer p = belly.getServer().getPlayerList().getPlayer(id);
            if (p != null) send(p, BellyViewPayload.FORGET, hl, b -> b.writeVarInt(d.cell));
            w.known.remove(id);
            w.sections.remove(id);
        }

        for (ServerPlayer p : outside) {
            int had = known(w, p, d);
            // A viewer that no longer sees the outside drops its sections.
            Map<Long, Long> held = w.sections.remove(p.getUUID());
            if (held != null && !held.isEmpty()) dropSections(p, d, hl, held.keySet());
            if (had != d.blocksVersion) {
                send(p, BellyViewPayload.BLOCKS, belly, b -> writeBlocks(b, d, belly));
                w.known.put(p.getUUID(), d.blocksVersion);
            }
            if (now % ENTITY_INTERVAL == 0) {
                send(p, BellyViewPayload.ENTITIES, belly, b -> writeEntities(b, d.cell, (byte) 0,
                        belly.getEntities((Entity) null, d.box(), e -> e != p && e.isAlive()), null));
            }
        }

        for (ServerPlayer p : inside) {
            known(w, p, d);
            send(p, BellyViewPayload.HOST, hl, b -> writeHost(b, d, host, hl));
            syncSections(p, w, d, host, hl, now);
            if (now % ENTITY_INTERVAL == 0) {
                double r = dart.viewEntityRange();
                List<Entity> around = hl.getEntities((Entity) null, host.getBoundingBox().inflate(r),
                        e -> e.isAlive() && e.distanceToSqr(host) <= r * r);
                send(p, BellyViewPayload.ENTITIES, hl, b -> writeEntities(b, d.cell, (byte) 1, around, host));
            }
        }
    }

    /** The dungeon ended: everyone told about it forgets it. */
    public static void forget(BellyDungeon d, ServerLevel belly) {
        Watch w = WATCHES.remove(d.cell);
        if (w == null) return;
        for (UUID id : w.known.keySet()) {
            ServerPlayer p = belly.getServer().getPlayerList().getPlayer(id);
            if (p != null) send(p, BellyViewPayload.FORGET, belly, b -> b.writeVarInt(d.cell));
        }
    }

    /** The dungeon's blocks changed: its watchers get them again. */
    public static void blocksChanged(BellyDungeon d) {
        d.blocksVersion++;
    }

    /** A player left: nothing more is kept for them. */
    public static void forgetPlayer(UUID player) {
        for (Watch w : WATCHES.values()) {
            w.known.remove(player);
            w.sections.remove(player);
        }
    }

    public static void clearAll() {
        WATCHES.clear();
    }

    /**
     * Tells a player's client about a move through a dungeon opening, before it happens, so the
     * client can stage it: the kind, the cell, the eye position after the move and the turn.
     */
    public static void transit(ServerPlayer player, byte kind, BellyDungeon d, Vec3 eye, float yaw) {
        ServerLevel level = player.level();
        known(watch(d), player, d);
        send(player, BellyViewPayload.TRANSIT, level, b -> {
            b.writeByte(kind);
            b.writeVarInt(d.cell);
            writeVec(b, eye);
            b.writeFloat(yaw);
        });
    }

    // ── Pieces ─────────────────────────────────────────────────────────────────────────────────

    /**
     * Sends the cell's STATE to a player who does not have it yet; returns the block version the
     * player holds (-1 for none).
     */
    private static int known(Watch w, ServerPlayer p, BellyDungeon d) {
        Integer v = w.known.get(p.getUUID());
        if (v != null) return v;
        send(p, BellyViewPayload.STATE, p.level(), b -> writeState(b, d));
        w.known.put(p.getUUID(), -1);
        return -1;
    }

    private static void writeState(RegistryFriendlyByteBuf b, BellyDungeon d) {
        b.writeVarInt(d.cell);
        b.writeVarInt(d.hostEntity == null ? -1 : d.hostEntity.getId());
        b.writeUtf(d.template.name);
        b.writeLong(d.created);
        d.entryFrame().write(b);
        d.exitFrame().write(b);
        BellyFrame throat = d.throatFrame();
        b.writeBoolean(throat != null);
        if (throat != null) throat.write(b);
        b.writeBlockPos(d.origin);
    }

    /** The cell's blocks: size, palette, palette indices and one light byte per block. */
    private static void writeBlocks(RegistryFriendlyByteBuf b, BellyDungeon d, ServerLevel belly) {
        int sx = d.template.sx, sy = d.template.sy, sz = d.template.sz;
        b.writeVarInt(d.cell);
        b.writeVarInt(d.blocksVersion);
        b.writeVarInt(sx);
        b.writeVarInt(sy);
        b.writeVarInt(sz);
        BlockState[] states = new BlockState[sx * sy * sz];
        byte[] light = new byte[states.length];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    int i = (y * sz + z) * sx + x;
                    at.set(d.origin.getX() + x, d.origin.getY() + y, d.origin.getZ() + z);
                    states[i] = belly.getBlockState(at);
                    light[i] = light(belly, at);
                }
            }
        }
        writePalette(b, states);
        b.writeBytes(light);
    }

    /** A palette of the distinct states, then each state's index into it. */
    private static void writePalette(RegistryFriendlyByteBuf b, BlockState[] states) {
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        for (BlockState s : states) palette.putIfAbsent(s, palette.size());
        b.writeVarInt(palette.size());
        for (BlockState s : palette.keySet()) b.writeVarInt(Block.getId(s));
        for (BlockState s : states) b.writeVarInt(palette.get(s));
    }

    /** Block light in the high four bits, sky light in the low four. */
    private static byte light(Level level, BlockPos pos) {
        return (byte) ((level.getBrightness(LightLayer.BLOCK, pos) << 4) | level.getBrightness(LightLayer.SKY, pos));
    }

    private static void writeHost(RegistryFriendlyByteBuf b, BellyDungeon d, LivingEntity host, ServerLevel hl) {
        b.writeVarInt(d.cell);
        b.writeVarInt(host.getId());
        writeVec(b, host.getEyePosition());
        b.writeFloat(host.getYHeadRot());
        b.writeFloat(host.getXRot());
        b.writeFloat(host.yBodyRot);
        writeVec(b, host.getDeltaMovement());
        b.writeFloat(host.getMaxHealth() > 0 ? host.getHealth() / host.getMaxHealth() : 0f);
        b.writeByte(hl.getSkyDarken());
        b.writeUtf(hl.dimension().identifier().toString());
        d.feetFrame().write(b);
        BellyDungeons.eyesFrame(d, host).write(b);
        Holder<MobEffect> effect = DungeonBellyDart.get().effectHolder();
        MobEffectInstance inst = effect == null ? null : host.getEffect(effect);
        b.writeVarInt(inst == null ? 0 : inst.getDuration());
        b.writeBoolean(d.warnStarted >= 0);
        b.writeLong(hl.getDayTime());
    }

    /**
     * Keeps a swallowed player's outside sections: the ones around the host are sent (a few a
     * tick, nearest first, and again now and then), the ones out of reach are dropped.
     */
    private static void syncSections(ServerPlayer p, Watch w, BellyDungeon d, LivingEntity host,
                                     ServerLevel hl, long now) {
        Map<Long, Long> held = w.sections.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
        int r = DungeonBellyDart.get().viewSectionRadius();
        SectionPos centre = SectionPos.of(host.blockPosition());
        List<Long> want = new ArrayList<>();
        for (int dy = -r; dy <= r; dy++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    int sy = centre.getY() + dy;
                    // Only sections inside the world's height.
                    if ((sy << 4) + 15 < hl.getMinY() || (sy << 4) > hl.getMaxY()) continue;
                    want.add(SectionPos.asLong(centre.getX() + dx, sy, centre.getZ() + dz));
                }
            }
        }
        LongSet wanted = new LongOpenHashSet(want);
        List<Long> gone = new ArrayList<>();
        for (Long k : held.keySet()) if (!wanted.contains(k)) gone.add(k);
        if (!gone.isEmpty()) {
            dropSections(p, d, hl, gone);
            gone.forEach(held::remove);
        }
        // Nearest first: the list is built outward from the centre's own layer order, so sort it.
        want.sort((a, c) -> Integer.compare(ring(a, centre), ring(c, centre)));
        int budget = SECTIONS_PER_TICK;
        for (long k : want) {
            if (budget <= 0) break;
            Long sent = held.get(k);
            if (sent != null && now - sent < SECTION_REFRESH) continue;
            send(p, BellyViewPayload.SECTION, hl, b -> writeSection(b, d.cell, k, hl));
            held.put(k, now);
            budget--;
        }
    }

    private static int ring(long key, SectionPos c) {
        return Math.max(Math.abs(SectionPos.x(key) - c.getX()),
                Math.max(Math.abs(SectionPos.y(key) - c.getY()), Math.abs(SectionPos.z(key) - c.getZ())));
    }

    private static void dropSections(ServerPlayer p, BellyDungeon d, ServerLevel level, java.util.Collection<Long> keys) {
        List<Long> list = new ArrayList<>(keys);
        // The client reads at most 1024 keys a message.
        for (int from = 0; from < list.size(); from += 1024) {
            List<Long> part = list.subList(from, Math.min(list.size(), from + 1024));
            send(p, BellyViewPayload.SECTION_DROP, level, b -> {
                b.writeVarInt(d.cell);
                b.writeVarInt(part.size());
                for (long k : part) b.writeLong(k);
            });
        }
    }

    /** One 16³ section of the outside: all air, or a palette and indices; then its light. */
    private static void writeSection(RegistryFriendlyByteBuf b, int cell, long key, ServerLevel level) {
        b.writeVarInt(cell);
        b.writeLong(key);
        int x0 = SectionPos.x(key) << 4, y0 = SectionPos.y(key) << 4, z0 = SectionPos.z(key) << 4;
        BlockState[] states = new BlockState[4096];
        byte[] light = new byte[4096];
        boolean allAir = true;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int i = (y * 16 + z) * 16 + x;
                    at.set(x0 + x, y0 + y, z0 + z);
                    states[i] = level.getBlockState(at);
                    light[i] = light(level, at);
                    allAir &= states[i].isAir();
                }
            }
        }
        b.writeBoolean(allAir);
        if (!allAir) writePalette(b, states);
        b.writeBytes(light);
    }

    /**
     * Creatures for a scene: id, type, position, rotations, flags (1 on ground, 4 equipment,
     * 8 uuid, 0x10 the host), hurt time, then the uuid and equipment where flagged.
     */
    private static void writeEntities(RegistryFriendlyByteBuf b, int cell, byte scene, List<Entity> entities,
                                      @Nullable LivingEntity host) {
        b.writeVarInt(cell);
        b.writeByte(scene);
        // The client takes at most 512.
        List<Entity> list = entities.size() > 512 ? entities.subList(0, 512) : entities;
        b.writeVarInt(list.size());
        for (Entity e : list) {
            LivingEntity living = e instanceof LivingEntity l ? l : null;
            b.writeVarInt(e.getId());
            b.writeVarInt(BuiltInRegistries.ENTITY_TYPE.getId(e.getType()));
            writeVec(b, e.position());
            b.writeFloat(e.getYRot());
            b.writeFloat(e.getXRot());
            b.writeFloat(e.getYHeadRot());
            b.writeFloat(living != null ? living.yBodyRot : e.getYRot());
            int flags = (e.onGround() ? 1 : 0) | (living != null ? 4 : 0) | (e instanceof Player ? 8 : 0)
                    | (e == host ? 0x10 : 0);
            b.writeByte(flags);
            b.writeByte(living != null ? Math.min(127, living.hurtTime) : 0);
            if (e instanceof Player) b.writeUUID(e.getUUID());
            if (living != null) {
                for (EquipmentSlot slot : EQUIPMENT) ItemStack.OPTIONAL_STREAM_CODEC.encode(b, living.getItemBySlot(slot));
            }
        }
    }

    /** The equipment slots in the order the client reads them. */
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.BODY};

    private static void writeVec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    /** Writes a body and sends it to one player. */
    private static void send(ServerPlayer p, byte kind, Level level, Consumer<RegistryFriendlyByteBuf> body) {
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        try {
            body.accept(b);
            byte[] bytes = new byte[b.readableBytes()];
            b.readBytes(bytes);
            FwipNetwork.INSTANCE.sendToPlayer(p, new BellyViewPayload(kind, bytes));
        } finally {
            b.release();
        }
    }
}
