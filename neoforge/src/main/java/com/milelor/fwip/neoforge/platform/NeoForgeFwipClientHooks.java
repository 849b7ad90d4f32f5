/*
 * Collects client-side registrations made through the platform hook interface into static lists
 * and maps, then replays them when the matching NeoForge mod-bus events fire. attachTo subscribes
 * those replay listeners, and each queued action runs only when its event arrives, so suppliers
 * are resolved at event time. Replay handlers either iterate under the class lock or copy the
 * collection under it and work on the copy. HUD layers and reload listeners are keyed by
 * identifier and reject duplicates, while the other lists accept repeats. A development helper
 * also clicks the continue button on the loading warning screen.
 */
package com.milelor.fwip.neoforge.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipHudLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.i18n.FMLTranslations;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

public final class NeoForgeFwipClientHooks implements FwipClientHooks {

	/**
	 * Holds both entity and block entity renderer registrations as deferred actions against the
	 * same RegisterRenderers event.
	 */
	private static final List<Consumer<EntityRenderersEvent.RegisterRenderers>> RENDERERS = new ArrayList<>();
	private static final List<Consumer<EntityRenderersEvent.RegisterLayerDefinitions>> LAYER_DEFINITIONS =
			new ArrayList<>();
	private static final List<Consumer<RegisterParticleProvidersEvent>> PARTICLES = new ArrayList<>();
	private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
	private static final List<Consumer<RegisterMenuScreensEvent>> MENU_SCREENS = new ArrayList<>();
	/**
	 * Each factory is applied to every living renderer during AddLayers and may return null to
	 * skip a renderer.
	 */
	private static final List<Function<LivingEntityRenderer<?, ?, ?>, RenderLayer<?, ?>>> LIVING_LAYERS =
			new ArrayList<>();
	/**
	 * Insertion order matters here: onRegisterGuiLayers stacks these layers in the order they were
	 * registered.
	 */
	private static final Map<Identifier, FwipHudLayer> HUD_LAYERS = new LinkedHashMap<>();
	private static final Map<Identifier, FwipHudLayer> HUD_LAYERS_UNDER = new LinkedHashMap<>();
	/**
	 * Insertion-ordered so listeners reach the reload event in registration order.
	 */
	private static final Map<Identifier, PreparableReloadListener> RELOAD_LISTENERS = new LinkedHashMap<>();

	// Keyed on the base renderer class so the state modifier covers every entity renderer.
	@SuppressWarnings("unchecked")
	private static final Class<? extends EntityRenderer<? extends Entity, ? extends EntityRenderState>>
			ANY_ENTITY_RENDERER = (Class<? extends EntityRenderer<? extends Entity, ? extends EntityRenderState>>)
					(Class<?>) EntityRenderer.class;

	@Override
	public synchronized <T extends Entity> void registerEntityRenderer(
			final Supplier<? extends EntityType<? extends T>> type, final EntityRendererProvider<T> provider) {
		// type.get() runs inside the lambda, so the entity type only has to exist when the event
		// fires, not when this is called.
		RENDERERS.add(event -> event.registerEntityRenderer(type.get(), provider));
	}

	@Override
	public synchronized <T extends BlockEntity> void registerBlockEntityRenderer(
			final Supplier<? extends BlockEntityType<? extends T>> type,
			final BlockEntityRendererProvider<T, ?> provider) {
		// Routed through the static helper below because the provider's state type is a wildcard
		// the event's method cannot accept directly.
		RENDERERS.add(event -> registerBlockEntityRenderer(event, type.get(), provider));
	}

