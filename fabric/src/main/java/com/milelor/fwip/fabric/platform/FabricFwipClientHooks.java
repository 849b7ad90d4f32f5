/*
 * Adapts the platform-neutral client hooks to Fabric and vanilla client registries. Methods that
 * take a Supplier call get() immediately, so the referenced types must already be registered; no
 * Supplier is kept. Method references turn the mod's functional types (Supplier, Function,
 * ScreenFactory, FwipHudLayer) into the interfaces each registry expects. The class holds no
 * state. The render-layer and HUD hooks only install callbacks, which the game invokes later as it
 * builds renderers or draws the HUD.
 */
package com.milelor.fwip.fabric.platform;

import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipHudLayer;

import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Fabric {@link FwipClientHooks} — renderers, model layers, sprite particles and keys via Fabric client APIs. */
public final class FabricFwipClientHooks implements FwipClientHooks {
    @Override
    public <T extends Entity> void registerEntityRenderer(Supplier<? extends EntityType<? extends T>> type,
                                                          EntityRendererProvider<T> provider) {
        // The entity type is resolved here, at registration time, not when the renderer is
        // created.
        EntityRenderers.register(type.get(), provider);
    }

    @Override
    public <T extends BlockEntity> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type,
            BlockEntityRendererProvider<T, ?> provider) {
        // the helper captures the wildcard render-state type as a named type parameter
        registerBlockEntityRendererTyped(type.get(), provider);
    }

    private static <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRendererTyped(
            BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T, S> provider) {
        BlockEntityRenderers.register(type, provider);
    }

    @Override
    public void registerModelLayer(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        // definition::get passes a lazy provider, so the LayerDefinition is built only when the
        // registry asks for it, not here.
        ModelLayerRegistry.registerModelLayer(location, definition::get);
    }

    @Override
    public <T extends ParticleOptions> void registerParticleSprites(Supplier<? extends ParticleType<T>> type,
                                                                    Function<SpriteSet, ParticleProvider<T>> provider) {
        // provider::apply adapts the Function to Fabric's sprite-set factory; the particle type
        // itself is resolved now.
        ParticleProviderRegistry.getInstance().register(type.get(), provider::apply);
    }

    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        try {
            // Every mapping tries to register its own category; when several mappings share one,
            // the later attempts throw and are swallowed so they still reach the key registration
            // below.
            KeyMapping.Category.register(mapping.getCategory().id());
        } catch (IllegalArgumentException ignored) {
            // category already registered
        }
        // Runs whether the category was new or already known.
        KeyMappingHelper.registerKeyMapping(mapping);
    }

    @Override
    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void registerMenuScreen(
            Supplier<MenuType<M>> type, ScreenFactory<M, U> factory) {
        // factory::create adapts the mod's ScreenFactory to the vanilla screen constructor
        // interface.
        MenuScreens.register(type.get(), factory::create);
    }

    @Override
    public void addLayerToEveryLivingRenderer(Function<LivingEntityRenderer<?, ?, ?>, RenderLayer<?, ?>> factory) {
        // The callback fires once for each living-entity renderer as it is built, so the factory
        // is applied per renderer rather than once.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, renderer, helper, context) -> {
            RenderLayer<?, ?> layer = factory.apply(renderer);
            // A null from the factory means "no layer for this renderer", which lets a factory
            // skip some entity types.
            if (layer != null) {
                helper.register(layer);
            }
        });
    }

    @Override
    public void registerHudLayer(Identifier id, FwipHudLayer layer) {
        // Attached after the vanilla hotbar element, so this layer draws on top of it.
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, id, layer::render);
    }

    @Override
    public void registerHudLayerUnder(Identifier id, FwipHudLayer layer) {
        // addFirst places the element ahead of all others, so it draws beneath the vanilla HUD;
        // this is the "under" variant of registerHudLayer.
        HudElementRegistry.addFirst(id, layer::render);
    }

    @Override
    public void registerClientReloadListener(Identifier id, PreparableReloadListener listener) {
        // Hooked into client resource reloads only, not server data-pack reloads.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(id, listener);
    }
}
