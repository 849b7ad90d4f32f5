/*
 * Registrations are buffered in static lists, one per kind, and replayed into Forge's client
 * registration events. Each register method first calls checkOpen with its kind's done flag, then
 * appends either the item or a deferred action. The matching on-event method sets that flag and
 * replays the list in the order it was filled, so callers must register before the event fires.
 * Suppliers are resolved only inside the deferred actions, so a registry object need not exist yet
 * when it is registered. registerMenuScreens is not tied to an event here and must be called
 * directly; addLayerToEveryLivingRenderer has no done flag and is read on each AddLayers event.
 */
package com.milelor.fwip.forge.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipHudLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.LoadingErrorScreen;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.common.ForgeI18n;

/**
 * Forge implementation of {@link FwipClientHooks}: registrations are collected here at
 * client-registration time and replayed into Forge's registration events as they fire.
 */
public final class ForgeFwipClientHooks implements FwipClientHooks {
    private static final List<Consumer<EntityRenderersEvent.RegisterRenderers>> RENDERERS = new ArrayList<>();
    private static final List<Consumer<EntityRenderersEvent.RegisterLayerDefinitions>> LAYER_DEFINITIONS = new ArrayList<>();
    private static final List<Consumer<RegisterParticleProvidersEvent>> PARTICLES = new ArrayList<>();
    private static final List<KeyMapping> KEYS = new ArrayList<>();
    private static final List<Runnable> MENU_SCREENS = new ArrayList<>();
    /**
     * Factories applied by onAddLayers to each distinct living-entity renderer; a factory may
     * return null to add nothing to a given renderer.
     */
    private static final List<java.util.function.Function<net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?>, net.minecraft.client.renderer.entity.layers.RenderLayer<?, ?>>> LAYERS = new ArrayList<>();

    /** A registered HUD layer together with its overlay id. */
    private record HudLayer(Identifier id, FwipHudLayer layer) {}

    /**
     * Layers stacked above the hotbar, kept in registration order because each one is anchored to
     * the one before it.
     */
    private static final List<HudLayer> HUD_LAYERS = new ArrayList<>();
    /**
     * Layers placed below the camera overlay in the pre-sleep stack.
     */
    private static final List<HudLayer> HUD_LAYERS_UNDER = new ArrayList<>();

    /**
     * Only the listener is kept; the id passed with it is used just in the late-registration log
     * message.
     */
    private static final List<net.minecraft.server.packs.resources.PreparableReloadListener> RELOAD_LISTENERS =
            new ArrayList<>();

    // Set once the matching Forge event has fired; a later registration is not applied
    // and is logged as an error.
    private static boolean renderersDone;
    private static boolean layerDefinitionsDone;
    private static boolean particlesDone;
    private static boolean keysDone;
    private static boolean hudDone;
    private static boolean reloadListenersDone;
    private static boolean menuScreensDone;

    @Override
    public <T extends Entity> void registerEntityRenderer(final Supplier<? extends EntityType<? extends T>> type,
            final EntityRendererProvider<T> provider) {
        checkOpen(renderersDone, "entity renderer");
        // type.get() runs inside the lambda, so the entity type supplier is resolved when the
        // renderer event fires rather than now.
        RENDERERS.add(event -> event.registerEntityRenderer(type.get(), provider));
    }

    @Override
    public <T extends BlockEntity> void registerBlockEntityRenderer(final Supplier<? extends BlockEntityType<? extends T>> type,
            final BlockEntityRendererProvider<T, ?> provider) {
        checkOpen(renderersDone, "block entity renderer");
        RENDERERS.add(event -> event.registerBlockEntityRenderer(type.get(), provider));
    }

    @Override
    public void registerModelLayer(final ModelLayerLocation location, final Supplier<LayerDefinition> definition) {
        checkOpen(layerDefinitionsDone, "model layer " + location);
        LAYER_DEFINITIONS.add(event -> event.registerLayerDefinition(location, definition));
    }

