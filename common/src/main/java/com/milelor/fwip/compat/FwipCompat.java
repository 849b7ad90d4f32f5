package com.milelor.fwip.compat;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.trinkets.TrinketsCompat;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.platform.FwipPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Optional integrations with other mods, their activation record, client capability reports and the
 * worn-pouch and dynamic-lights bridges.
 */
public final class FwipCompat {

    private FwipCompat() {}

    /** Mod-ids Fwip recognizes for presence display. */
    public static final List<String> KNOWN = List.of(
            "modmenu", "cloth-config", "cloth_config", "yet_another_config_lib_v3",
            "jei", "roughlyenoughitems", "emi", "jade", "wthit",
            "curios", "accessories", "trinkets", "trinkets_updated", "iris", "oculus",
            "sodium", "embeddium", "lambdynlights", "geckolib", "pehkui");

    /** Of {@link #KNOWN}, the mods actually loaded this session. */
    public static List<String> presentMods() {
        List<String> out = new ArrayList<>();
        for (String id : KNOWN) if (FwipPlatform.INSTANCE.isModLoaded(id)) out.add(id);
        return out;
    }

    private static boolean initialized;

    /** Registers every compat integration whose mod is present. Idempotent. */
    public static void init() {
        // A repeat call returns here, so hooks and integrations are never registered twice.
        if (initialized) return;
        initialized = true;
        CompatValues.init();
        // Only the "trinkets_updated" mod ID triggers this, though the integration is recorded as
        // "trinkets".
        if (FwipPlatform.INSTANCE.isModLoaded("trinkets_updated")) {
            guarded("trinkets", TrinketsCompat::init);
        }
        // Reports are dropped on leave and on server stop, so a later session never reuses a stale
        // report.
        FwipServerHooks.onPlayerLeave(p -> CLIENT_REPORTS.remove(p.getUUID()));
        FwipServerHooks.onServerStopped(s -> CLIENT_REPORTS.clear());
    }

    /**
     * Runs one integration's setup, logging instead of throwing when the installed version of the other
     * mod doesn't match what Fwip was compiled against; the failure is recorded as the integration's state.
     */
    public static void guarded(String integration, Runnable setup) {
        try {
            setup.run();
        } catch (LinkageError | RuntimeException e) {
            Fwip.LOGGER.warn(
                    "Fwip: {} integration disabled, the installed version does not match the API Fwip was built"
                    + " against: {}",
                    integration, e.toString());
            // A failure is stored through activated(), so it appears in the active list with a
            // "failed: " detail.
            activated(integration, "failed: " + e.getClass().getSimpleName());
        }
    }

    // Which integrations are currently active, with a detail string each, in insertion order.
    private static final Map<String, String> ACTIVE = Collections.synchronizedMap(new LinkedHashMap<>());
    // Fires whenever the set above changes.
    private static final List<Runnable> ACTIVE_LISTENERS = new CopyOnWriteArrayList<>();

    /** Records one active integration and its details; logs and notifies listeners when the detail changed. */
    public static void activated(String integration, String detail) {
        String old = ACTIVE.put(integration, detail);
        // The first record has a null old value and always logs. Re-recording the same detail logs
        // nothing and fires no listeners. A null detail throws here.
        if (!detail.equals(old)) {
            Fwip.LOGGER.info("Fwip: {} integration active ({})", integration, detail);
            // Listeners run on the caller's thread. The copy-on-write list lets listeners be added
            // while others are firing.
            ACTIVE_LISTENERS.forEach(Runnable::run);
        }
    }

    /** Snapshot of the active set, insertion-ordered. */
    public static List<Map.Entry<String, String>> activeIntegrations() {
        // Iterating a synchronizedMap must hold its lock, or a concurrent put can break the
        // iteration.
        synchronized (ACTIVE) {
            List<Map.Entry<String, String>> out = new ArrayList<>(ACTIVE.size());
            for (var e : ACTIVE.entrySet())
                out.add(Map.entry(e.getKey(), e.getValue()));
            return out;
        }
    }

    /** Registers a listener fired whenever the active set changes. */
    public static void onActivationChanged(Runnable listener) {
        ACTIVE_LISTENERS.add(listener);
    }

    // ---- client capability reports --------------------------------------------
    /** A client's local facts as reported to the server. */
    public record ClientReport(boolean dynamicLights, java.util.List<String> active) {}

    /**
     * A concurrent map, so reports can be read and written without a lock. It holds the latest
     * report per player UUID.
     */
    private static final java.util.Map<java.util.UUID, ClientReport> CLIENT_REPORTS = new ConcurrentHashMap<>();

    /** Records a player's client report. */
    public static void clientReported(net.minecraft.server.level.ServerPlayer player, ClientReport report) {
        CLIENT_REPORTS.put(player.getUUID(), report);
    }

    /** The newest report from {@code player}'s client, or null if none was received. */
    public static @org.jspecify.annotations.Nullable ClientReport clientReport(net.minecraft.world.entity.player.Player player) {
        return CLIENT_REPORTS.get(player.getUUID());
    }

    /** A source for a worn pouch stack, optionally notified when that stack changes. */
    public interface WornPouchSource {
        /** The worn container stack, or null. */
        net.minecraft.world.item.@org.jspecify.annotations.Nullable ItemStack find(net.minecraft.world.entity.player.Player player);

