/*
 * Connects the shared client logic in FwipClient to NeoForge's mod and game event buses and to the
 * mods-list config button. `init` runs FwipClient's own setup first, then attaches the platform
 * hooks, the config screen factory, a test entry and the listeners. Tick, screen, logout, scroll
 * and camera events are forwarded to FwipClient. For camera events, the shared CAMERA object is
 * filled from the event, adjusted by the shared modifier, and copied back only where a value
 * changed. The GeckoLib layer is wired up only when that mod is loaded.
 */
package com.milelor.fwip.neoforge.client;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.test.ClientTestRunner;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.neoforge.compat.GeckoLibNeoForge;
import com.milelor.fwip.neoforge.platform.NeoForgeFwipClientHooks;
import com.milelor.fwip.platform.FwipPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge client bootstrap. */
public final class FwipNeoForgeClient {

    /**
     * Static-only holder; never instantiated.
     */
    private FwipNeoForgeClient() {}

    /**
     * Each call adds another full set of listeners and extension points, so this runs once during
     * client mod construction.
     */
    public static void init(IEventBus modBus, ModContainer container) {
        FwipClient.init();
        NeoForgeFwipClientHooks.attachTo(modBus);

        // Mods list > Config opens the in-game config screen; if it can't be
        // built, the mod list stays open.
        container.registerExtensionPoint(IConfigScreenFactory.class,
            (IConfigScreenFactory) (modContainer, modListScreen) -> configScreen(modListScreen));

        // Test entry: opens the config screen the way the mods list does.
        ClientTestRunner.addLoaderEntry("neoforge_mods_list", parent ->
            container.getCustomExtension(IConfigScreenFactory.class)
                .map(f -> f.createScreen(container, parent)).orElse(parent));

        // enqueueWork defers portal setup to the main thread after setup dispatch, instead of
        // running it on the parallel setup worker that delivers the event.
        modBus.addListener(FMLClientSetupEvent.class, event ->
            event.enqueueWork(FwipClient::portalClientSetup));

        // LOWEST priority puts this after the other listeners for the same stage, so drawing
        // happens once translucent terrain is done for the given render pass.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
            (RenderLevelStageEvent.AfterTranslucentBlocks event) ->
                FwipClient.afterTranslucentTerrain(event.getRenderPass()));

        IEventBus game = NeoForge.EVENT_BUS;
        // Pre and Post frame each client tick, so the shared handler sees both the start and the
        // end of the same tick.
        game.addListener(ClientTickEvent.Pre.class, event -> FwipClient.onClientTickBegin(Minecraft.getInstance()));
        game.addListener(ClientTickEvent.Post.class, event -> FwipClient.onClientTickEnd(Minecraft.getInstance()));
        // Passing event::addListener lets shared code add widgets to the freshly built screen
        // without touching NeoForge types.
        game.addListener(ScreenEvent.Init.Post.class, event ->
            FwipClient.onScreenInitPost(event.getScreen(), event::addListener));
        // Fires when the client player leaves a world or server, so shared state tied to that
        // session can be dropped.
        game.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> FwipClient.onLoggedOut());

        game.addListener(ViewportEvent.ComputeCameraAngles.class, FwipNeoForgeClient::onComputeCameraAngles);
        // When the shared client handler takes the scroll, cancel the event so
        // the hotbar doesn't also move.
        game.addListener(InputEvent.MouseScrollingEvent.class, event -> {
            // A true return means the shared handler consumed the scroll.
            if (FwipClient.mouseScrolled(event.getScrollDeltaX(), event.getScrollDeltaY())) {
                event.setCanceled(true);
            }
        });

        // GeckoLib render layer, only when GeckoLib is present.
        if (FwipPlatform.INSTANCE.isModLoaded("geckolib")) {
            // FwipCompat.guarded runs the GeckoLib hook under the "geckolib" key, and the
            // isModLoaded check means GeckoLibNeoForge is only reached when GeckoLib is installed.
            FwipCompat.guarded("geckolib", GeckoLibNeoForge::init);
        }
    }

    /** Reused across frames. */
    private static final FwipClient.CameraAngles CAMERA = new FwipClient.CameraAngles(0.0F, 0.0F, 0.0F);

    /** Applies the shared camera modifier, writing any change back. */
    private static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // The shared instance is overwritten from the event on every call, so values from an
        // earlier frame never reach the modifier.
        FwipClient.CameraAngles angles = CAMERA;
        float yaw = event.getYaw();
        float pitch = event.getPitch();
        float roll = event.getRoll();
        angles.yaw = yaw;
        angles.pitch = pitch;
        angles.roll = roll;
        // The modifier adjusts the fields of angles in place, and the partial tick lets it
        // interpolate between ticks.
        FwipClient.modifyCameraAngles(angles, event.getPartialTick());
        // Only changed angles are written back, e.g. yaw 90 left at 90 skips setYaw, while pitch
        // 10 changed to 15 calls setPitch(15).
        if (angles.yaw != yaw) event.setYaw(angles.yaw);
        if (angles.pitch != pitch) event.setPitch(angles.pitch);
        if (angles.roll != roll) event.setRoll(angles.roll);
    }

    /** Builds the config screen, falling back to the parent when it isn't available. */
    private static Screen configScreen(Screen parent) {
        // Only IllegalStateException is treated as "not ready"; any other exception from building
        // the screen propagates.
        try {
            return FwipClient.createConfigScreen(parent);
        } catch (IllegalStateException notReady) {
            // Logs the reason at warn level, then hands back the mods list screen so it stays
            // open.
            Fwip.LOGGER.warn("Fwip: config screen unavailable: {}", notReady.getMessage());
            return parent;
        }
    }
}
