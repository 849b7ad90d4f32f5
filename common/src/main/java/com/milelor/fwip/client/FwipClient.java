/*
 * Keeps static listener lists for client events and runs them when loader-specific hooks call the
 * dispatch methods below. Each registration method appends to one list, and the matching dispatch
 * method walks that list in registration order, so earlier listeners run first. Scroll dispatch
 * stops at the first handler that consumes the event. Render-state extraction ends with a scale
 * clamp. Logout listeners are moved onto the render thread. The config screen factory is a single
 * slot that must be filled before createConfigScreen is called.
 */
package com.milelor.fwip.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.milelor.fwip.client.portal.PortalEngineClient;
import com.milelor.fwip.portal.sp.render.MainPassSplit;
import com.milelor.fwip.portal.sp.render.OitPathPortalSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Loader-neutral facade over client events: listeners register here, and the platform hooks invoke
 * the matching dispatch methods.
 */
public final class FwipClient {
    private FwipClient() {}

    @FunctionalInterface
    public interface RenderStateExtractor {
        /**
         * Called once per registered extractor after the base state is filled; implementations
         * write their extra fields into state.
         */
        void extract(Entity entity, EntityRenderState state, float partialTick);
    }

    /** Mutable yaw/pitch/roll that camera modifiers adjust in place. */
    public static final class CameraAngles { public float yaw, pitch, roll; public CameraAngles(float y, float p, float r) { yaw = y; pitch = p; roll = r; } }

    /**
     * Modifiers change the shared CameraAngles in place, so each one sees what earlier modifiers
     * wrote.
     */
    @FunctionalInterface
    public interface CameraModifier { void modify(CameraAngles angles, float partialTick); }

    /** Return true to consume the scroll. */
    @FunctionalInterface
    public interface ScrollHandler { boolean scroll(Minecraft client, double horizontal, double vertical); }

    /**
     * Despite the name, this list holds end-of-tick listeners; onClientTickEnd dispatches it.
     */
    private static final List<Consumer<Minecraft>> CLIENT_TICK = new ArrayList<>();
    /**
     * Start-of-tick listeners, dispatched by onClientTickBegin before the tick's work.
     */
    private static final List<Consumer<Minecraft>> CLIENT_TICK_START = new ArrayList<>();
    private static final List<BiConsumer<Screen, Consumer<AbstractWidget>>> SCREEN_INIT = new ArrayList<>();
    private static final List<RenderStateExtractor> EXTRACTORS = new ArrayList<>();
    private static final List<Runnable> LOGOUT = new ArrayList<>();
    private static final List<CameraModifier> CAMERA = new ArrayList<>();
    private static final List<ScrollHandler> SCROLL = new ArrayList<>();
    /**
     * Null until setConfigScreenFactory runs; hasConfigScreen and createConfigScreen both depend
     * on it.
     */
    private static @Nullable Function<@Nullable Screen, Screen> configScreenFactory;

    public static void init() {
        // All client setup is delegated, so calling this once starts the whole FwipClientSetup
        // sequence.
        FwipClientSetup.init();
    }

    public static void onClientTick(Consumer<Minecraft> listener) { CLIENT_TICK.add(listener); }
    /** Listeners run when a client tick begins; onClientTick listeners run when it ends. */
    public static void onClientTickStart(Consumer<Minecraft> listener) { CLIENT_TICK_START.add(listener); }
    public static void onScreenInit(BiConsumer<Screen, Consumer<AbstractWidget>> listener) { SCREEN_INIT.add(listener); }
    /** Runs after an entity's render state has been extracted, to contribute extra fields. */
    public static void addRenderStateExtractor(RenderStateExtractor extractor) { EXTRACTORS.add(extractor); }
    public static void onLogout(Runnable listener) { LOGOUT.add(listener); }
    public static void addCameraModifier(CameraModifier modifier) { CAMERA.add(modifier); }
    public static void onMouseScroll(ScrollHandler handler) { SCROLL.add(handler); }

    /** Sets the factory used by {@link #createConfigScreen}. */
    public static void setConfigScreenFactory(Function<@Nullable Screen, Screen> factory) {
        // Replaces any earlier factory, so the last one set wins.
        configScreenFactory = factory;
    }

    // ----- invoker side -----

    public static void onClientTickEnd(Minecraft client) {
        // Runs every end-of-tick listener in the order it was added.
        for (Consumer<Minecraft> listener : CLIENT_TICK) listener.accept(client);
    }

    public static void onClientTickBegin(Minecraft client) {
        for (Consumer<Minecraft> listener : CLIENT_TICK_START) listener.accept(client);
    }

    public static void onScreenInitPost(Screen screen, Consumer<AbstractWidget> addWidget) {
        // The addWidget callback is passed through unchanged, so listeners add their widgets to
        // the screen being initialised.
        for (BiConsumer<Screen, Consumer<AbstractWidget>> listener : SCREEN_INIT) listener.accept(screen, addWidget);
    }

    public static void extractRenderState(Entity entity, EntityRenderState state, float partialTick) {
        for (RenderStateExtractor extractor : EXTRACTORS) extractor.extract(entity, state, partialTick);
        // The clamp runs after every extractor, so a scale written by an extractor is bounded as
        // well; non-living states are left unclamped.
        if (state instanceof LivingEntityRenderState living) RenderScales.clamp(living);
    }

    /** True if consumed. */
    public static boolean mouseScrolled(double horizontal, double vertical) {
        Minecraft client = Minecraft.getInstance();
        // The loop short-circuits. With handlers A returning false, B returning true and C, only A
        // and B are asked and the result is true. C never sees the scroll.
        for (ScrollHandler handler : SCROLL) if (handler.scroll(client, horizontal, vertical)) return true;
        return false;
    }

    public static void modifyCameraAngles(CameraAngles angles, float partialTick) {
        // Order matters: if one modifier adds 10 to yaw and a later one doubles it, yaw 5 ends at
        // 30, but the reverse order gives 20.
        for (CameraModifier modifier : CAMERA) modifier.modify(angles, partialTick);
    }

    public static void onLoggedOut() {
        // On the render thread the listeners run at once; from any other thread they are queued
        // with Minecraft.execute and run later on the client thread.
        if (RenderSystem.isOnRenderThread()) LOGOUT.forEach(Runnable::run);
        else Minecraft.getInstance().execute(() -> LOGOUT.forEach(Runnable::run));
    }

    public static void portalClientSetup() {
        PortalEngineClient.initClient();
    }

    // ---- translucent terrain split hooks ----

    public static void beforeTranslucentTerrain() { OitPathPortalSlot.onBeforeTranslucentTerrain(); }
    public static void afterTranslucentTerrain(@Nullable RenderPass openPass) {
        // An open pass is suspended before the portal slot is told that translucent terrain has
        // finished.
        if (openPass != null) MainPassSplit.suspend(openPass);
        OitPathPortalSlot.onAfterTranslucentTerrain();
    }

    public static boolean hasConfigScreen() { return configScreenFactory != null; }

    public static Screen createConfigScreen(@Nullable Screen parent) {
        // Fails fast instead of returning null when no factory has been registered.
        if (configScreenFactory == null) throw new IllegalStateException("Fwip config screen requested before client init");
        return configScreenFactory.apply(parent);
    }
}
