// Stand-in for Minecraft's LevelExtractor: only what this mod calls.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Copies what the level renderer draws out of the level, once a frame, into a level render state. */
public class LevelExtractor {
    private final LevelRenderer levelRenderer;
    private @Nullable ClientLevel level;
    private SectionUpdateTracker sectionUpdateTracker = new SectionUpdateTracker();
    private int lastViewDistance = -1;
    /** The frame's level state, which the level renderer then submits from. */
    private final LevelRenderState levelRenderState = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState;
    private boolean shouldInvalidateCompiledGeometry;
    private boolean shouldResetLevelRenderData;

    public LevelExtractor(LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        this.shouldResetLevelRenderData = true;
    }

    public void extract(Camera camera, Frustum frustum, DeltaTracker deltaTracker) {
        if (this.level == null) return;
        if (this.shouldResetLevelRenderData) {
            this.levelRenderState.reset();
            this.shouldResetLevelRenderData = false;
        }
        this.level.getChunkSource().flipUpdateTrackingSets();
        int viewDistance = Minecraft.getInstance().options.getEffectiveRenderDistance();
        if (viewDistance != this.lastViewDistance) {
            this.shouldInvalidateCompiledGeometry = true;
            this.lastViewDistance = viewDistance;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        LevelRenderState state = this.levelRenderState;
        state.worldPartialTicks = partialTick;
        CameraRenderState cam = state.cameraRenderState;
        cam.initialized = camera.isInitialized();
        cam.pos = camera.position();
        cam.blockPos = BlockPos.containing(camera.position());
        cam.orientation.set(camera.rotation());
        cam.xRot = camera.xRot();
        cam.yRot = camera.yRot();
        cam.cullFrustum = frustum;
        this.extractVisibleEntities(camera, frustum, deltaTracker, state);
        this.extractVisibleBlockEntities(camera, partialTick, state);
        this.extractBlockOutline(camera, state);
    }

    /**
     * The entities the frustum sees, but for the camera's own entity when the camera is in it; entity types with no
     * registered renderer are left out.
     */
    private void extractVisibleEntities(Camera camera, Frustum cullFrustum, DeltaTracker deltaTracker,
            LevelRenderState levelRenderState) {
        levelRenderState.entityRenderStates.clear();
        if (this.level == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        Vec3 cam = camera.position();
        for (Entity entity : this.level.entitiesForRendering()) {
            if (entity == camera.entity() && !camera.isDetached()) continue;
            try {
                if (dispatcher.shouldRender(entity, cullFrustum, cam.x, cam.y, cam.z, partialTick)) {
                    levelRenderState.entityRenderStates.add(dispatcher.extractEntity(entity, partialTick));
                }
            } catch (IllegalStateException noRenderer) {
                // not drawn
            }
        }
    }

    /**
     * The block entities in view whose type has a renderer: those whose block the camera's frustum sees (standing for
     * the visible sections; one its renderer draws off screen too) and within its renderer's view distance.
     */
    private void extractVisibleBlockEntities(Camera camera, float partialTick, LevelRenderState levelRenderState) {
        levelRenderState.blockEntityRenderStates.clear();
        if (this.level == null) return;
        BlockEntityRenderDispatcher dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        Frustum frustum = levelRenderState.cameraRenderState.cullFrustum;
        for (BlockEntity blockEntity : this.level.blockEntitiesForRendering()) {
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(blockEntity);
            if (renderer == null
                    || !renderer.shouldRenderOffScreen() && !frustum.isVisible(new AABB(blockEntity.getBlockPos()))) {
                continue;
            }
            BlockEntityRenderState state = dispatcher.tryExtractRenderState(blockEntity, partialTick, null, true);
            if (state != null) levelRenderState.blockEntityRenderStates.add(state);
        }
    }

    /** Forge's form, which also culls against the frustum. */
    private void extractVisibleBlockEntities(Camera camera, float partialTick, LevelRenderState levelRenderState,
            Frustum cullFrustum) {
        // The cullFrustum argument is not read: culling uses the frustum that extract stored in
        // the camera state, which is the same frustum extract was given, so the result matches the
        // three-argument form.
        this.extractVisibleBlockEntities(camera, partialTick, levelRenderState);
    }

    /** The block the crosshair is on. */
    private void extractBlockOutline(Camera camera, LevelRenderState levelRenderState) {
        levelRenderState.blockOutlinePos = Minecraft.getInstance().hitResult instanceof BlockHitResult hit
                && hit.getType() == BlockHitResult.Type.BLOCK ? hit.getBlockPos() : null;
    }
}
