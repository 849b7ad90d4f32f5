/*
 * Lists the client-side registrations that common code asks for: entity and block-entity
 * renderers, model layers, particles, key mappings, menu screens, render layers, HUD layers and
 * reload listeners. Each loader module supplies the implementation that INSTANCE loads. Several
 * methods take Suppliers of the registered types, so deferred values such as RegistryEntry can be
 * passed before the loader binds them. registerParticleProvider is the only default that routes
 * into another hook, adding ParticleAmount wrapping on top of registerParticleSprites.
 */
package com.milelor.fwip.platform;

import com.milelor.fwip.client.particle.ParticleAmount;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Client-only registrations (renderers, key mappings, screens, model layers, HUD layers),
 * implemented by each loader module.
 */
public interface FwipClientHooks {

    /**
     * Resolved once through Services.load when the interface is initialised. If no implementation
     * is declared it throws IllegalStateException, so the first use of any hook fails at once.
     */
    FwipClientHooks INSTANCE = Services.load(FwipClientHooks.class);

    <T extends Entity> void registerEntityRenderer(
            Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> renderer);

    <T extends BlockEntity> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type, BlockEntityRendererProvider<T, ?> renderer);

    /**
     * The definition is a Supplier, so building the layer waits until the implementation calls it.
     */
    void registerModelLayer(ModelLayerLocation location, Supplier<LayerDefinition> definition);

    /** Registers a particle provider built from the particle's {@link SpriteSet}. */
    <T extends ParticleOptions> void registerParticleSprites(
            Supplier<? extends ParticleType<T>> type, Function<SpriteSet, ParticleProvider<T>> provider);

    /**
     * Registers a particle provider through {@link #registerParticleSprites}, wrapped with
     * {@link ParticleAmount#wrap}.
     */
    default <T extends ParticleOptions> void registerParticleProvider(
            Supplier<? extends ParticleType<T>> type, Function<SpriteSet, ParticleProvider<T>> provider) {
        // The caller's function runs only when a SpriteSet is handed over, and its provider is
        // then wrapped. Use registerParticleSprites directly to register a provider without the
        // wrapping.
        registerParticleSprites(type, sprites -> ParticleAmount.wrap(provider.apply(sprites)));
    }

    /**
     * Takes a built KeyMapping rather than a Supplier, so the mapping object must already exist at
     * the call.
     */
    void registerKeyMapping(KeyMapping mapping);

    <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>>
    void registerMenuScreen(Supplier<MenuType<M>> type, ScreenFactory<M, U> factory);

    /** Adds the layer produced by {@code layerFactory} to every living entity renderer. */
    void addLayerToEveryLivingRenderer(
            Function<LivingEntityRenderer<?, ?, ?>, RenderLayer<?, ?>> layerFactory);

    /**
     * Each layer is keyed by its Identifier and drawn through FwipHudLayer.render with the frame's
     * DeltaTracker.
     */
    void registerHudLayer(Identifier id, FwipHudLayer layer);

    /** Like {@link #registerHudLayer}, but drawn below the loader's anchor layer. */
    void registerHudLayerUnder(Identifier id, FwipHudLayer layer);

    void registerClientReloadListener(Identifier id, PreparableReloadListener listener);

    /** Whether a development client may continue past loading warnings; false by default. */
    default boolean devContinuePastLoadingWarnings(Minecraft mc) {
        // Implementations that do not override this never allow continuing past loading warnings.
        return false;
    }

    /**
     * Matches a screen constructor that takes a menu, the player inventory and a title. A
     * constructor reference of that shape can be handed straight to registerMenuScreen.
     */
    @FunctionalInterface
    interface ScreenFactory<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