    @Override
    public <T extends ParticleOptions> void registerParticleSprites(final Supplier<? extends ParticleType<T>> type,
            final Function<SpriteSet, ParticleProvider<T>> provider) {
        checkOpen(particlesDone, "particle provider");
        // provider::apply adapts the plain Function to the provider type that registerSpriteSet
        // takes.
        PARTICLES.add(event -> event.registerSpriteSet(type.get(), provider::apply));
    }

    @Override
    public void registerKeyMapping(final KeyMapping mapping) {
        checkOpen(keysDone, "key mapping " + mapping.getName());
        // Mappings are kept as-is; their categories are registered in onRegisterKeyMappings, not
        // here.
        KEYS.add(mapping);
    }

    @Override
    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void registerMenuScreen(
            final Supplier<MenuType<M>> type, final ScreenFactory<M, U> factory) {
        checkOpen(menuScreensDone, "menu screen");
        // factory::create adapts the Fwip screen factory to the constructor form that
        // MenuScreens.register takes, and the menu type is resolved only when registerMenuScreens
        // runs.
        MENU_SCREENS.add(() -> MenuScreens.register(type.get(), factory::create));
    }

    @Override
    public void addLayerToEveryLivingRenderer(final Function<LivingEntityRenderer<?, ?, ?>, RenderLayer<?, ?>> factory) {
        LAYERS.add(factory);
    }

    @Override
    public void registerHudLayer(final Identifier id, final FwipHudLayer layer) {
        checkOpen(hudDone, "HUD layer " + id);
        HUD_LAYERS.add(new HudLayer(id, layer));
    }

    @Override
    public void registerHudLayerUnder(final Identifier id, final FwipHudLayer layer) {
        checkOpen(hudDone, "HUD layer " + id);
        // Shares hudDone with registerHudLayer, since both lists are drained by the same event.
        HUD_LAYERS_UNDER.add(new HudLayer(id, layer));
    }

    @Override
    public void registerClientReloadListener(final Identifier id, final net.minecraft.server.packs.resources.PreparableReloadListener listener) {
        checkOpen(reloadListenersDone, "client reload listener " + id);
        RELOAD_LISTENERS.add(listener);
    }

    /**
     * Presses the continue button on Forge's loading-error screen if that screen is showing.
     * Returns whether the screen was up and the button was found and pressed.
     */
    @Override
    public boolean devContinuePastLoadingWarnings(final Minecraft mc) {
        if (mc.gui.screen() instanceof LoadingErrorScreen screen) {
            // The button is found by comparing its visible label with Forge's localized continue
            // text, so a different label or language string means no match and false is returned.
            final String proceed = ForgeI18n.parseMessage("fml.button.continue.launch");
            for (final net.minecraft.client.gui.components.events.GuiEventListener child : screen.children()) {
                if (child instanceof net.minecraft.client.gui.components.Button b
                        && b.getMessage().getString().equals(proceed)) {
                    // onPress needs an input event argument, so one is built just to trigger the
                    // button's action.
                    b.onPress(new KeyEvent(40, 0, 0));
                    return true;
                }
            }
        }
        return false;
    }

    private static void checkOpen(final boolean done, final String what) {
        // Only logs; the caller still appends to the list, but that list has already been
        // replayed, so the item takes no effect.
        if (done) {
            Fwip.LOGGER.error("Fwip {} registered after Forge's registration event already fired; it will not be applied", what);
        }
    }

