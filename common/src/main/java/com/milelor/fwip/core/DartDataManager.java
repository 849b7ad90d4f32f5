package com.milelor.fwip.core;

import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.FwipEntityData;
import com.milelor.fwip.effect.ResumableEffect;
import com.milelor.fwip.network.payload.EntityVisualsPayload;
import com.milelor.fwip.network.payload.StuckDartsPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The per-level registry driving every dart subsystem. Hooks
 * {@link FwipServerHooks}:
 *
 * <ul>
 *   <li>join/leave keep a tracked set per level of the living entities
 *       carrying dart data;</li>
 *   <li>each level tick runs the stuck darts, the pull system and every
 *       {@link TickingState} for that level's tracked set;</li>
 *   <li>effect end-watches map (entity, effect) → callback, fired once the
 *       entity no longer has the effect;</li>
 *   <li>dirty sets flush the stuck/visual syncs once per tick.</li>
 * </ul>
 */
public final class DartDataManager {

    private DartDataManager() {}

    /** A state that wants server ticks while alive. Return false to remove it. */
    public interface TickingState extends DartState {
        boolean tick(ServerLevel level, LivingEntity host);
    }

    /** Called once a watched effect is gone from the host. */
    @FunctionalInterface
    public interface EffectEndCallback {
        void ended(ServerLevel level, LivingEntity host);
    }

    /**
     * Levels are keyed by identity. Entries are created on demand and dropped only when the server
     * stops.
     */
    private static final Map<ServerLevel, LevelState> LEVELS = new IdentityHashMap<>();

