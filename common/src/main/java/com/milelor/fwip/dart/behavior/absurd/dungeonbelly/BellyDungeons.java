package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Static owner of the live Dungeon Belly dungeons in this session: the host → dungeon and
 * cell → dungeon indexes, the swallow sweep, mite pores, the rumble warning, the view
 * sync, host-death and player-death/return-point resolution, and the cleanup of cells
 * left from the last session.
 */
public final class BellyDungeons {
    private BellyDungeons() {
    }

    /** Why a dungeon is closing. */
    public enum EndReason {
        /** The host's effect ran out. */
        EFFECT_ENDED,
        /** The host died. */
        HOST_DIED,
        /** The host left the world. */
        HOST_GONE,
        /** Ended by command or after a failed tick. */
        COMMAND,
    }

    // host UUID → dungeon; cell → dungeon (also a "cell in use" set) ---------------------

    private static final Map<UUID, BellyDungeon> LIVE = new HashMap<>();
    /**
     * Cell to dungeon; freeCell takes the lowest integer not present.
     */
    private static final Map<Integer, BellyDungeon> BY_CELL = new HashMap<>();
    /**
     * Player UUID to the one dungeon they are in; kept in step with each dungeon's occupants set.
     */
    private static final Map<UUID, BellyDungeon> OCCUPANT = new HashMap<>();

    /** Work run at the start of the next level tick. */
    private static final List<Runnable> DEFERRED = new CopyOnWriteArrayList<>();
    /** Recent deaths of players inside a dungeon, for redirecting their loot. */
    private static final Map<UUID, Death> DEATHS = new HashMap<>();

    /**
     * tick is the server tick count, not a level's game time.
     */
    private record Death(Vec3 pos, BellyDungeon dungeon, long tick) {
    }

    /**
     * Stored offset by one, so cell 0 is sent as 1.
     */
    static final String VISUAL_CELL = "fwip:belly"; // value: cell + 1
    static final String VISUAL_GULP = "fwip:belly_gulp"; // value: game time
    static final String VISUAL_FLINCH = "fwip:belly_flinch"; // value: game time

    static void init() {
        FwipServerHooks.onLevelTick(BellyDungeons::levelTick);
        FwipServerHooks.onServerStarted(BellyDungeons::serverStarted);
        FwipServerHooks.onServerStopped(s -> {
            LIVE.clear();
            BY_CELL.clear();
            OCCUPANT.clear();
            DEFERRED.clear();
            DEATHS.clear();
            HEART_HITS.clear();
            BellyViewSync.clearAll();
        });

        // Host left the world: its dungeon ends on the next tick.
        FwipServerHooks.onEntityLeave(BellyDungeons::entityLeft);

        // Host died: its dungeon ends on the next tick if it is still dying. Players who
        // die inside a dungeon are remembered for the loot redirect.
        FwipServerHooks.onDeath((entity, source) -> {
            died(entity);
            // The death itself is never cancelled here.
            return true;
        });
        // Drops of players who died inside a dungeon move to the host's side.
        FwipServerHooks.onDrops(BellyDungeons::drops);
        // Items and orbs appearing near such a death are redirected the same way.
        FwipServerHooks.onEntityJoin(BellyDungeons::joined);

        // Players joining in the belly dimension: back into the dungeon they stand in, or
        // returned to their return point.
        FwipServerHooks.onPlayerJoin(BellyDungeons::playerJoined);
        // Logged out mid-dungeon: the occupant claim is released.
        FwipServerHooks.onPlayerLeave(p -> {
            BellyDungeon d = OCCUPANT.remove(p.getUUID());
            if (d != null) {
                d.occupants.remove(p.getUUID());
            }
            BellyViewSync.forgetPlayer(p.getUUID());
        });
        // A respawn releases the player's occupancy.
        FwipServerHooks.onPlayerRespawn((p, alive) -> {
            BellyDungeon d = OCCUPANT.remove(p.getUUID());
            if (d != null) {
                d.occupants.remove(p.getUUID());
            }
        });

        // Dungeon blocks in the belly dimension can't be broken; a break attempt on the
        // heart counts as a hit on it.
        FwipServerHooks.onBreak((level, player, pos, state) -> {
            if (!BellyDimension.is(level) || !isDungeonBlock(state)) {
                return true;
            }
            // Hooks return true to let the action proceed; refuseBreak always refuses, so this is
            // false for dungeon blocks.
            return !refuseBreak(level, player, pos, state);
        });
    }

    // Queries ----------------------------------------------------------------------------

    /** The host's dungeon, or null. */
    public static @Nullable BellyDungeon of(LivingEntity host) {
        return LIVE.get(host.getUUID());
    }

    /** The dungeon occupying a cell, or null on an unused cell. */
    public static @Nullable BellyDungeon byCell(int cell) {
        return BY_CELL.get(cell);
    }

    /** The dungeon claiming a block position in the stomach dimension, or null. */
    public static @Nullable BellyDungeon at(BlockPos bellyPos) {
        // The cell area is larger than the room, so membership also checks the room's bounds.
        BellyDungeon d = BY_CELL.get(BellyDimension.cellAt(bellyPos));
        return d != null && d.contains(bellyPos) ? d : null;
    }

    /** The dungeon a swallowed player is in, or null. */
    public static @Nullable BellyDungeon inside(Player p) {
        return OCCUPANT.get(p.getUUID());
    }

    public static int liveCount() {
        return LIVE.size();
    }

    /** Whether the entity is the host of a live dungeon; cheap when no dungeon is open. */
    public static boolean isHost(Entity e) {
        return !LIVE.isEmpty() && LIVE.containsKey(e.getUUID());
    }

    /** True when a state is any of the dungeon's own blocks (break protection). */
    static boolean isDungeonBlock(BlockState s) {
        // Light blocks count, so any light block anywhere in the belly dimension is protected, not
        // only those inside a room.
        return s.getBlock() instanceof BellyTissueBlock || s.is(Blocks.LIGHT);
    }

    // Summoning and closing ---------------------------------------------------------------

