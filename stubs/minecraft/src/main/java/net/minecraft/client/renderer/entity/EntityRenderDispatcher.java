// Stand-in for Minecraft's EntityRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jspecify.annotations.Nullable;

/** Finds the renderer of an entity's type and runs extract and submit through it. */
public class EntityRenderDispatcher {
    public @Nullable Entity crosshairPickEntity;
    private final EntityRendererProvider.Context context;
    private @Nullable Map<EntityType<?>, EntityRenderer<?, ?>> renderers;

    public EntityRenderDispatcher(ItemModelResolver itemModelResolver, EntityModelSet modelSet,
            PlayerSkinRenderCache playerSkinRenderCache) {
        this.context = new EntityRendererProvider.Context(this, itemModelResolver, modelSet,
                new EquipmentLayerRenderer(), playerSkinRenderCache);
    }

    /** The renderers, built from the registered providers on first use. */
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers() {
        // Minecraft builds its renderers on resource reload; this stub builds them once, on first
        // lookup, so providers registered after that are not used by this dispatcher.
        if (this.renderers == null) this.renderers = EntityRenderers.createEntityRenderers(this.context);
        return this.renderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity, S extends EntityRenderState> EntityRenderer<T, S> getRenderer(T entity) {
        // This stub has no separate player lookup by skin model as Minecraft has, and it throws
        // when a type has no renderer.
        EntityRenderer<?, ?> renderer = this.renderers().get(entity.getType());
        if (renderer == null) throw new IllegalStateException("No renderer for " + entity.getType());
        return (EntityRenderer<T, S>) renderer;
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        EntityRenderer<?, ?> renderer = this.renderers().get(state.entityType);
        if (renderer == null) throw new IllegalStateException("No renderer for " + state.entityType);
        return (EntityRenderer<?, ? super S>) renderer;
    }

    /** Whether the entity's renderer would draw it this frame (culling against the frustum). */
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ,
            float partialTick) {
        EntityRenderer<E, ?> renderer = this.getRenderer(entity);
        return renderer.shouldRender(entity, frustum, camX, camY, camZ, partialTick);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<E, ?> renderer = this.getRenderer(entity);
        return renderer.createRenderState(entity, partialTick);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        EntityRenderer<E, ?> renderer = this.getRenderer(entity);
        return renderer.getPackedLightCoords(entity, partialTick);
    }

    /** Submits the state's renderer at the given camera-relative offset. */
    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
            PoseStack poseStack, SubmitNodeCollector collector) {
        // Unlike Minecraft, this stub adds no getRenderOffset to the translation and submits no
        // fire or shadow around the renderer's own output.
        EntityRenderer<?, S> renderer = (EntityRenderer<?, S>) this.getRenderer(state);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
