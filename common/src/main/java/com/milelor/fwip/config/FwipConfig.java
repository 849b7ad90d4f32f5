/*
 * Holds the three config specs and the steps that load, save and sync them. Value holders get
 * their builders through server, client and startup. loadStartup and loadClient read from the
 * platform config dir, while loadServer reads a per-world file and then notifies the change
 * listeners. On the server, changedOnServer saves the file, pushes a full snapshot to all clients
 * and notifies the listeners; clients write a received snapshot back into SERVER with applySynced.
 */
package com.milelor.fwip.config;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.payload.ConfigSyncPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipPlatform;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Facade over the three config specs: SERVER (per world, synced to clients),
 * CLIENT and STARTUP (both in the config dir).
 */
public final class FwipConfig {
    /**
     * Created when FwipConfig initializes, which the first builder call from a value holder
     * triggers, so the specs exist before any value is built.
     */
    public static final ConfigSpec SERVER = new ConfigSpec(ConfigSpec.Side.SERVER, "fwip-server.toml");
    public static final ConfigSpec CLIENT = new ConfigSpec(ConfigSpec.Side.CLIENT, "fwip-client.toml");
    public static final ConfigSpec STARTUP = new ConfigSpec(ConfigSpec.Side.STARTUP, "fwip-startup.toml");

    /**
     * Null outside a loaded world: loadServer sets it, unloadServer clears it, and saveServer
     * writes nothing while it is null.
     */
    private static @Nullable Path serverFile;

    private FwipConfig() {}

    /**
     * Listeners of server-config changes. Fired after every server load and
     * after every change made on the server.
     */
    private static final List<Consumer<MinecraftServer>> SERVER_CHANGED = new CopyOnWriteArrayList<>();

    /**
     * The copy-on-write list lets a listener be added while fireServerChanged is iterating; the
     * running loop keeps the list as it was when the loop began.
     */
    public static void onServerValuesChanged(final Consumer<MinecraftServer> listener) {
        SERVER_CHANGED.add(listener);
    }

    private static void fireServerChanged(final MinecraftServer server) {
        for (final var l : SERVER_CHANGED) {
            // A RuntimeException from one listener is logged, and the loop moves on to the next
            // listener; Errors are not caught here.
            try {
                l.accept(server);
            } catch (final RuntimeException e) {
                Fwip.LOGGER.error("Fwip: config change listener failed", e);
            }
        }
    }

    public static ConfigSpec.Builder server(final String prefix, final String category, final String page) {
        return SERVER.builder(prefix, category, page);
    }

    public static ConfigSpec.Builder client(final String prefix, final String category, final String page) {
        return CLIENT.builder(prefix, category, page);
    }

    public static ConfigSpec.Builder startup(final String prefix, final String category, final String page) {
        return STARTUP.builder(prefix, category, page);
    }

    public static void freeze() {
        SERVER.freeze();
        CLIENT.freeze();
        STARTUP.freeze();
    }

    /**
     * The search order is SERVER, then STARTUP, then CLIENT, so a key present in more than one
     * spec returns the first match, and the result is null only if no spec has the key.
     */
    public static @Nullable ConfigValue<?> find(final String key) {
        final ConfigValue<?> v = SERVER.get(key);
        if (v == null) {
            final ConfigValue<?> s = STARTUP.get(key);
            return s != null ? s : CLIENT.get(key);
        }
        return v;
    }

    /** Loads fwip-startup.toml from the config dir. */
    public static void loadStartup() {
        STARTUP.load(FwipPlatform.INSTANCE.configDir().resolve(STARTUP.fileName()), null);
    }

    /** Loads the server file from the world's serverconfig dir, with the
     * gamedir defaultconfigs file as template; GameTest servers are flagged
     * to the loader. */
    public static void loadServer(final MinecraftServer server) {
        // Resolves to the serverconfig subfolder of the world folder, plus fwip-server.toml.
        serverFile = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve(SERVER.fileName());
        final Path template = FwipPlatform.INSTANCE.gameDir().resolve("defaultconfigs").resolve(SERVER.fileName());
        SERVER.load(serverFile, template, server instanceof GameTestServer);
        Fwip.LOGGER.info("Loaded Fwip server config from {}", serverFile);
        // Listeners run only after the file has loaded, so they see the loaded values.
        fireServerChanged(server);
    }

    public static void unloadServer() {
        serverFile = null;
        // Values are reset but not saved, and with serverFile cleared, a later saveServer does
        // nothing until the next loadServer.
        SERVER.values().values().forEach(ConfigValue::reset);
    }

    public static void saveServer() {
        if (serverFile != null) SERVER.save(serverFile);
    }

    public static void loadClient() {
        CLIENT.load(FwipPlatform.INSTANCE.configDir().resolve(CLIENT.fileName()), null);
    }

    public static void saveClient() {
        CLIENT.save(FwipPlatform.INSTANCE.configDir().resolve(CLIENT.fileName()));
    }

    /** Snapshot of the whole SERVER config for clients. */
    public static ConfigSyncPayload syncPayload() {
        return new ConfigSyncPayload(SERVER.snapshot());
    }

    public static void changedOnServer(final MinecraftServer server) {
        // The file is saved first, then the sync is sent to every player, then the listeners run;
        // the payload carries SERVER.snapshot(), the whole spec, not only the changed key.
        saveServer();
        FwipNetwork.INSTANCE.sendToAll(server, syncPayload());
        fireServerChanged(server);
    }

    public static void applySynced(final Map<String, String> values) {
        // Writes into SERVER without saving and without firing the change listeners.
        SERVER.apply(values);
    }
}