    public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        renderersDone = true;
        // Each deferred action is run against this event in registration order.
        RENDERERS.forEach(r -> r.accept(event));
    }

    public static void onRegisterLayerDefinitions(final EntityRenderersEvent.RegisterLayerDefinitions event) {
        layerDefinitionsDone = true;
        LAYER_DEFINITIONS.forEach(r -> r.accept(event));
    }

    public static void onRegisterParticleProviders(final RegisterParticleProvidersEvent event) {
        particlesDone = true;
        PARTICLES.forEach(r -> r.accept(event));
    }

    public static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
        keysDone = true;
        // Tracks the categories handled in this call, so three mappings in one category lead to
        // one register attempt.
        final Set<Identifier> categories = new HashSet<>();
        for (final KeyMapping mapping : KEYS) {
            // Register each non-vanilla category once; other code may already have
            // registered it, which is only logged.
            final Identifier category = mapping.getCategory().id();
            // Categories in the vanilla namespace are never passed to register; categories.add is
            // false for a repeat, which skips it.
            if (!"minecraft".equals(category.getNamespace()) && categories.add(category)) {
                try {
                    KeyMapping.Category.register(category);
                } catch (IllegalArgumentException alreadyRegistered) {
                    Fwip.LOGGER.debug("Fwip: key category {} was already registered", category);
                }
            }
            // Every mapping is registered whether or not its category registration succeeded or
            // was skipped.
            event.register(mapping);
        }
    }

    public static void onRegisterClientReloadListeners(final net.minecraftforge.client.event.RegisterClientReloadListenersEvent event) {
        reloadListenersDone = true;
        RELOAD_LISTENERS.forEach(event::registerReloadListener);
    }

    /** Registers the collected menu screens. */
    public static void registerMenuScreens() {
        // Setting the flag first means a registration made while these actions run is reported as
        // late.
        menuScreensDone = true;
        MENU_SCREENS.forEach(Runnable::run);
    }

    public static void onAddGuiLayers(final AddGuiOverlayLayersEvent event) {
        hudDone = true;
        final var draw = event.getLayeredDraw();
        // Chain them: each new overlay is anchored above the one before it, so the first
        // draws directly over the hotbar and later ones stack on top with no gaps.
        var anchor = ForgeLayeredDraw.ITEM_HOTBAR;
        for (final HudLayer hud : HUD_LAYERS) {
            final FwipHudLayer layer = hud.layer();
            draw.addAbove(ForgeLayeredDraw.HOTBAR_AND_DECOS, hud.id(), anchor, layer::render);
            // Example: layers A then B give A above ITEM_HOTBAR and B above A.
            anchor = hud.id();
        }
        // Under-layers go into the pre-sleep stack, each placed below the camera overlay.
        for (final HudLayer hud : HUD_LAYERS_UNDER) {
            final FwipHudLayer layer = hud.layer();
            // The anchor is not advanced here, so every under-layer targets CAMERA_OVERLAY
            // directly.
            draw.addBelow(ForgeLayeredDraw.PRE_SLEEP_STACK, hud.id(), ForgeLayeredDraw.CAMERA_OVERLAY, layer::render);
        }
    }

    public static void onAddLayers(final net.minecraftforge.client.event.EntityRenderersEvent.AddLayers event) {
        // With no factories there is nothing to add, so the scan of every entity type is skipped.
        if (LAYERS.isEmpty()) {
            return;
        }
        // A renderer can appear under several keys -- layer each renderer once.
        final Set<net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?>> renderers =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (final net.minecraft.world.entity.EntityType<?> type
                : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE) {
            // Only renderers that are LivingEntityRenderer instances are collected; others cannot
            // take a RenderLayer.
            if (event.getEntityRenderer(type) instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> r) {
                renderers.add(r);
            }
        }
        // Player and mannequin renderers come from the event per model type and are collected in
        // the same identity set.
        for (final net.minecraft.world.entity.player.PlayerModelType model
                : event.getModelTypes()) {
            if (event.getPlayerRenderer(model) instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> r) {
                renderers.add(r);
            }
            if (event.getMannequinRenderer(model) instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> r) {
                renderers.add(r);
            }
        }
        // Every collected renderer gets one call per factory; with 2 factories and 40 renderers
        // that is 80 calls, fewer layers where a factory returns null.
        for (final net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> r : renderers) {
            for (final Function<net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?>,
                    net.minecraft.client.renderer.entity.layers.RenderLayer<?, ?>> factory : LAYERS) {
                final net.minecraft.client.renderer.entity.layers.RenderLayer<?, ?> layer = factory.apply(r);
                if (layer != null) {
                    r.addLayer(layer);
                }
            }
        }
    }
}
