/*
 * Runs the whole client start-up in a fixed order and is called from FwipClient.init. Client
 * config is loaded first, then payload handlers, key bindings, a logout listener, renderers and
 * screens through FwipClientRegistry, third-party compat, and each feature group's client setup.
 * FwipClient dispatches listeners in registration order, so tick listeners added by FwipKeys run
 * before those the registry and groups add later.
 */
package com.milelor.fwip.client;

import com.milelor.fwip.client.compat.FwipCompatClient;
import com.milelor.fwip.client.group.ClientAbsurdItems;
import com.milelor.fwip.client.group.ClientAbsurdMeta;
import com.milelor.fwip.client.group.ClientAbsurdMotion;
import com.milelor.fwip.client.group.ClientAbsurdSouls;
import com.milelor.fwip.client.group.ClientAbsurdTerrain;
import com.milelor.fwip.client.group.ClientBody1;
import com.milelor.fwip.client.group.ClientBody2;
import com.milelor.fwip.client.group.ClientDungeonBelly;
import com.milelor.fwip.client.group.ClientElemental;
import com.milelor.fwip.client.group.ClientFightCloud;
import com.milelor.fwip.client.group.ClientFishingReality;
import com.milelor.fwip.client.group.ClientMind;
import com.milelor.fwip.client.group.ClientMovement;
import com.milelor.fwip.client.group.ClientMovement2;
import com.milelor.fwip.client.group.ClientPlanet;
import com.milelor.fwip.client.group.ClientPossessedBuilding;
import com.milelor.fwip.client.group.ClientStageFright;
import com.milelor.fwip.client.group.ClientTrap;
import com.milelor.fwip.client.group.ClientTrap2;
import com.milelor.fwip.client.group.ClientWorldSeam;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;

import net.minecraft.client.Minecraft;

final class FwipClientSetup {
    private FwipClientSetup() {}

    static void init() {
        // Loaded before any other step, so each later init runs after the client config has been
        // read.
        FwipConfig.loadClient();

        // Client payload handlers.
        ClientPayloadHandlers.init();

        // Key bindings + tick handling.
        FwipKeys.init();

        // On disconnect from a remote server, server-synced config values go back to their defaults
        // so they never leak across sessions. In single-player the local server owns them.
        FwipClient.onLogout(() -> {
            // A null integrated server means a remote connection; in single-player this branch is
            // skipped and the values stay as the local server set them.
            if (Minecraft.getInstance().getSingleplayerServer() == null) {
                // Resets every entry of the SERVER config map through ConfigValue.reset, whatever
                // its type.
                FwipConfig.SERVER.values().values().forEach(ConfigValue::reset);
            }
        });

        // Renderers, layers, overlays, screens.
        FwipClientRegistry.init();

        // Third-party compat.
        FwipCompatClient.init();

        // Per-category client setup.
        ClientMind.init();
        // Each group init runs once, in this listed order, and any listeners they add to
        // FwipClient fire after those added by the steps above.
        ClientBody1.init();
        ClientBody2.init();
        ClientElemental.init();
        ClientMovement.init();
        ClientMovement2.init();
        ClientTrap.init();
        ClientTrap2.init();
        ClientPlanet.init();
        ClientWorldSeam.init();
        ClientFightCloud.init();
        ClientStageFright.init();
        ClientDungeonBelly.init();
        ClientPossessedBuilding.init();
        ClientFishingReality.init();
        ClientAbsurdSouls.init();
        ClientAbsurdTerrain.init();
        ClientAbsurdItems.init();
        ClientAbsurdMotion.init();
        ClientAbsurdMeta.init();
    }
}