    /**
     * Open (or reopen) the host's dungeon. Existing dungeon → same room. Returning host →
     * its remembered template and cell (if that cell is free). New summon → a random
     * template (or the named one) on the first free cell.
     *
     * @return the dungeon, or null when the host isn't on the server or the pocket
     * dimension is missing (data pack removed): the mouth stays shut.
     */
    public static @Nullable BellyDungeon open(LivingEntity host, @Nullable String templateName) {
        if (!(host.level() instanceof ServerLevel level)) {
            return null;
        }
        // An existing dungeon ignores templateName and rebinds to the current host object and
        // level.
        BellyDungeon live = LIVE.get(host.getUUID());
        if (live != null) {
            live.hostEntity = host;
            live.hostLevel = level;
            return live;
        }
        MinecraftServer server = level.getServer();
        ServerLevel belly = BellyDimension.level(server);
        if (belly == null) {
            Fwip.LOGGER.warn("Fwip: the Dungeon Belly pocket dimension {} is missing (data pack removed?); the mouth stays shut",
                    BellyDimension.LEVEL.identifier());
            return null;
        }
        BellyData data = BellyData.get(server);
        BellyData.Record rec = data.records.get(host.getUUID());

        // Precedence: named template, then the remembered one, then a random one.
        String name = templateName != null
                ? templateName
                : rec != null
                ? rec.template()
                : BellyTemplates.NAMES.get(FwipRandom.get(level).nextInt(BellyTemplates.NAMES.size()));
        BellyTemplate t = BellyTemplates.get(server, name);

        // The remembered cell is reused only when it is non-negative and no live dungeon holds it;
        // otherwise the host gets the lowest free cell, so a returning host can land in a
        // different cell than before.
        int cell = rec != null && !BY_CELL.containsKey(rec.cell()) && rec.cell() >= 0
                ? rec.cell()
                : freeCell();
        BlockPos origin = BellyDimension.cellOrigin(cell);

        BellyTemplates.loadChunks(belly, cell, t.sx, t.sz);
        // Clear the cell before placing the template.
        BellyTemplates.clear(belly, cell, BellyDimension.MAX_SIZE_XZ, BellyDimension.MAX_SIZE_Y, BellyDimension.MAX_SIZE_XZ, null);
        for (Entity e : belly.getEntities((Entity) null,
                new AABB(Vec3.atLowerCornerOf(origin), Vec3.atLowerCornerOf(origin).add(t.sx, t.sy, t.sz)).inflate(2.0),
                // leftover mites and heart hitboxes in the cell go
                candidate -> candidate instanceof BellyMite || candidate instanceof BellyHeartHitbox)) {
            e.discard();
        }
        // The handle exists before placement so the placed blocks are recorded under it; end
        // releases it.
        UUID handle = WorldChangeLedger.newHandle();
        BellyTemplates.place(belly, t, origin, handle);

        BellyDungeon d = new BellyDungeon(host.getUUID(), cell, t, origin, handle, host, level);

        DungeonBellyDart b = DungeonBellyDart.get();
        // A returning host keeps its recorded mite count. Otherwise the count is rolled between
        // the two settings in either order, so miteMin 6 and miteMax 3 still gives 3 to 6.
        d.mitesTotal = rec != null
                ? rec.mites()
                : Mth.nextInt(FwipRandom.get(level),
                Math.min(b.miteMin(), b.miteMax()), Math.max(b.miteMin(), b.miteMax()));
        // The first mite can come only after one full interval.
        d.nextMite = level.getGameTime() + b.miteInterval();

        if (t.heart != null) {
            spawnHitbox(belly, origin.offset(t.heart));
        }

        // The indexes are written only after the room is built, so an exception above leaves no
        // index entry pointing at a half-built room.
        LIVE.put(host.getUUID(), d);
        BY_CELL.put(cell, d);

        BellyTransit.updateSafeSpot(d, host);
        data.putRecord(new BellyData.Record(host.getUUID(), t.name, cell, level.dimension(),
                host.position(), d.mitesTotal, level.getGameTime()));
        DartDataManager.setVisual(host, VISUAL_CELL, cell + 1);
        return d;
    }

    /**
     * Linear scan, e.g. with cells 0, 1 and 3 used this returns 2.
     */
    private static int freeCell() {
        int c = 0;
        while (BY_CELL.containsKey(c)) {
            c++;
        }
        return c;
    }

    private static void spawnHitbox(ServerLevel belly, BlockPos heart) {
        BellyHeartHitbox hb = BellyContent.HEART_HITBOX.get().create(belly, EntitySpawnReason.TRIGGERED);
        if (hb == null) {
            return;
        }
        hb.snapTo(heart.getX() + 0.5, heart.getY() + 0.05, heart.getZ() + 0.5, 0f, 0f);
        belly.addFreshEntity(hb);
    }

