// Stand-in for Minecraft's LevelRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The level's renderer: it keeps the extracted level state and its sections, and submits entities and block
 * entities; no chunk geometry is built and nothing reaches a GPU.
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private LevelRenderState levelRenderState = new LevelRenderState();
    private final ViewArea viewArea = new ViewArea();
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private RenderBuffers renderBuffers = new RenderBuffers();
    private FeatureRenderDispatcher featureRenderDispatcher;
    private final GpuSampler chunkLayerSampler = RenderSystem.getSamplerCache().getSampler(AddressMode.CLAMP_TO_EDGE,
            AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, true);
    private final AtlasManager atlasManager;
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final LevelTargetBundle targets = new LevelTargetBundle();
    /** The stand-in device offers no indirect multi-draw. */
    private final boolean multiDrawIndirectAvailable = false;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.featureRenderDispatcher = minecraft.gameRenderer.featureRenderDispatcher();
        this.atlasManager = minecraft.getAtlasManager();
    }

    /** Whether the block's section has a built mesh. */
    public boolean isSectionCompiledAndVisible(BlockPos pos, long since) {
        SectionRenderDispatcher.RenderSection section = this.viewArea.getRenderSectionAt(pos);
        return section != null && section.getSectionMesh() != CompiledSectionMesh.UNCOMPILED;
    }

    /** Sky, weather and outline features are not rebuilt. */
    private void submitFeatures(LevelRenderState levelRenderState, SubmitNodeCollector collector, boolean hasOutline) {
    }

    /** Section meshes are not built. */
    private void compileSections(CameraRenderState cameraRenderState) {
    }

    private void submitEntities(PoseStack poseStack, LevelRenderState levelRenderState, SubmitNodeCollector collector) {
        Vec3 cam = levelRenderState.cameraRenderState.pos;
        for (EntityRenderState state : levelRenderState.entityRenderStates) {
            this.minecraft.getEntityRenderDispatcher().submit(state, levelRenderState.cameraRenderState, state.x - cam.x,
                    state.y - cam.y, state.z - cam.z, poseStack, collector);
        }
    }

    private void submitBlockEntities(PoseStack poseStack, LevelRenderState levelRenderState,
            SubmitNodeCollector collector) {
        Vec3 cam = levelRenderState.cameraRenderState.pos;
        for (BlockEntityRenderState state : levelRenderState.blockEntityRenderStates) {
            poseStack.pushPose();
            poseStack.translate(state.blockPos.getX() - cam.x, state.blockPos.getY() - cam.y, state.blockPos.getZ() - cam.z);
            this.minecraft.getBlockEntityRenderDispatcher().submit(state, poseStack, collector,
                    levelRenderState.cameraRenderState);
            poseStack.popPose();
        }
    }
}
