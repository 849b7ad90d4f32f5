/*
 * Runs the loader-independent startup once: it reads core values and startup config, loads the
 * registries and game logic, registers network payloads and commands, and attaches server start,
 * stop and death hooks. It then freezes the config. The mod id and version here are shared with
 * the rest of the code, and id() builds every namespaced id under fwip.
 */
package com.milelor.fwip;

import com.milelor.fwip.advancement.FwipTriggers;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.command.LedgerCommands;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.gametest.FwipGameTests;
import com.milelor.fwip.item.DartDispenseBehavior;
import com.milelor.fwip.loot.DisabledDarts;
import com.milelor.fwip.loot.FwipLoot;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.Handshake;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipEntities;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipMenus;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipRecipes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTabs;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.LightTrail;
import com.milelor.fwip.world.WorldChangeLedger;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants and loader-independent bootstrap.
 */
public final class Fwip {
    public static final String MOD_ID = "fwip";
    public static final Logger LOGGER = LoggerFactory.getLogger("Fwip");
    /** From the jar manifest; "dev" when it has no implementation version. */
    public static final String VERSION = versionFromManifest();

    private static boolean initialized;

    private Fwip() {}

    /** Namespaced id under {@code fwip:}. */
    public static Identifier id(String path) {
        // For example, id("dart") gives the identifier fwip:dart.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /** Common bootstrap; later calls do nothing. */
    public static void init() {
        // The flag is set before any step runs, so a repeat call made from inside a step also
        // returns here at once.
        if (initialized) return;
        initialized = true;
        LOGGER.info("Fwip: Darts & Blowguns {} initializing", VERSION);
        // Core values and startup config load before any registry init, so the registry code can
        // already read them.
        CoreValues.init();
        FwipConfig.loadStartup();

        FwipComponents.init();
        FwipSounds.init();
        FwipParticles.init();
        FwipEntities.init();
        FwipMenus.init();
        FwipRecipes.init();
        FwipTriggers.init();
        DartBehaviors.init();
        FwipItems.init();
        FwipTabs.init();
        FwipLoot.init();
        DisabledDarts.init();
        FwipGameTests.init();

        // Netcode & logic.
        FwipPayloads.register();
        DartDataManager.init();
        WorldChangeLedger.init();
        LightTrail.init();
        LedgerCommands.init();
        MobControl.init();

        // Version handshake payloads.
        Handshake.init();
        FwipCommands.init();
        FwipCompat.init();  // after payload registration, before freeze

        // The hook bodies run on each server start, not now, so the server config is read again
        // and the dispenser behaviours are registered again whenever a server starts in this
        // process.
        FwipServerHooks.onServerStarting(server -> {
            FwipConfig.loadServer(server); // re-read per server start
            DartDispenseBehavior.registerAll();
        });
        FwipServerHooks.onServerStopped(server -> FwipConfig.unloadServer());
        // Deaths in a non-server level are skipped, and the handler returns true in every case.
        FwipServerHooks.onDeath((entity, source) -> {
            if (entity.level() instanceof ServerLevel sl) {
                StuckDarts.onDeath(sl, entity);
            }
            return true;
        });

        // This runs last, after every init step and hook registration above.
        FwipConfig.freeze();
    }

    private static String versionFromManifest() {
        // getPackage can return null and the manifest may have no Implementation-Version, and
        // either case falls back to dev.
        String v = Fwip.class.getPackage() == null
                ? null : Fwip.class.getPackage().getImplementationVersion();
        return v == null ? "dev" : v;
    }
}
