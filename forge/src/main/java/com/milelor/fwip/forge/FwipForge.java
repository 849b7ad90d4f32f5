package com.milelor.fwip.forge;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.forge.client.FwipForgeClient;
import com.milelor.fwip.forge.platform.ForgeEntityDataCapability;
import com.milelor.fwip.forge.platform.ForgeFwipNetwork;
import com.milelor.fwip.forge.platform.ForgeFwipPlatform;
import com.milelor.fwip.forge.platform.ForgeFwipRegistry;
import com.milelor.fwip.forge.portal.ForgePortalPlatformHelper;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.network.GatherLoginConfigurationTasksEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Forge-side entry: wires registry population, attributes, capability registration and the event
 * bridges, then boots the loader-agnostic {@link Fwip#init()}, the client side and the network channel.
 */
@Mod("fwip")
public final class FwipForge {

    public FwipForge(FMLJavaModLoadingContext context) {
        BusGroup busGroup = context.getModBusGroup();

        // Deferred-register population.
        RegisterEvent.getBus(busGroup).addListener(ForgeFwipRegistry::onRegister);
        // Registers the modifier's serializer codec during the same registry event as the other
        // entries.
        RegisterEvent.getBus(busGroup).addListener(InjectTablesLootModifier::register);
        // Runs at common setup, after the register events have filled the registries.
        FMLCommonSetupEvent.getBus(busGroup).addListener(e -> ForgeFwipRegistry.verifyAllBound());

        // Attributes.
        EntityAttributeCreationEvent.BUS.addListener(ForgeFwipRegistry::onAttributeCreation);

        // Capabilities.
        ForgeEntityDataCapability.register();

        FwipForgeEvents.register();

        // Drop every runtime FakePlayer when the server stops.
        ServerStoppedEvent.BUS.addListener(e -> ForgeFwipPlatform.clearFakePlayers());

        // Portal configuration tasks, registered at a low priority.
        GatherLoginConfigurationTasksEvent.BUS.addListener((byte) -127,
                ForgePortalPlatformHelper::onGatherConfigurationTasks);

        // Common init runs only after every Forge listener above is attached.
        Fwip.init();

        // Gated on the physical side, so a dedicated server never constructs the client half.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            new FwipForgeClient(context);
        }

        // Register the network channel.
        ForgeFwipNetwork.buildChannel();
    }
}