        /** The container's contents changed. */
        default void changed(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack pouch) {}
    }

    /** Dynamic-lights bridge: lights carried by entities, and keyed lights at a position. */
    public interface DynamicLights {
        void entity(net.minecraft.world.entity.Entity entity, int level);

        void spot(Object key, net.minecraft.world.phys.Vec3 pos, int level);

        void remove(Object key);
    }

    private static final List<WornPouchSource> WORN_POUCH = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a bridge installed on one thread is visible to others. Callers read it once into
     * a local before using it.
     */
    private static volatile @org.jspecify.annotations.Nullable DynamicLights dynamicLights;

    /** Registers a lookup-only source. Sources are checked in registration order. */
    public static void addWornPouchProvider(
            java.util.function.Function<
                            net.minecraft.world.entity.player.Player,
                            net.minecraft.world.item.@org.jspecify.annotations.Nullable ItemStack>
                    provider) {
        // The wrapper is never handed back, so this source cannot be removed with
        // removeWornPouchSource. Its changed() is the no-op default.
        WORN_POUCH.add(new WornPouchSource() {
            @Override
            public net.minecraft.world.item.@org.jspecify.annotations.Nullable ItemStack find(
                    net.minecraft.world.entity.player.Player player) {
                return provider.apply(player);
            }
        });
    }

    /** Registers a full source (lookup + change notification). */
    public static void addWornPouchSource(WornPouchSource source) {
        WORN_POUCH.add(source);
    }

    /** Removes a source. */
    public static void removeWornPouchSource(WornPouchSource source) {
        WORN_POUCH.remove(source);
    }

    /** The player's worn pouch stack: the first non-null, non-empty stack any source finds, or null. */
    public static net.minecraft.world.item.@org.jspecify.annotations.Nullable ItemStack wornPouch(
            net.minecraft.world.entity.player.Player player) {
        for (WornPouchSource s : WORN_POUCH) {
            net.minecraft.world.item.ItemStack stack = s.find(player);
            // Null and empty stacks fall through, so a later source can still supply the pouch.
            if (stack != null && !stack.isEmpty()) return stack;
        }
        return null;
    }

    /** Notifies the source that surfaces this exact stack (by identity) that it changed. */
    public static void wornPouchChanged(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack pouch) {
        if (WORN_POUCH.isEmpty()) return;
        for (WornPouchSource s : WORN_POUCH) {
            // Matches by identity (==), so an equal copy of the stack notifies nobody. Only the
            // first matching source is told.
            if (s.find(player) == pouch) {
                s.changed(player, pouch);
                return;
            }
        }
    }

    /** Installs the dynamic-lights bridge. */
    public static void setDynamicLights(DynamicLights impl) {
        dynamicLights = impl;
    }

    /** True when a dynamic-lights bridge is installed and the local "Dynamic Lights" switch is on. */
    public static boolean isDynamicLightsPresent() {
        // The dynamicLight and removeDynamicLight methods below forward to the bridge whether or
        // not this switch is on.
        return dynamicLights != null && CompatValues.DYNAMIC_LIGHTS.on();
    }

    public static void dynamicLight(net.minecraft.world.entity.Entity entity, int level) {
        DynamicLights d = dynamicLights;
        // Clamps to 0..15: 20 becomes 15 and -3 becomes 0.
        if (d != null) d.entity(entity, Math.max(0, Math.min(15, level)));
    }

    public static void dynamicLight(Object key, net.minecraft.world.phys.Vec3 pos, int level) {
        DynamicLights d = dynamicLights;
        if (d != null) d.spot(key, pos, Math.max(0, Math.min(15, level)));
    }

    public static void removeDynamicLight(Object key) {
        DynamicLights d = dynamicLights;
        if (d != null) d.remove(key);
    }

    /**
     * Server-side check: replacement is enabled and every player in {@code level} has reported dynamic
     * lights on their client. Empty levels and players without a report give false.
     */
    public static boolean dynamicLightsCover(net.minecraft.server.level.ServerLevel level) {
        if (!CompatValues.DYNAMIC_LIGHTS_REPLACE_BLOCKS.on()) return false;
        java.util.List<net.minecraft.server.level.ServerPlayer> players = level.players();
        // An empty level gives false, since no client can confirm coverage.
        if (players.isEmpty()) return false;
        for (var p : players) {
            var r = CLIENT_REPORTS.get(p.getUUID());
            // A single player with no report, or with dynamic lights off, turns replacement off
            // for the whole level.
            if (r == null || !r.dynamicLights()) return false;
        }
        return true;
    }

    private static final List<Runnable> SERVER_CONFIG_LISTENERS = new CopyOnWriteArrayList<>();

    public static void onServerConfigApplied(Runnable listener) {
        SERVER_CONFIG_LISTENERS.add(listener);
    }

    /** Fires all server config-applied listeners; a failing listener is logged and skipped. */
    public static void fireServerConfigApplied() {
        // Listeners run in registration order. A failing one is logged and the rest still run.
        for (Runnable r : SERVER_CONFIG_LISTENERS) {
            try {
                r.run();
            } catch (RuntimeException | LinkageError e) {
                Fwip.LOGGER.warn("Fwip: compat config listener failed: {}", e.toString());
            }
        }
    }
}
