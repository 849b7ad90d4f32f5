// Stand-in for Minecraft's EntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Copies an entity into a render state each frame, then submits what to draw from that state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = this.createRenderState();
        this.extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Within the entity's render distance, then (unless it ignores culling) inside the frustum. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        if (!this.affectedByCulling(entity)) return true;
        // Minecraft also swaps a NaN or zero-size box for a small fixed one and keeps leashed
        // entities visible through their holder; this stub tests only the inflated box.
        return frustum.isVisible(this.getBoundingBoxForCulling(entity, partialTick).inflate(0.5));
    }

    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return entity.getBoundingBox();
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }

    protected float getShadowRadius(S state) {
        return this.shadowRadius;
    }

    /** The packed light at the entity: its block light from {@link #getBlockLightLevel}, sky light from the level. */
    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = BlockPos.containing(entity.getLightProbePosition(partialTick));
        int sky = LightCoordsUtil.sky(LightCoordsUtil.getLightCoords(entity.level(), pos));
        return LightCoordsUtil.pack(this.getBlockLightLevel(entity, pos), sky);
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : LightCoordsUtil.block(LightCoordsUtil.getLightCoords(entity.level(), pos));
    }

    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    /** Fills the state from the entity: interpolated position, age, size, light and name. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = Mth.lerp((double) partialTick, entity.xOld, entity.getX());
        state.y = Mth.lerp((double) partialTick, entity.yOld, entity.getY());
        state.z = Mth.lerp((double) partialTick, entity.zOld, entity.getZ());
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        Minecraft mc = Minecraft.getInstance();
        // Minecraft takes this distance from the dispatcher's camera; this stub reads the game
        // instance and gives 0 when there is none.
        state.distanceToCameraSq = mc == null ? 0.0 : mc.gameRenderer.mainCamera().position().distanceToSqr(entity.position());
        state.isInvisible = entity.isInvisible();
        state.displayFireAnimation = entity.displayFireAnimation();
        state.lightCoords = this.getPackedLightCoords(entity, partialTick);
        state.nameTag = entity.hasCustomName() && entity.isCustomNameVisible() ? entity.getCustomName() : null;
        state.shadowRadius = this.getShadowRadius(state);
    }

    /** Submits the name tag; subclasses add their own geometry. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) {
            collector.submitNameTag(poseStack, new Vec3(0.0, state.boundingBoxHeight + 0.5, 0.0), 0, state.nameTag,
                    !state.isInvisible, state.lightCoords, camera);
        }
    }
}
