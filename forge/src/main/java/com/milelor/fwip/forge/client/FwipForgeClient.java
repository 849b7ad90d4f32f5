package com.milelor.fwip.forge.client;

import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.test.ClientTestRunner;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.forge.compat.GeckoLibForge;
import com.milelor.fwip.forge.platform.ForgeFwipClientHooks;
import com.milelor.fwip.platform.FwipPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;

/**
 * Client entrypoint on Forge.
 *
 * Registers the event listeners and forwards them to the loader-agnostic client hooks.
 * This class references client-only classes, so it must be instantiated only on the
 * physical client.
 */
public final class FwipForgeClient {

    public FwipForgeClient(FMLJavaModLoadingContext context) {
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(
                ForgeFwipClientHooks::onRegisterRenderers);
        EntityRenderersEvent.RegisterLayerDefinitions.BUS.addListener(
                ForgeFwipClientHooks::onRegisterLayerDefinitions);
        EntityRenderersEvent.AddLayers.BUS.addListener(
                ForgeFwipClientHooks::onAddLayers);
        RegisterParticleProvidersEvent.BUS.addListener(
                ForgeFwipClientHooks::onRegisterParticleProviders);
        RegisterKeyMappingsEvent.BUS.addListener(
                ForgeFwipClientHooks::onRegisterKeyMappings);
        RegisterClientReloadListenersEvent.BUS.addListener(
                ForgeFwipClientHooks::onRegisterClientReloadListeners);
        AddGuiOverlayLayersEvent.BUS.addListener(
                ForgeFwipClientHooks::onAddGuiLayers);
        // Client setup may run off the main thread; enqueueWork defers these calls to it.
        FMLClientSetupEvent.getBus(context.getModBusGroup()).addListener(
                event -> event.enqueueWork(ForgeFwipClientHooks::registerMenuScreens));
        FMLClientSetupEvent.getBus(context.getModBusGroup()).addListener(
                event -> event.enqueueWork(FwipClient::portalClientSetup));

        // Gameplay client ticks. Forge's client tick events pass no instance, so the live
        // client is passed through.
        TickEvent.ClientTickEvent.Pre.BUS.addListener(
                event -> FwipClient.onClientTickBegin(Minecraft.getInstance()));
        TickEvent.ClientTickEvent.Post.BUS.addListener(
                event -> FwipClient.onClientTickEnd(Minecraft.getInstance()));

        // The loader-agnostic screen hook runs at ScreenEvent.Init.Post, where widgets can be added.
        ScreenEvent.Init.Post.BUS.addListener(event -> FwipClient.onScreenInitPost(
                event.getScreen(), event::addListener));

        // Logging out with a player present resets the client state.
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(
                event -> { if (event.getPlayer() != null) FwipClient.onLoggedOut(); });

        // Frame counter so the camera hook below computes its angles once per rendered frame.
        TickEvent.RenderTickEvent.Pre.BUS.addListener(event -> frame++);
        ViewportEvent.ComputeCameraAngles.BUS.addListener(FwipForgeClient::onComputeCameraAngles);

        InputEvent.MouseScrollingEvent.BUS.addListener(
                event -> FwipClient.mouseScrolled(event.getDeltaX(), event.getDeltaY()));

        // Config screen through the extension point. The mod container is kept for the
        // test runner, which invokes the same factory with its own parent screen.
        context.getContainer().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) ->
                        FwipClient.hasConfigScreen()
                                ? FwipClient.createConfigScreen(parent) : parent));
        FMLModContainer fwipContainer = context.getContainer();
        // Falls back to the parent screen when no config factory is registered. The factory itself
        // also returns the parent when there is no config screen.
        ClientTestRunner.addLoaderEntry("forge_mods_list", parent ->
                fwipContainer.<ConfigScreenHandler.ConfigScreenFactory>getCustomExtension(
                                ConfigScreenHandler.ConfigScreenFactory.class)
                        .<Screen>map(f -> f.screenFunction().apply(
                                Minecraft.getInstance(), parent))
                        .orElse(parent));

        // Runs after every listener above is registered.
        FwipClient.init();

        // Optional-dependency bridges, touched only when the mod is loaded.
        if (FwipPlatform.INSTANCE.isModLoaded("geckolib")) {
            FwipCompat.guarded("geckolib", GeckoLibForge::init);
        }
    }

    /**
     * Bumped at each render-tick start; only compared for equality, so overflow does not matter.
     */
    private static long frame;
    private static long anglesFrame = -1L;
    private static float yaw, pitch, roll;

    /**
     * Runs for every camera-angle event but computes only once per rendered frame. Later events in
     * the same frame reuse the cached yaw, pitch and roll instead of applying the modifier again.
     */
    private static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // anglesFrame starts at -1, so the first event computes even while frame is still 0.
        if (anglesFrame != frame) {
            anglesFrame = frame;
            FwipClient.CameraAngles angles = new FwipClient.CameraAngles(
                    event.getYaw(), event.getPitch(), event.getRoll());
            FwipClient.modifyCameraAngles(angles, event.getPartialTick());
            yaw = angles.yaw;
            pitch = angles.pitch;
            roll = angles.roll;
        }
        // Always set, even on a cached frame, so repeated events in one frame get the modified
        // angles rather than the vanilla ones.
        event.setYaw(yaw);
        event.setPitch(pitch);
        event.setRoll(roll);
    }
}
