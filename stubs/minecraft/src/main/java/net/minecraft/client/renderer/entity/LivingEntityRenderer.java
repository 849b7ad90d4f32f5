// Stand-in for Minecraft's LivingEntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity with one model and a list of layers on top. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final ItemModelResolver itemModelResolver;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    /** Adds a layer; layers are drawn in the order added. */
    @SuppressWarnings("unchecked")
    public final boolean addLayer(RenderLayer<?, ?> layer) {
        return this.layers.add((RenderLayer<S, M>) layer);
    }

    @Override
    public M getModel() {
        return this.model;
    }

    public abstract Identifier getTextureLocation(S state);

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.pack(whiteOverlayProgress, state.hasRedOverlay);
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName() && (entity.isCustomNameVisible() || entity == this.entityRenderDispatcher.crosshairPickEntity);
    }

    /** Turns the body to face its body yaw. */
    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float entityScale) {
        // Minecraft's version also tips a dying body over by its death time and turns sleeping and
        // upside-down entities; this stub applies yaw only.
        poseStack.rotateDegrees(Axis.YP, 180.0F - bodyRot);
    }

    protected void scale(S state, PoseStack poseStack) {
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        state.yRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - state.bodyRot;
        state.xRot = entity.getXRot();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        state.scale = entity.getScale();
        state.ageScale = entity.isBaby() ? 0.5F : 1.0F;
        state.isInvisibleToPlayer = entity.isInvisible();
        // Minecraft's shouldShowName also weighs distance and team name-tag rules; this stub
        // checks only the custom name and crosshair.
        state.nameTag = this.shouldShowName(entity, state.distanceToCameraSq) ? entity.getDisplayName() : null;
    }

    /** Poses the model from the state, submits it with the state's texture, then each layer. */
    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.scale(state.scale, state.scale, state.scale);
        this.setupRotations(state, poseStack, state.bodyRot, state.scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        this.scale(state, poseStack);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        this.model.setupAnim(state);
        // Minecraft draws an invisible body translucent when the player can still see it; this
        // stub skips it.
        if (!state.isInvisible) {
            collector.submitModel(this.model, state, poseStack, this.model.renderType(this.getTextureLocation(state)),
                    state.lightCoords, getOverlayCoords(state, 0.0F), -1, null, state.outlineColor);
        }
        for (RenderLayer<S, M> layer : this.layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