    /** Registers every server hook. */
    public static void init() {
        FwipServerHooks.onLevelTick(DartDataManager::tick);
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            if (entity instanceof LivingEntity living && level instanceof ServerLevel server) {
                // This uses the non-creating lookup, so joining never adds data to an entity that
                // had none.
                if (FwipPlatform.INSTANCE.getEntityData(living) != null) {
                    state(server).tracked.add(living);
                }
                // Resuming waits for the next level tick, which first checks the entity is still
                // the one registered under its id.
                if (hasResumableEffect(living)) {
                    state(server).resume.add(living);
                }
            }
            return true;
        });
        FwipServerHooks.onEntityLeave((entity, level) -> {
            if (entity instanceof LivingEntity living && level instanceof ServerLevel server) {
                forget(server, living);
            }
        });
        FwipServerHooks.onStartTracking((target, player) -> {
            if (target instanceof LivingEntity living) {
                syncTo(living, player);
            }
        });
        // A joining player gets their own current picture.
        FwipServerHooks.onPlayerJoin(player -> syncTo(player, player));
        // Every level state is dropped, so nothing from a stopped server is kept.
        FwipServerHooks.onServerStopped(server -> LEVELS.clear());
        FwipServerHooks.onDamaged((target, source, amount) -> PullManager.onHostDamaged(target, amount));
    }

    private static LevelState state(ServerLevel level) {
        // Read paths such as visual() and syncTo() also create an empty state here.
        return LEVELS.computeIfAbsent(level, l -> new LevelState());
    }

    /* ---- Data access ---- */

    /** The entity's dart data, created on demand, and its host tracked. */
    public static FwipEntityData dataFor(LivingEntity entity) {
        // On a client level the data is created but the host is never tracked, so it never ticks.
        FwipEntityData data = FwipPlatform.INSTANCE.getOrCreateEntityData(entity);
        if (entity.level() instanceof ServerLevel server) {
            state(server).tracked.add(entity);
        }
        return data;
    }

    /** A live typed state, or null. */
    public static <S extends DartState> S state(LivingEntity entity, String id, Class<S> type) {
        FwipEntityData data = FwipPlatform.INSTANCE.getEntityData(entity);
        if (data == null) return null;
        DartState state = data.states().get(id);
        // A state of the wrong type reads as null, the same as a missing one.
        return type.isInstance(state) ? type.cast(state) : null;
    }

    /** Puts (creating the data if needed) and keeps the host tracked. */
    public static void putState(LivingEntity entity, DartState state) {
        // States are keyed by stateId, so a second state with the same id replaces the first.
        dataFor(entity).states().put(state.stateId(), state);
    }

    /** Removes a state without touching the rest of the data. */
    public static void removeState(LivingEntity entity, String id) {
        FwipEntityData data = FwipPlatform.INSTANCE.getEntityData(entity);
        // The host stays tracked until the tick finds its data empty.
        if (data != null) data.states().remove(id);
    }

    /* ---- Effect end-watches ---- */

    /** Schedules a callback for when the entity no longer has the effect. */
    public static void watchEffect(LivingEntity entity, Holder<MobEffect> effect, EffectEndCallback onEnd) {
        if (entity.level() instanceof ServerLevel server) {
            // There is one callback per entity and effect, and a later watch replaces the earlier
            // one. If the effect is already absent, the callback fires on the next tick.
            state(server).effects.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(effect, onEnd);
        }
    }

    /* ---- Dirty-sync API (called by systems after mutating) ---- */

    /** Queues the entity's stuck list for a (deduplicated, batched) broadcast. */
    public static void markStuckDirty(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel server) {
            state(server).stuckDirty.add(entity);
        }
    }

    /** Sets a visual int and queues the bundle sync when it differs. */
    public static void setVisual(LivingEntity entity, String key, int value) {
        if (!(entity.level() instanceof ServerLevel server)) return;
        LevelState state = state(server);
        Integer old = state.visuals.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(key, value);
        // The null check comes first because old != value unboxes old. This compares values, not
        // identity.
        if (old == null || old != value) {
            state.visualsDirty.add(entity);
        }
    }

    /** Clears one visual int; syncs only when it was set. */
    public static void clearVisual(LivingEntity entity, String key) {
        if (!(entity.level() instanceof ServerLevel server)) return;
        LevelState state = state(server);
        Map<String, Integer> map = state.visuals.get(entity);
        if (map != null && map.remove(key) != null) {
            state.visualsDirty.add(entity);
            // Empty maps are removed, so flush sends an empty bundle through getOrDefault.
            if (map.isEmpty()) state.visuals.remove(entity);
        }
    }

    /** Reads a visual int (0 when unset). */
    public static int visual(LivingEntity entity, String key) {
        if (!(entity.level() instanceof ServerLevel server)) return 0;
        Map<String, Integer> map = state(server).visuals.get(entity);
        // An unset key reads as 0, the same as an explicit 0.
        return map == null ? 0 : map.getOrDefault(key, 0);
    }

    /* ---- The per-level tick ---- */

    private static void tick(ServerLevel level) {
        LevelState state = LEVELS.get(level);
        // A missing state means nothing was ever registered in this level.
        if (state == null) return;
        long now = level.getGameTime();

        if (!state.tracked.isEmpty()) {
            // Snapshot: entries are removed from the tracked set while looping.
            for (LivingEntity entity : new ArrayList<>(state.tracked)) {
                if (entity.isRemoved()) {
                    forget(level, entity);
                    continue;
                }
                FwipEntityData data = FwipPlatform.INSTANCE.getEntityData(entity);
                if (data == null) {
                    // Data removed elsewhere untracks the host without queueing a sync.
                    state.tracked.remove(entity);
                    continue;
                }
                StuckDarts.tick(level, entity, data, now);
                PullManager.tick(level, entity, data);
                if (!data.states().isEmpty()) {
                    // States added during this loop first tick on the next level tick.
                    for (DartState s : new ArrayList<>(data.states().values())) {
                        if (s instanceof TickingState ticking
                                && !ticking.tick(level, entity)) {
                            data.states().remove(s.stateId());
                        }
                    }
                }
                // Empty data is kept while a pull is still running. On removal, a stuck sync is
                // queued so watchers get the list as it reads afterwards.
                if (data.isEmpty() && !PullManager.isBusy(entity)) {
                    FwipPlatform.INSTANCE.removeEntityData(entity);
                    state.tracked.remove(entity);
                    state.stuckDirty.add(entity);
                }
            }
        }

        // This runs every tick, even when no host is tracked.
        PullManager.tickHelpers(level);

        // Re-apply resumable effects on hosts that loaded carrying them.
        if (!state.resume.isEmpty()) {
            var joined = new ArrayList<>(state.resume);
            // The set is cleared before resuming, so hosts added meanwhile wait for the next tick.
            state.resume.clear();
            for (LivingEntity entity : joined) {
                // This skips hosts that changed level or whose id now maps to a different entity.
                if (entity.isRemoved() || entity.level() != level
                        || level.getEntity(entity.getId()) != entity) continue;
                for (MobEffectInstance instance : new ArrayList<>(entity.getActiveEffects())) {
                    if (instance.getEffect().value() instanceof ResumableEffect resumable) {
                        resumable.resume(entity, instance.getAmplifier());
                    }
                }
            }
        }

        // Effect end-watches: fire when each watched effect is gone.
        if (!state.effects.isEmpty()) {
            for (var entry : new ArrayList<>(state.effects.entrySet())) {
                LivingEntity entity = entry.getKey();
                if (entity.isRemoved()) {
                    state.effects.remove(entity);
                    continue;
                }
                for (var watch : new ArrayList<>(entry.getValue().entrySet())) {
                    if (!entity.hasEffect(watch.getKey())) {
                        // The watch is removed before its callback runs, so the callback may watch
                        // the same effect again without the new watch being dropped.
                        entry.getValue().remove(watch.getKey());
                        watch.getValue().ended(level, entity);
                    }
                }
                if (entry.getValue().isEmpty()) state.effects.remove(entity);
            }
        }

        // The flush runs last so this tick's changes, including data just removed, go out in the
        // same tick.
        flush(state);
    }

    /** Sends the batched stuck/visual syncs for whatever changed this tick. */
    private static void flush(LevelState state) {
        if (!state.stuckDirty.isEmpty()) {
            for (LivingEntity entity : state.stuckDirty) {
                if (entity.isRemoved()) continue;
                FwipNetwork.INSTANCE.sendToTrackingAndSelf(entity,
                        new StuckDartsPayload(entity.getId(), StuckDarts.list(entity)));
            }
            // Removed hosts are skipped, but the set is cleared regardless.
            state.stuckDirty.clear();
        }
        if (!state.visualsDirty.isEmpty()) {
            for (LivingEntity entity : state.visualsDirty) {
                if (entity.isRemoved()) continue;
                // A host whose last key was cleared is sent an empty map.
                Map<String, Integer> values = state.visuals.getOrDefault(entity, Map.of());
                FwipNetwork.INSTANCE.sendToTrackingAndSelf(entity,
                        new EntityVisualsPayload(entity.getId(), Map.copyOf(values)));
            }
            state.visualsDirty.clear();
        }
    }

    private static void forget(ServerLevel level, LivingEntity entity) {
        LevelState state = LEVELS.get(level);
        if (state == null) return;
        state.tracked.remove(entity);
        state.effects.remove(entity);
        state.resume.remove(entity);
        state.stuckDirty.remove(entity);
        state.visuals.remove(entity);
        state.visualsDirty.remove(entity);
        PullManager.forget(entity);
    }

    /** Sends one player the entity's current stuck darts and visual ints. */
    private static void syncTo(LivingEntity entity, ServerPlayer player) {
        var stuck = StuckDarts.list(entity);
        // A newly tracking player is sent nothing for an empty stuck list.
        if (!stuck.isEmpty()) {
            FwipNetwork.INSTANCE.sendToPlayer(player, new StuckDartsPayload(entity.getId(), stuck));
        }
        if (entity.level() instanceof ServerLevel level) {
            Map<String, Integer> values = state(level).visuals.get(entity);
            if (values != null && !values.isEmpty()) {
                FwipNetwork.INSTANCE.sendToPlayer(player, new EntityVisualsPayload(entity.getId(), Map.copyOf(values)));
            }
        }
    }

    /** True when the host carries a {@link ResumableEffect}. */
    private static boolean hasResumableEffect(LivingEntity entity) {
        if (entity.getActiveEffectsMap().isEmpty()) return false;
        for (Holder<MobEffect> holder : entity.getActiveEffectsMap().keySet()) {
            if (holder.value() instanceof ResumableEffect) {
                return true;
            }
        }
        return false;
    }

    /** A copy of one level's tracked hosts. */
    public static List<LivingEntity> tracked(ServerLevel level) {
        LevelState state = LEVELS.get(level);
        return state == null ? List.of() : List.copyOf(state.tracked);
    }

    /** Whether a living entity is currently tracked in its server level. */
    static boolean isTracked(Entity entity) {
        // The containsKey check answers without creating a level state.
        return entity.level() instanceof ServerLevel server
                && LEVELS.containsKey(server)
                && entity instanceof LivingEntity living
                && LEVELS.get(server).tracked.contains(living);
    }

    /** Per-level tracking state. Identity-keyed: hosts are entities. */
    private static final class LevelState {
        /** Every host carrying dart data in this level. */
        final Set<LivingEntity> tracked = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Effect end-watches: host → effect → callback. */
        final Map<LivingEntity, Map<Holder<MobEffect>, EffectEndCallback>> effects = new IdentityHashMap<>();
        /** Hosts whose stuck list changed this tick. */
        final Set<LivingEntity> stuckDirty = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Visual ints, host → key → value. */
        final Map<LivingEntity, Map<String, Integer>> visuals = new IdentityHashMap<>();
        /** Hosts whose visual bundle changed this tick. */
        final Set<LivingEntity> visualsDirty = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Freshly loaded hosts carrying a resumable effect, picked up next tick. */
        final Set<LivingEntity> resume = Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
