/*
 * Sets up the mod on NeoForge when the loader constructs it with the mod event bus and container.
 * Common initialization runs first, then registries, data attachments, the loot modifier, network
 * payload handlers and configuration tasks are attached to the mod bus. Gameplay listeners go on
 * the NeoForge game bus through FwipNeoForgeEvents. Curios integration runs only when Curios is
 * loaded, and client setup runs only on the client distribution.
 */
package com.milelor.fwip.neoforge;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.neoforge.client.FwipNeoForgeClient;
import com.milelor.fwip.neoforge.compat.CuriosCompat;
import com.milelor.fwip.neoforge.loot.InjectTablesModifier;
import com.milelor.fwip.neoforge.platform.NeoForgeFwipNetwork;
import com.milelor.fwip.neoforge.platform.NeoForgeFwipPlatform;
import com.milelor.fwip.neoforge.platform.NeoForgeFwipRegistry;
import com.milelor.fwip.neoforge.portal.NeoForgePortalPlatformHelper;
import com.milelor.fwip.platform.FwipPlatform;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * NeoForge entrypoint. Wires the mod bus listeners and the event handlers in {@link FwipNeoForgeEvents}, which
 * bridge to {@link com.milelor.fwip.core.FwipCommon}.
 */
@Mod("fwip")
public final class FwipNeoForge {
    public FwipNeoForge(IEventBus modBus, ModContainer container) {
        // Called before anything is attached to either bus, so the later registration steps run
        // after common setup.
        Fwip.init();
        NeoForgeFwipRegistry.attachTo(modBus);
        NeoForgeFwipPlatform.registerAttachments(modBus);
        InjectTablesModifier.register(modBus);
        // Two listeners are added for the same payload registration event, one for the general
        // network and one for portal payloads.
        modBus.addListener(RegisterPayloadHandlersEvent.class,
                NeoForgeFwipNetwork::onRegisterPayloadHandlers);
        modBus.addListener(RegisterPayloadHandlersEvent.class,
                NeoForgePortalPlatformHelper::onRegisterPayloadHandlers);
        // Portal configuration tasks are registered alongside the portal payloads above.
        modBus.addListener(RegisterConfigurationTasksEvent.class,
                NeoForgePortalPlatformHelper::onRegisterConfigurationTasks);
        // Goes to NeoForge.EVENT_BUS, not modBus, because these are in-game events rather than mod
        // lifecycle events.
        FwipNeoForgeEvents.register(NeoForge.EVENT_BUS);
        // Gated on Curios being present, never a hard dependency.
        if (FwipPlatform.INSTANCE.isModLoaded("curios")) {
            // The loaded check above keeps the Curios path from running when Curios is absent.
            FwipCompat.guarded("curios", CuriosCompat::init);
        }
        // Keeps client-only setup off a dedicated server.
        if (FMLEnvironment.getDist().isClient()) {
            FwipNeoForgeClient.init(modBus, container);
        }
    }
}