    /**
     * Close a dungeon. Spits out its occupants, carries out other entities, clears the room
     * and releases the handle and indexes. Unless the host is gone, the spit sound and
     * breath play at its mouth. The persistence record stays only when the host left the
     * world alive and wasn't discarded. Closing a closed dungeon does nothing.
     */
    public static void end(BellyDungeon d, EndReason reason) {
        // Identity check rather than a key check: it ignores a second end of the same dungeon and
        // also a stale dungeon whose host has since been given a new one by open.
        if (LIVE.get(d.host) != d) {
            return; // already closed (or replaced)
        }
        MinecraftServer server = d.hostLevel.getServer();
        ServerLevel belly = BellyDimension.level(server);
        LivingEntity host = d.hostEntity;
        if (host != null && !host.isRemoved()) {
            d.hostPos = host.position();
            BellyTransit.updateSafeSpot(d, host);
        }

        // Without the belly dimension nothing is spat or cleared, but the handle and indexes are
        // still released.
        if (belly != null) {
            // Occupants and carried entities leave before the room is cleared.
            BellyTemplates.loadChunks(belly, d.cell, d.template.sx, d.template.sz);
            for (UUID id : new ArrayList<>(d.occupants)) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null && p.level() == belly && p.isAlive()) {
                    BellyTransit.spitPlayer(p, d);
                }
                OCCUPANT.remove(id);
            }
            d.occupants.clear();
            // Anything else in and around the room.
            for (Entity e : belly.getEntities((Entity) null, d.box().inflate(4), candidate -> true)) {
                if (e instanceof BellyMite m) {
                    popMite(belly, m);
                } else if (e instanceof BellyHeartHitbox) {
                    e.discard();
                } else if (e instanceof ServerPlayer p) {
                    if (p.isAlive()) {
                        BellyTransit.spitPlayer(p, d);
                    }
                } else {
                    BellyTransit.carryOut(e, d);
                }
            }
            BellyTemplates.clear(belly, d.cell, d.template.sx, d.template.sy, d.template.sz,
                    d.handle);
            BellyViewSync.forget(d, belly);
        }

        WorldChangeLedger.releaseHandle(d.handle);
        BellyHostControl.releaseAll(d);
        LIVE.remove(d.host);
        BY_CELL.remove(d.cell);

        if (host != null) {
            DartDataManager.clearVisual(host, VISUAL_CELL);
            // No sound or breath at the mouth when the host is gone.
            if (reason != EndReason.HOST_GONE) {
                // Spit sound and breath at the mouth.
                ServerLevel hl = d.hostLevel;
                Vec3 mouth = BellyMouth.frame(host).center();
                hl.playSound(null, mouth.x, mouth.y, mouth.z, BellySounds.SPIT.get(),
                        host.getSoundSource(), 1.2f, 0.9f);
                hl.sendParticles(BellyContent.BREATH.get(), mouth.x, mouth.y, mouth.z,
                        12, 0.3, 0.3, 0.3, 0.05);
            }
        }

        // Persistence: keep the record only while the host can come back to reopen it.
        BellyData data = BellyData.get(server);
        // The record survives only a HOST_GONE end where the host is alive and was neither killed
        // nor discarded, such as an unload or a dimension change. Every other end drops it, so the
        // next summon rolls a new template, cell and mite count.
        if (reason == EndReason.HOST_GONE && host != null && !host.isDeadOrDying()
                && host.getRemovalReason() != Entity.RemovalReason.KILLED
                && host.getRemovalReason() != Entity.RemovalReason.DISCARDED) {
            data.putRecord(new BellyData.Record(d.host, d.template.name, d.cell,
                    d.hostLevel.dimension(), d.hostPos, d.mitesTotal, d.hostLevel.getGameTime()));
        } else {
            data.removeRecord(d.host);
        }
    }

    /** Pop a mite: burst of particles, sound, discard. */
    static void popMite(ServerLevel level, BellyMite m) {
        level.sendParticles(BellyContent.PUFF.get(), m.getX(), m.getY() + 0.2, m.getZ(),
                8, 0.2, 0.15, 0.2, 0.03);
        level.playSound(null, m.getX(), m.getY(), m.getZ(), BellySounds.MITE_POP.get(),
                SoundSource.HOSTILE, 0.8f, 1.1f + level.getRandom().nextFloat() * 0.3f);
        m.discard();
    }

    /** A mite may live only in its own cell's stomach. */
    static boolean miteBelongs(ServerLevel level, BellyMite m) {
        if (!BellyDimension.is(level)) {
            return false;
        }
        BellyDungeon d = BY_CELL.get(m.cell);
        // A mite also needs its cell's dungeon live and itself within 2 blocks of the room.
        return d != null && d.box().inflate(2).contains(m.position());
    }

    // The tick -----------------------------------------------------------------------------

    private static void levelTick(ServerLevel level) {
        // Copied and cleared before running, so jobs queued while these run wait for the next
        // level tick. This runs in whichever level ticks first, not only the belly dimension.
        if (!DEFERRED.isEmpty()) {
            List<Runnable> jobs = new ArrayList<>(DEFERRED);
            DEFERRED.clear();
            for (Runnable r : jobs) {
                r.run();
            }
        }
        if (!DEATHS.isEmpty()) {
            // Deaths older than two server ticks are dropped, so the loot redirect only catches
            // drops and orbs appearing right after the death. For example, a death at tick 100 is
            // still matched at tick 102 and gone at tick 103.
            DEATHS.values().removeIf(d -> level.getServer().getTickCount() > d.tick + 2);
        }
        if (LIVE.isEmpty()) {
            // No dungeons anywhere, but players left in the belly dimension still go back.
            if (BellyDimension.is(level) && (level.getGameTime() % 20) == 0) {
                strayPlayers(level);
            }
            return;
        }
        MinecraftServer server = level.getServer();
        ServerLevel belly = BellyDimension.level(server);
        if (belly == null) {
            return;
        }
        // Dungeons are ticked from their host's level, never from the belly dimension, so a
        // dungeon only advances while its host's level ticks.
        if (level == belly) {
            // In the belly dimension only the stray sweep runs, once a second.
            if ((level.getGameTime() % 20) == 0) {
                strayPlayers(level);
            }
            return;
        }
        for (BellyDungeon d : new ArrayList<>(LIVE.values())) {
            if (d.hostLevel != level) {
                continue;
            }
            // A failure ends only that dungeon, and as COMMAND, which also drops its persistence
            // record.
            try {
                tick(d, belly);
            } catch (RuntimeException ex) {
                Fwip.LOGGER.error("Fwip: Dungeon Belly tick failed for host {}; ending that dungeon", d.host, ex);
                end(d, EndReason.COMMAND);
            }
        }
    }

    /**
     * One host's tick: host liveness, the swallow sweep, breath, occupant tracking, mite
     * spawning, the rumble warning, the heartbeat and the belly view sync.
     */
    private static void tick(BellyDungeon d, ServerLevel belly) {
        LivingEntity host = d.hostEntity;
        if (host == null || host.isRemoved()) {
            end(d, EndReason.HOST_GONE);
            return;
        }
        // Order matters: a removed host ends as HOST_GONE before any death or effect check, and a
        // dying host ends as HOST_DIED even if the effect is still on.
        if (host.isDeadOrDying()) {
            end(d, EndReason.HOST_DIED);
            return;
        }
        Holder<MobEffect> effect = DungeonBellyDart.get().effectHolder();
        // When the effect holder is null, every live dungeon ends at its next tick.
        MobEffectInstance inst = effect == null ? null : host.getEffect(effect);
        if (inst == null) {
            end(d, EndReason.EFFECT_ENDED);
            return;
        }

        ServerLevel level = d.hostLevel;
        long now = level.getGameTime();
        d.hostPos = host.position(); // the record keeps a recent position
        // The safe spot is refreshed on even game ticks only.
        if ((now & 1) == 0) {
            BellyTransit.updateSafeSpot(d, host);
        }

        BellyHostControl.tick(d);

        DungeonBellyDart b = DungeonBellyDart.get();
        BellyFrame mouth = BellyMouth.frame(host);

        // Swallow sweep: players, items, orbs and eligible mobs touching the mouth go in.
        swallow(d, host, mouth, belly, now);

        // Breath: 1 particle every 10 ticks, a breath sound every 5 seconds.
        if ((now % 10) == 0) {
            Vec3 c = mouth.center().add(mouth.normal().scale(0.2));
            level.sendParticles(BellyContent.BREATH.get(), c.x, c.y - mouth.halfH() * 0.3,
                    c.z, 1, mouth.halfW() * 0.3, 0.1, mouth.halfW() * 0.3, 0.01);
        }
        if ((now % 100) == 37) {
            level.playSound(null, mouth.center().x, mouth.center().y, mouth.center().z,
                    BellySounds.BREATH.get(), host.getSoundSource(), 0.4f, 0.8f);
        }

        // Occupant tracking: players who left, died or went offline drop out.
        for (UUID id : new ArrayList<>(d.occupants)) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p == null || p.level() != belly || !p.isAlive()
                    || !d.box().inflate(8).contains(p.position())) {
                d.occupants.remove(id);
                OCCUPANT.remove(id);
                continue;
            }
            if ((now % 20) == 0) {
                // Refresh the return point once a second.
                BellyData.get(level.getServer()).putReturn(new BellyData.ReturnPoint(
                        id, level.dimension(), d.safeSpot, d.safeYaw));
            }
        }
        boolean anyone = !d.occupants.isEmpty();
        if (anyone && (now % 20) == 0) {
            // Renewed once a second only while someone is inside, with a radius-2 ticket around
            // the host's chunk.
            holdHost(d); // keep the host's chunks loaded
        }

        // Mites come out of the pores while someone is inside.
        if (anyone && d.mitesSpawned < d.mitesTotal && now >= d.nextMite && !d.template.pores.isEmpty()) {
            spawnMite(d, belly);
            d.nextMite = now + Math.max(1, b.miteInterval());
        }

        // Rumble warning as the effect runs out: a message once, then a rumble every 10 ticks.
        int left = inst.getDuration();
        // The message goes out once per warning window (warnStarted at or above zero means it was
        // sent). Rumbles fall every 10 ticks counted from the start, e.g. warnStarted 1000 gives
        // 1000, 1010, 1020. The window only resets once the remaining time rises above warnTicks
        // again, so a player entering later gets rumbles without the message.
        if (anyone && !inst.isInfiniteDuration() && left <= b.warnTicks()) {
            if (d.warnStarted < 0) {
                d.warnStarted = now;
                for (UUID id : d.occupants) {
                    ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                    if (p != null) {
                        p.sendSystemMessage(Component.translatable("fwip.dungeon_belly.rumble"), true);
                    }
                }
            }
            if (((now - d.warnStarted) % 10) == 0) {
                rumble(d, belly, left);
            }
        } else if (left > b.warnTicks()) {
            d.warnStarted = -1;
        }

        // Heartbeat: higher pitched as the host's health falls.
        if (anyone && d.template.heart != null && (now % 30) == 0) {
            BlockPos hp = d.origin.offset(d.template.heart);
            belly.playSound(null, hp, BellySounds.HEART_IDLE.get(), SoundSource.AMBIENT, 0.5f,
                    0.9f + 0.2f * (1f - host.getHealth() / Math.max(1f, host.getMaxHealth())));
        }

        BellyViewSync.tick(d, belly);
    }

    /** Rumble sound in the room, plus the client rumble effect and dripping for each occupant. */
    private static void rumble(BellyDungeon d, ServerLevel belly, int left) {
        // Vec3.atCenterOf already adds 0.5, so the point sits half a block past the room's
        // geometric middle.
        Vec3 c = Vec3.atCenterOf(d.origin).add(d.template.sx / 2.0, d.template.sy / 2.0, d.template.sz / 2.0);
        belly.playSound(null, c.x, c.y, c.z, BellySounds.RUMBLE.get(), SoundSource.AMBIENT, 1f,
                0.7f + belly.getRandom().nextFloat() * 0.2f);
        for (UUID id : d.occupants) {
            ServerPlayer p = belly.getServer().getPlayerList().getPlayer(id);
            if (p == null) {
                continue;
            }
            // the payload carries the remaining effect ticks
            FwipNetwork.INSTANCE.sendToPlayer(p,
                    new DartFxPayload(FX_RUMBLE, p.getId(), -1, p.position(), Vec3.ZERO, left));
            // dripping overhead
            belly.sendParticles(p, ParticleTypes.FALLING_DRIPSTONE_WATER, false, false,
                    p.getX(), p.getY() + 2.5, p.getZ(), 6, 2.5, 0.5, 2.5, 0);
        }
    }

    static final Identifier
            FX_RUMBLE = Fwip.id("belly_rumble"),
            FX_FLASH = Fwip.id("belly_flash"),
            FX_GULP = Fwip.id("belly_gulp"),
            FX_FLINCH = Fwip.id("belly_flinch");

    /**
     * Sends back players in the stomach dimension who are outside every dungeon
     * (spectators and creative players excepted).
     */
    private static void strayPlayers(ServerLevel belly) {
        for (ServerPlayer p : new ArrayList<>(belly.players())) {
            if (p.isSpectator() || p.isCreative() || at(p.blockPosition()) != null) {
                continue;
            }
            BellyTransit.returnPlayer(p, BellyData.get(belly.getServer()).takeReturn(p.getUUID()));
        }
    }

    private static void swallow(BellyDungeon d, LivingEntity host, BellyFrame mouth, ServerLevel belly, long now) {
        ServerLevel level = d.hostLevel;
        // expiry sweep first
        d.swallowCooldown.values().removeIf(t -> t < now);

        AABB near = mouth.bounds(1.5);
        // Hosts of any dungeon, riders and the host itself are never swallowed.
        for (Entity e : level.getEntities(host, near, candidate -> candidate.isAlive()
                && candidate != host
                && !candidate.isPassenger()
                && !BellyDungeons.isHost(candidate))) {
            if (d.swallowCooldown.containsKey(e.getUUID())) {
                continue;
            }
            if (!mouth.touches(e.getBoundingBox(), 0.2, true)) {
                continue;
            }
            if (e instanceof ServerPlayer p) {
                // Spectators and players flying with mayfly are never swallowed.
                if (p.isSpectator() || (p.getAbilities().flying && p.getAbilities().mayfly)) {
                    continue;
                }
                if (enter(p, d, mouth, belly)) {
                    gulp(d, host, mouth);
                }
            } else if (e instanceof ItemEntity || e instanceof ExperienceOrb) {
                if (!e.is(FwipTags.DART_BOSS) && BellyTransit.carryIn(e, d, belly) != null) {
                    gulp(d, host, mouth);
                }
            } else if (e instanceof Mob m) {
                // Bosses, mites and mobs carrying riders stay out; entities that are neither
                // players, items, orbs nor mobs are ignored.
                if (m.is(FwipTags.DART_BOSS) || e instanceof BellyMite || e.isVehicle()) {
                    continue;
                }
                if (BellyTransit.carryIn(e, d, belly) != null) {
                    gulp(d, host, mouth);
                }
            }
        }
    }

    /** Send one player through the mouth into this dungeon. True when they got in. */
    public static boolean enter(ServerPlayer p, BellyDungeon d, BellyFrame mouth, ServerLevel belly) {
        holdHost(d);
        // Refresh the safe spot and store it as the player's return point before the move.
        BellyTransit.updateSafeSpot(d, d.hostEntity != null ? d.hostEntity : p);
        // The return point is written before the move and stays written even when enterPlayer
        // refuses the player.
        BellyData.get(belly.getServer()).putReturn(
                new BellyData.ReturnPoint(p.getUUID(), d.hostLevel.dimension(), d.safeSpot, d.safeYaw));
        if (!BellyTransit.enterPlayer(p, d, mouth, belly)) {
            return false;
        }
        // A player is in at most one dungeon: a previous claim elsewhere is removed from that
        // dungeon's set.
        BellyDungeon was = OCCUPANT.put(p.getUUID(), d);
        if (was != null && was != d) {
            was.occupants.remove(p.getUUID());
        }
        d.occupants.add(p.getUUID());
        return true;
    }

    /** Keep the chunks around the host loaded while its dungeon is open. */
    static void holdHost(BellyDungeon d) {
        LivingEntity host = d.hostEntity;
        if (host == null || host.isRemoved() || d.hostLevel == null) {
            return;
        }
        d.hostLevel.getChunkSource().addTicketWithRadius(BellyContent.HOST_TICKET.get(),
                ChunkPos.containing(host.blockPosition()), 2);
    }

    private static void gulp(BellyDungeon d, LivingEntity host, BellyFrame mouth) {
        ServerLevel level = d.hostLevel;
        Vec3 c = mouth.center();
        level.playSound(null, c.x, c.y, c.z, BellySounds.GULP.get(), host.getSoundSource(), 1.3f,
                0.75f + level.getRandom().nextFloat() * 0.15f);
        // Only the low 31 bits of game time are kept, so the stored value is never negative.
        DartDataManager.setVisual(host, VISUAL_GULP, (int) (level.getGameTime() & 0x7fffffff));
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(host,
                new DartFxPayload(FX_GULP, host.getId(), -1, c, Vec3.ZERO, 0));
    }

    // Spit-out (the stomach-side callbacks the block bodies route) -------------------------

    /**
     * An entity touched an exit block: spit it out at the host's mouth and give it a
     * re-swallow cooldown.
     */
    static void exitTouched(ServerLevel belly, BlockPos pos, BlockState state, Entity e) {
        BellyDungeon d = at(pos);
        if (d == null || !e.isAlive() || e instanceof BellyMite || e instanceof BellyHeartHitbox) {
            return;
        }
        LivingEntity host = d.hostEntity;
        if (host == null || host.isRemoved()) {
            return;
        }
        if (e.isPassenger() || e.isVehicle()) {
            return;
        }
        BellyTransit.updateSafeSpot(d, host);
        UUID id = e.getUUID();
        if (e instanceof ServerPlayer p) {
            if (p.isSpectator()) {
                return;
            }
            if (!BellyTransit.exitPlayer(p, d)) {
                return;
            }
            d.occupants.remove(id);
            OCCUPANT.remove(id);
            // The return point is discarded after a normal exit so a later login doesn't reuse it.
            BellyData.get(belly.getServer()).takeReturn(id);
        } else {
            if (BellyTransit.carryOut(e, d) == null) {
                return;
            }
        }
        // The cooldown is in host-level game time, matching the expiry sweep in swallow.
        d.swallowCooldown.put(id, d.hostLevel.getGameTime() + DungeonBellyDart.get().reswallowCooldown());
        Vec3 m = BellyMouth.frame(host).center();
        d.hostLevel.playSound(null, m.x, m.y, m.z, BellySounds.SPIT.get(),
                host.getSoundSource(), 0.9f, 1.1f);
    }

    /** A lever in a dungeon was pulled: apply its action to the host. */
    static void leverPulled(ServerLevel belly, BlockPos pos, BellyLeverBlock.Action action, @Nullable Player who) {
        BellyDungeon d = at(pos);
        if (d == null) {
            return;
        }
        BellyHostControl.pull(d, action);
        BellyViewSync.blocksChanged(d);
    }

    /**
     * Pull a lever from code: flips the first lever block with that action, if any, and
     * applies the action. Returns false when the belly dimension is missing or that lever
     * is already pulled.
     */
    public static boolean pullLever(BellyDungeon d, BellyLeverBlock.Action action) {
        // If no matching lever block is found, the action is still applied and the result is true.
        ServerLevel belly = BellyDimension.level(d.hostLevel.getServer());
        if (belly == null) {
            return false;
        }
        for (BlockPos local : d.template.levers) {
            BlockPos p = d.origin.offset(local);
            BlockState s = belly.getBlockState(p);
            if (!s.is(BellyContent.LEVER.get()) || s.getValue(BellyLeverBlock.ACTION) != action) {
                continue;
            }
            if (s.getValue(BellyLeverBlock.PULLED)) {
                return false; // already pulled
            }
            // Flag 3 notifies neighbours and sends the change to clients; the scheduled tick comes
            // at least one tick later.
            belly.setBlock(p, s.setValue(BellyLeverBlock.PULLED, true), Block.UPDATE_ALL);
            belly.scheduleTick(p, s.getBlock(), Math.max(1, DungeonBellyDart.get().leverTicks()));
            belly.playSound(null, p, BellySounds.LEVER_CLICK.get(), SoundSource.BLOCKS, 0.8f, 1f);
            belly.playSound(null, p, BellySounds.GURGLE.get(), SoundSource.BLOCKS, 0.9f, 0.9f);
            break;
        }
        BellyHostControl.pull(d, action);
        BellyViewSync.blocksChanged(d);
        return true;
    }

    /** Reset the pulled levers with any of the given actions. */
    static void resetLevers(BellyDungeon d, BellyLeverBlock.Action... actions) {
        ServerLevel belly = BellyDimension.level(d.hostLevel.getServer());
        if (belly == null) {
            return;
        }
        for (BlockPos local : d.template.levers) {
            BlockPos p = d.origin.offset(local);
            BlockState s = belly.getBlockState(p);
            if (!s.is(BellyContent.LEVER.get()) || !s.getValue(BellyLeverBlock.PULLED)) {
                continue;
            }
            for (BellyLeverBlock.Action a : actions) {
                if (s.getValue(BellyLeverBlock.ACTION) == a) {
                    belly.setBlock(p, s.setValue(BellyLeverBlock.PULLED, false), Block.UPDATE_ALL);
                    belly.playSound(null, p, BellySounds.LEVER_RESET.get(), SoundSource.BLOCKS, 0.6f, 1.1f);
                    BellyViewSync.blocksChanged(d);
                }
            }
        }
    }

    /** A dungeon block changed state: resync the view. */
    static void dungeonBlockChanged(ServerLevel belly, BlockPos pos) {
        BellyDungeon d = at(pos);
        if (d != null) {
            BellyViewSync.blocksChanged(d);
        }
    }

    /** Per-player heart hit throttle (anti-spam). */
    private static final Map<UUID, Long> HEART_HITS = new HashMap<>();

    /** An attack on the heart. */
    static void heartHit(ServerLevel belly, BlockPos heartPos, Player p) {
        BellyDungeon d = at(heartPos);
        if (d == null || p.isSpectator()) {
            return;
        }
        LivingEntity host = d.hostEntity;
        if (host == null || !host.isAlive()) {
            return;
        }
        // An attack that isn't charged doesn't count and doesn't reset the charge.
        if (p.getAttackStrengthScale(0.5f) < 0.9f) {
            return;
        }
        p.resetAttackStrengthTicker();
        long now = belly.getGameTime();
        Long last = HEART_HITS.get(p.getUUID());
        // At most one hit every 4 ticks per player; HEART_HITS is shared with break attempts,
        // which use a 10-tick gap.
        if (last != null && now - last < 4) {
            return;
        }
        HEART_HITS.put(p.getUUID(), now);
        heartStrike(d, belly, heartPos, p);
    }

    /**
     * The heart hit itself (damage to the host plus sounds and effects), shared by attacks
     * and break attempts.
     */
    static void heartStrike(BellyDungeon d, ServerLevel belly, BlockPos heartPos, @Nullable Player p) {
        LivingEntity host = d.hostEntity;
        if (host == null || !host.isAlive()) {
            return;
        }
        ServerLevel hl = d.hostLevel;
        float dmg = (float) DungeonBellyDart.get().heartDamage();
        // The player is passed as both direct and causing entity and may be null.
        host.hurtServer(hl, FwipDamageTypes.source(hl, BellyContent.HEARTBEAT, p, p), dmg);
        // Heartbeat at the heart and at the host.
        belly.playSound(null, heartPos, BellySounds.HEARTBEAT.get(), SoundSource.BLOCKS, 1.6f, 0.8f);
        hl.playSound(null, host.getX(), host.getEyeY(), host.getZ(), BellySounds.HEARTBEAT.get(),
                host.getSoundSource(), 1f, 0.7f);
        // Heart block event, damage particles and a flash for the occupants.
        belly.blockEvent(heartPos, BellyContent.HEART.get(), 1, 0);
        belly.sendParticles(ParticleTypes.DAMAGE_INDICATOR, heartPos.getX() + 0.5,
                heartPos.getY() + 0.8, heartPos.getZ() + 0.5, 4, 0.3, 0.2, 0.3, 0.1);
        for (UUID id : d.occupants) {
            ServerPlayer o = belly.getServer().getPlayerList().getPlayer(id);
            if (o != null) {
                FwipNetwork.INSTANCE.sendToPlayer(o,
                        new DartFxPayload(FX_FLASH, o.getId(), -1, Vec3.atCenterOf(heartPos), Vec3.ZERO, 0));
            }
        }
        if (host.isAlive()) {
            // The flinch visual is only set when the host survived the hit.
            DartDataManager.setVisual(host, VISUAL_FLINCH, (int) (hl.getGameTime() & 0x7fffffff));
            FwipNetwork.INSTANCE.sendToTrackingAndSelf(host,
                    new DartFxPayload(FX_FLINCH, host.getId(), -1, host.position(), Vec3.ZERO, 0));
        }
    }

    /** Break protection for the dungeon blocks; always refuses. */
    private static boolean refuseBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // A break attempt on the heart counts as a hit, at most once every 10 ticks.
        if (state.is(BellyContent.HEART.get())) {
            BellyDungeon d = at(pos);
            if (d != null) {
                long now = level.getGameTime();
                Long last = HEART_HITS.get(player.getUUID());
                // Same per-player map as heartHit, with a 10-tick gap, so a break attempt and an
                // attack throttle each other.
                if (last == null || now - last >= 10) {
                    HEART_HITS.put(player.getUUID(), now);
                    heartStrike(d, level, pos, player);
                }
            }
        }
        // Always true, so every break of a dungeon block in the belly dimension is cancelled.
        return true;
    }

    // Mites ---------------------------------------------------------------------------------

    /** Spawn a mite out of a random pore. */
    private static void spawnMite(BellyDungeon d, ServerLevel belly) {
        RandomSource r = FwipRandom.get(belly);
        BlockPos local = d.template.pores.get(r.nextInt(d.template.pores.size()));
        BlockPos pore = d.origin.offset(local);
        BlockState ps = belly.getBlockState(pore);
        Direction f = ps.hasProperty(BellyPoreBlock.FACING)
                ? ps.getValue(BellyPoreBlock.FACING)
                : Direction.NORTH;
        BellyMite m = BellyContent.MITE.get().create(belly, EntitySpawnReason.TRIGGERED);
        if (m == null) {
            return;
        }
        // attributes from the dart settings
        DungeonBellyDart b = DungeonBellyDart.get();
        // Base values are set before filling health so the mite starts at the new maximum.
        setBase(m, Attributes.MAX_HEALTH, b.miteHealth());
        setBase(m, Attributes.ATTACK_DAMAGE, b.miteAttack());
        setBase(m, Attributes.MOVEMENT_SPEED, b.miteSpeed());
        m.setHealth(m.getMaxHealth());
        // One block out from the pore's face; the puff sits 0.4 back toward the pore.
        BlockPos out = pore.relative(f); // in front of the pore
        m.snapTo(out.getX() + 0.5, out.getY(), out.getZ() + 0.5, f.toYRot(), 0);
        m.cell = d.cell;
        // Persistent, so mites are removed only by popMite, end or the leftover-cell cleanup.
        m.setPersistenceRequired();
        m.startEmerging();
        belly.addFreshEntity(m);
        d.mitesSpawned++;
        belly.sendParticles(BellyContent.PUFF.get(), out.getX() + 0.5 - f.getStepX() * 0.4,
                out.getY() + 0.4, out.getZ() + 0.5 - f.getStepZ() * 0.4, 6, 0.15, 0.15, 0.15, 0.02);
        belly.playSound(null, out, BellySounds.PORE_SQUELCH.get(), SoundSource.HOSTILE, 0.9f,
                0.9f + r.nextFloat() * 0.3f);
    }

    private static void setBase(LivingEntity e, Holder<Attribute> a, double v) {
        AttributeInstance inst = e.getAttribute(a);
        if (inst != null) {
            inst.setBaseValue(v);
        }
    }

    // Host-sound muffling -------------------------------------------------------------------

    /** Replays a host's sound, muffled, to the players inside its dungeon. */
    public static void hostSound(Entity e, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // cheap early out when no dungeon is open
        if (LIVE.isEmpty() || !(e.level() instanceof ServerLevel)) {
            return;
        }
        BellyDungeon d = LIVE.get(e.getUUID());
        if (d == null || d.occupants.isEmpty()) {
            return;
        }
        DungeonBellyDart b = DungeonBellyDart.get();
        // Scaled by the dart settings, e.g. volume 1.0 with muffledVolume 0.3 plays at 0.3, at
        // each occupant's eye position.
        float v = (float) (volume * b.muffledVolume());
        float pt = (float) (pitch * b.muffledPitch());
        var h = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        for (UUID id : d.occupants) {
            ServerPlayer p = d.hostLevel.getServer().getPlayerList().getPlayer(id);
            if (p == null) {
                continue;
            }
            p.connection.send(new ClientboundSoundPacket(h, source, p.getX(), p.getEyeY(), p.getZ(), v, pt, e.getRandom().nextLong()));
        }
    }

    // Death interop ---------------------------------------------------------------------------

    private static void died(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) {
            return;
        }
        BellyDungeon asHost = LIVE.get(e.getUUID());
        if (asHost != null) {
            // Next tick, if the host is still dying.
            DEFERRED.add(() -> {
                if (asHost.hostEntity == e && e.isDeadOrDying()) {
                    end(asHost, EndReason.HOST_DIED);
                }
            });
            // A host is never also handled as an occupant death, even when it is a player standing
            // in the belly dimension.
            return;
        }
        if (e instanceof ServerPlayer p && BellyDimension.is(level)) {
            BellyDungeon d = OCCUPANT.get(p.getUUID());
            if (d == null) {
                d = at(p.blockPosition());
            }
            if (d != null) {
                DEATHS.put(p.getUUID(), new Death(p.position(), d, level.getServer().getTickCount()));
                d.occupants.remove(p.getUUID());
                OCCUPANT.remove(p.getUUID());
                // drop the return point so a later login isn't sent to a stale position
                BellyData.get(level.getServer()).takeReturn(p.getUUID());
            }
        }
    }

    private static void drops(LivingEntity e, DamageSource source, Collection<ItemEntity> drops) {
        if (!(e instanceof ServerPlayer p) || !BellyDimension.is(e.level())) {
            return;
        }
        Death death = DEATHS.get(p.getUUID());
        if (death == null || drops.isEmpty()) {
            return;
        }
        BellyDungeon d = death.dungeon();
        // move the drops to the safe spot beside the host
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemEntity ie : drops) {
            stacks.add(ie.getItem().copy());
        }
        // Clearing the collection keeps the drops from spawning in the belly; copies respawn next
        // tick at the host's safe spot.
        drops.clear();
        DEFERRED.add(() -> {
            for (ItemStack s : stacks) {
                ItemEntity ie = new ItemEntity(d.hostLevel, d.safeSpot.x, d.safeSpot.y + 0.3, d.safeSpot.z, s);
                ie.setDefaultPickUpDelay();
                d.hostLevel.addFreshEntity(ie);
            }
        });
    }

    private static boolean joined(Entity e, Level level, boolean fromDisk) {
        // Entities loaded from disk are never redirected; only fresh items and orbs within 3
        // blocks (9 is 3 squared) of a recent death are redirected.
        if (fromDisk || DEATHS.isEmpty() || !BellyDimension.is(level)) {
            return true;
        }
        if (!(e instanceof ExperienceOrb) && !(e instanceof ItemEntity)) {
            return true;
        }
        for (Death death : DEATHS.values()) {
            if (death.pos().distanceToSqr(e.position()) > 9) {
                continue;
            }
            BellyDungeon d = death.dungeon();
            // XP and items near a recent death are recreated at the host's safe spot
            // instead of joining here.
            if (e instanceof ExperienceOrb orb) {
                int value = orb.getValue();
                DEFERRED.add(() -> ExperienceOrb.award(d.hostLevel,
                        d.safeSpot.add(0, 0.3, 0), value));
            } else {
                ItemStack stack = ((ItemEntity) e).getItem().copy();
                DEFERRED.add(() -> {
                    ItemEntity ie = new ItemEntity(d.hostLevel, d.safeSpot.x, d.safeSpot.y + 0.3, d.safeSpot.z, stack);
                    ie.setDefaultPickUpDelay();
                    d.hostLevel.addFreshEntity(ie);
                });
            }
            // False cancels the join; the replacement spawns next tick at the safe spot read at
            // that time.
            return false;
        }
        return true;
    }

    // Host disconnect and persistence ---------------------------------------------------

    private static void entityLeft(Entity e, Level level) {
        if (LIVE.isEmpty() || !(level instanceof ServerLevel)) {
            return;
        }
        BellyDungeon d = LIVE.get(e.getUUID());
        if (d == null || d.hostEntity != e) {
            return;
        }
        // Both paths end on the next tick; a dimension change always ends as HOST_GONE, which
        // keeps the record for the host to reopen.
        if (e.getRemovalReason() == Entity.RemovalReason.CHANGED_DIMENSION) {
            DEFERRED.add(() -> end(d, EndReason.HOST_GONE));
            return;
        }
        // A dying host ends as a death; any other removal as the host being gone.
        DEFERRED.add(() -> end(d,
                e instanceof LivingEntity le && le.isDeadOrDying() ? EndReason.HOST_DIED : EndReason.HOST_GONE));
    }

    private static void playerJoined(ServerPlayer p) {
        if (!BellyDimension.is(p.level())) {
            return;
        }
        // Spectators are never re-registered as occupants; they take the return path below.
        BellyDungeon d = at(p.blockPosition());
        if (d != null && !p.isSpectator()) {
            // logged in inside a live dungeon: they are an occupant again
            OCCUPANT.put(p.getUUID(), d);
            d.occupants.add(p.getUUID());
            holdHost(d);
            return;
        }
        // Otherwise send them back to their return point on the next tick.
        BellyData.ReturnPoint rp = BellyData.get(p.level().getServer()).takeReturn(p.getUUID());
        DEFERRED.add(() -> {
            if (!p.isRemoved() && BellyDimension.is(p.level())) {
                BellyTransit.returnPlayer(p, rp);
            }
        });
    }

    /**
     * Clears the cells of persisted records that no live dungeon holds: non-player
     * entities there are moved to the host's last position (mites, heart hitboxes and
     * entities without a host level are discarded), the room is cleared, and records past
     * the configured timeout are dropped.
     */
    private static void serverStarted(MinecraftServer server) {
        ServerLevel belly = BellyDimension.level(server);
        if (belly == null) {
            return; // data pack gone: nothing to clear
        }
        BellyData data = BellyData.get(server);
        long now = server.overworld().getGameTime();
        int cleared = 0;
        for (BellyData.Record r : new ArrayList<>(data.records.values())) {
            // Records stay unless past the timeout, but their cells are cleared and not reserved,
            // so freeCell can hand such a cell to another host.
            if (LIVE.containsKey(r.host()) || BY_CELL.containsKey(r.cell())) {
                continue;
            }
            BellyTemplate t = BellyTemplates.get(server, r.template());
            BellyTemplates.loadChunks(belly, r.cell(), t.sx, t.sz);
            BlockPos o = BellyDimension.cellOrigin(r.cell());
            AABB box = new AABB(Vec3.atLowerCornerOf(o), Vec3.atLowerCornerOf(o).add(t.sx, t.sy, t.sz)).inflate(4);
            ServerLevel hostLevel = server.getLevel(r.hostLevel());
            // Players are left alone here; the stray sweep sends them back later.
            for (Entity e : belly.getEntities((Entity) null, box, candidate -> !(candidate instanceof Player))) {
                // Without a loaded host level there is nowhere to send entities, so they are
                // discarded.
                if (e instanceof BellyMite || e instanceof BellyHeartHitbox || hostLevel == null) {
                    e.discard();
                    continue;
                }
                e.teleport(new TeleportTransition(hostLevel,
                        r.lastPos(),
                        Vec3.ZERO,
                        e.getYRot(), e.getXRot(),
                        TeleportTransition.DO_NOTHING));
            }
            BellyTemplates.clear(belly, r.cell(), t.sx, t.sy, t.sz, null);
            cleared++;
            // Timeout is measured in game ticks from the record's lastSeen.
            if (now - r.lastSeen() > DungeonBellyDart.get().recordTimeout()) {
                data.removeRecord(r.host());
            }
        }
        if (cleared > 0) {
            Fwip.LOGGER.info("Fwip: cleared {} Dungeon Belly cell(s) left from the last session", cleared);
        }
    }

    // Introspection ---------------------------------------------------------------------------

    public static Collection<BellyDungeon> all() {
        // A live, read-only view; it changes as dungeons open and close.
        return Collections.unmodifiableCollection(LIVE.values());
    }

    /** Drop a dungeon from the indexes and release its handle without clearing its room. */
    static void forgetWithoutCleanup(BellyDungeon d) {
        LIVE.remove(d.host);
        BY_CELL.remove(d.cell);
        for (UUID id : d.occupants) {
            OCCUPANT.remove(id);
        }
        d.occupants.clear();
        WorldChangeLedger.releaseHandle(d.handle);
        BellyHostControl.releaseAll(d);
        if (d.hostEntity != null) {
            DartDataManager.clearVisual(d.hostEntity, VISUAL_CELL);
        }
    }

    /** Test access: runs the server-start cleanup. */
    static void serverStartedForTests(MinecraftServer server) {
        serverStarted(server);
    }

    /** Test access: runs the player-join handling. */
    static void playerJoinedForTests(ServerPlayer p) {
        playerJoined(p);
    }

    static void runDeferred() {
        List<Runnable> jobs = new ArrayList<>(DEFERRED);
        DEFERRED.clear();
        for (Runnable r : jobs) {
            r.run();
        }
    }

    /** A frame at the host's eyes, sized like the dungeon's throat (or a default size). */
    static BellyFrame eyesFrame(BellyDungeon d, LivingEntity host) {
        // Without a throat frame the default is half-width 1.5 and half-height 1.0.
        BellyFrame th = d.throatFrame();
        double hw = th != null ? th.halfW() : 1.5, hh = th != null ? th.halfH() : 1.0;
        return BellyFrame.facing(host.getEyePosition(), host.getYHeadRot(), host.getXRot(), hw, hh);
    }

}