	// Names the provider's wildcard state type so the event's generic register method accepts it.
	private static <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
			final EntityRenderersEvent.RegisterRenderers event,
			final BlockEntityType<? extends T> type,
			final BlockEntityRendererProvider<T, S> provider) {
		event.registerBlockEntityRenderer(type, provider);
	}

	@Override
	public synchronized void registerModelLayer(final ModelLayerLocation location, final Supplier<LayerDefinition> definition) {
		LAYER_DEFINITIONS.add(event -> event.registerLayerDefinition(location, definition));
	}

	@Override
	public synchronized <T extends ParticleOptions> void registerParticleSprites(
			final Supplier<? extends ParticleType<T>> type, final Function<SpriteSet, ParticleProvider<T>> provider) {
		// provider::apply adapts the plain Function to the functional interface the event's
		// sprite-set method expects.
		PARTICLES.add(event -> event.registerSpriteSet(type.get(), provider::apply));
	}

	@Override
	public synchronized void registerKeyMapping(final KeyMapping mapping) {
		KEY_MAPPINGS.add(mapping);
	}

	@Override
	public synchronized <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void registerMenuScreen(
			final Supplier<MenuType<M>> type, final FwipClientHooks.ScreenFactory<M, U> factory) {
		// factory::create adapts the platform ScreenFactory to the event's screen constructor
		// interface.
		MENU_SCREENS.add(event -> event.register(type.get(), factory::create));
	}

	@Override
	public synchronized void addLayerToEveryLivingRenderer(
			final Function<LivingEntityRenderer<?, ?, ?>, RenderLayer<?, ?>> factory) {
		LIVING_LAYERS.add(factory);
	}

	@Override
	public synchronized void registerHudLayer(final Identifier id, final FwipHudLayer layer) {
		// putIfAbsent returns the existing layer when the id is taken, so a second registration
		// under the same id keeps the first layer and throws.
		if (HUD_LAYERS.putIfAbsent(id, layer) != null) {
			throw new IllegalArgumentException("Fwip HUD layer " + id + " registered twice");
		}
	}

	@Override
	public synchronized void registerHudLayerUnder(final Identifier id, final FwipHudLayer layer) {
		// An id already used for an above-hotbar layer is rejected before the under map is
		// touched, so a failing call leaves both maps unchanged.
		if (HUD_LAYERS.containsKey(id) || HUD_LAYERS_UNDER.putIfAbsent(id, layer) != null) {
			throw new IllegalArgumentException("Fwip HUD layer " + id + " registered twice");
		}
	}

	@Override
	public synchronized void registerClientReloadListener(final Identifier id, final PreparableReloadListener listener) {
		if (RELOAD_LISTENERS.putIfAbsent(id, listener) != null) {
			throw new IllegalArgumentException("Fwip client reload listener " + id + " registered twice");
		}
	}

	@Override
	public boolean devContinuePastLoadingWarnings(final Minecraft mc) {
		// Returns false whenever the current screen is anything other than the loading error
		// screen.
		if (!(mc.gui.screen() instanceof LoadingErrorScreen screen)) return false;
		// The button is found by its label, so the match depends on the button text equalling this
		// translated message.
		var proceed = FMLTranslations.parseMessage("fml.button.continue.launch");
		for (var child : screen.children()) {
			if (child instanceof Button button && button.getMessage().getString().equals(proceed)) {
				// Presses the first matching button with a synthetic key event and stops
				// searching.
				button.onPress(new KeyEvent(40, 0, 0));
				return true;
			}
		}
		// Reached when no child button carries the continue label.
		return false;
	}

	/**
	 * Must be given the mod event bus before these events fire; each call adds another full set of
	 * listeners, so one call per bus.
	 */
	public static void attachTo(final IEventBus modBus) {
		modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> forEach(RENDERERS, event));
		modBus.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, event -> forEach(LAYER_DEFINITIONS, event));
		modBus.addListener(EntityRenderersEvent.AddLayers.class, NeoForgeFwipClientHooks::onAddLayers);
		modBus.addListener(RegisterParticleProvidersEvent.class, event -> forEach(PARTICLES, event));
		modBus.addListener(RegisterKeyMappingsEvent.class, NeoForgeFwipClientHooks::onRegisterKeyMappings);
		modBus.addListener(RegisterMenuScreensEvent.class, event -> forEach(MENU_SCREENS, event));
		modBus.addListener(RegisterGuiLayersEvent.class, NeoForgeFwipClientHooks::onRegisterGuiLayers);
		// The map is copied under the class lock, then each id and listener pair is handed to the
		// event in insertion order.
		modBus.addListener(AddClientReloadListenersEvent.class, event ->
				snapshot(RELOAD_LISTENERS).forEach(event::addListener));
		// A single modifier keyed on the base renderer class, passing the state's own partial tick
		// to the shared extraction code.
		modBus.addListener(RegisterRenderStateModifiersEvent.class, event -> event.registerEntityModifier(
				ANY_ENTITY_RENDERER, (entity, state) -> FwipClient.extractRenderState(entity, state, state.partialTick)));
	}

	/**
	 * Holds the class lock while running every queued action in list order against the event.
	 */
	private static synchronized <E> void forEach(final List<Consumer<E>> queue, final E event) {
		for (var registration : queue) registration.accept(event);
	}

	/**
	 * Copies under the class lock so callers can iterate without holding it, keeping insertion
	 * order.
	 */
	private static synchronized <K, V> Map<K, V> snapshot(final Map<K, V> map) {
		return new LinkedHashMap<>(map);
	}

	// Adds every factory's layer to each living renderer the event knows, once per renderer instance
	// even when several entity types share one.
	private static void onAddLayers(final EntityRenderersEvent.AddLayers event) {
		final List<Function<LivingEntityRenderer<?, ?, ?>, RenderLayer<?, ?>>> factories;
		// Copies the factories under the lock and returns early when none exist, before scanning
		// any renderer.
		synchronized (NeoForgeFwipClientHooks.class) {
			if (LIVING_LAYERS.isEmpty()) return;
			factories = List.copyOf(LIVING_LAYERS);
		}
		// Identity-based set, so renderers are compared by instance rather than by any equals
		// override.
		final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (final EntityType<?> type : event.getEntityTypes()) {
			// Non-living renderers are skipped; seen.add returns false for a renderer already
			// given its layers.
			if (event.getRenderer(type) instanceof LivingEntityRenderer<?, ?, ?> renderer && seen.add(renderer)) {
				addLayers(renderer, factories);
			}
		}
		// Player and mannequin renderers come per skin rather than per entity type, and share the
		// same seen set, so one also reachable through an entity type is not layered twice.
		for (final PlayerModelType skin : event.getSkins()) {
			if (event.getPlayerRenderer(skin) instanceof LivingEntityRenderer<?, ?, ?> renderer && seen.add(renderer)) {
				addLayers(renderer, factories);
			}
			if (event.getMannequinRenderer(skin) instanceof LivingEntityRenderer<?, ?, ?> renderer && seen.add(renderer)) {
				addLayers(renderer, factories);
			}
		}
	}

	private static void addLayers(final LivingEntityRenderer<?, ?, ?> renderer,
	                              final List<Function<LivingEntityRenderer<?, ?, ?>, RenderLayer<?, ?>>> factories) {
		for (final var factory : factories) {
			// A null result means this factory adds nothing to this renderer.
			var layer = factory.apply(renderer);
			if (layer != null) renderer.addLayer(layer);
		}
	}

	private static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
		final List<KeyMapping> mappings;
		// Copied under the class lock so registration with the event happens outside it.
		synchronized (NeoForgeFwipClientHooks.class) {
			mappings = List.copyOf(KEY_MAPPINGS);
		}
		// Tracks category ids handled in this pass, so a category shared by several mappings is
		// tried once.
		final Set<Identifier> categories = new HashSet<>();
		for (final KeyMapping mapping : mappings) {
			final KeyMapping.Category category = mapping.getCategory();
			// Vanilla's categories are known to the event; only non-vanilla ones are registered, once each.
			if (!"minecraft".equals(category.id().getNamespace()) && categories.add(category.id())) {
				try {
					event.registerCategory(category);
				} catch (final IllegalArgumentException alreadyRegistered) {
					Fwip.LOGGER.debug("Fwip: key category {} was already registered", category.id());
				}
			}
			// Every mapping is registered, whatever happened with its category.
			event.register(mapping);
		}
	}

	// HUD layers stack above the hotbar in registration order, each above the one before;
	// under-layers are registered below all others.
	private static void onRegisterGuiLayers(final RegisterGuiLayersEvent event) {
		// The first layer is placed above the vanilla hotbar; later layers chain from the previous
		// layer's id.
		var anchor = VanillaGuiLayers.HOTBAR;
		for (var entry : snapshot(HUD_LAYERS).entrySet()) {
			final FwipHudLayer layer = entry.getValue();
			event.registerAbove(anchor, entry.getKey(), layer::render);
			// Moving the anchor to the id just registered makes the next layer sit on top of it,
			// so two layers registered as a then b end up hotbar, a, b.
			anchor = entry.getKey();
		}
		for (var entry : snapshot(HUD_LAYERS_UNDER).entrySet()) {
			final FwipHudLayer layer = entry.getValue();
			// Under-layers are handed to the event in their registration order.
			event.registerBelowAll(entry.getKey(), layer::render);
		}
	}
}
