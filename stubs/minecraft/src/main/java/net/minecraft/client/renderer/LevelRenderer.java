// Stand-in for Minecraft's LevelRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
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
    private LevelRenderState levelRenderState;
    private final ViewArea viewArea = new ViewArea();
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private RenderBuffers renderBuffers = new RenderBuffers();
    private FeatureRenderDispatcher featureRenderDispatcher;
    private final GpuSampler chunkLayerSampler = RenderSystem.getSamplerCache().getSampler(AddressMode.CLAMP_TO_EDGE,
            AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, true);
    private final AtlasManager atlasManager;
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final LevelTargetBundle targets = new LevelTargetBundle();
    private static final int HIT_OUTLINE_COLOR = 0x66000000;
    private int hitOutlineColor = HIT_OUTLINE_COLOR;
    /** The stand-in device offers no indirect multi-draw. */
    private final boolean multiDrawIndirectAvailable = false;

    /** What each entity submitted in the last frame, in the order they were submitted. */
    private final List<EntitySubmits> entitySubmits = new ArrayList<>();

    /** One entity's part of a frame: its render state and the nodes its renderer submitted. */
    public record EntitySubmits(EntityRenderState state, List<SubmitNodeStorage.Node> nodes) {
    }

    /** What each block entity submitted in the last frame, in the order they were submitted. */
    private final List<BlockEntitySubmits> blockEntitySubmits = new ArrayList<>();

    /** One block entity's part of a frame: its render state and the nodes its renderer submitted. */
    public record BlockEntitySubmits(BlockEntityRenderState state, List<SubmitNodeStorage.Node> nodes) {
    }

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.levelRenderState = minecraft.gameRenderer.gameRenderState().levelRenderState;
        this.featureRenderDispatcher = minecraft.gameRenderer.featureRenderDispatcher();
        this.atlasManager = minecraft.getAtlasManager();
    }

    /**
     * The level's part of a frame, from the state extracted for it: the entities, block entities and the block outline
     * are submitted, then the submitted nodes are drawn (models posed, geometry written; nothing reaches a GPU).
     */
    public void renderLevel(boolean renderOutline) {
        PoseStack poseStack = new PoseStack();
        this.entitySubmits.clear();
        this.blockEntitySubmits.clear();
        this.submitEntities(poseStack, this.levelRenderState, this.submitNodeStorage);
        this.submitBlockEntities(poseStack, this.levelRenderState, this.submitNodeStorage);
        this.submitFeatures(this.levelRenderState, this.submitNodeStorage, renderOutline);
        try (FeatureRenderDispatcher.PreparedFrame frame = this.featureRenderDispatcher.prepareFrame(this.submitNodeStorage)) {
            FeatureRenderDispatcher.renderAllFeatures(null, frame);
        }
    }

    /** What each entity submitted in the last frame. */
    public List<EntitySubmits> entitySubmits() {
        return List.copyOf(this.entitySubmits);
    }

    /** What each block entity submitted in the last frame. */
    public List<BlockEntitySubmits> blockEntitySubmits() {
        return List.copyOf(this.blockEntitySubmits);
    }

    /** Whether the block's section has a built mesh. */
    public boolean isSectionCompiledAndVisible(BlockPos pos, long since) {
        SectionRenderDispatcher.RenderSection section = this.viewArea.getRenderSectionAt(pos);
        return section != null && section.getSectionMesh() != CompiledSectionMesh.UNCOMPILED;
    }

    /** The block outline under the crosshair; sky and weather features are not rebuilt. */
    private void submitFeatures(LevelRenderState levelRenderState, SubmitNodeCollector collector, boolean hasOutline) {
        BlockPos outlined = levelRenderState.blockOutlinePos;
        if (outlined != null) {
            Vec3 cam = levelRenderState.cameraRenderState.pos;
            try (ByteBufferBuilder bytes = new ByteBufferBuilder(1 << 10)) {
                BufferBuilder lines = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY);
                this.renderHitOutline(new PoseStack(), lines, cam.x, cam.y, cam.z, outlined, HIT_OUTLINE_COLOR);
                lines.build();
            }
        }
    }

    /** Writes the twelve edges of the block's cube, relative to the camera, as line vertices in the colour. */
    private void renderHitOutline(PoseStack poseStack, VertexConsumer consumer, double camX, double camY, double camZ,
            BlockPos pos, int color) {
        this.hitOutlineColor = color;
        float x = (float) (pos.getX() - camX);
        float y = (float) (pos.getY() - camY);
        float z = (float) (pos.getZ() - camZ);
        for (int axis = 0; axis < 3; axis++) {
            for (int a = 0; a < 2; a++) {
                for (int b = 0; b < 2; b++) {
                    float[] from = {x, y, z};
                    from[(axis + 1) % 3] += a;
                    from[(axis + 2) % 3] += b;
                    float[] to = from.clone();
                    to[axis] += 1.0F;
                    consumer.addVertex(poseStack.last(), from[0], from[1], from[2]).setColor(color);
                    consumer.addVertex(poseStack.last(), to[0], to[1], to[2]).setColor(color);
                }
            }
        }
    }

    /** Section meshes are not built. */
    private void compileSections(CameraRenderState cameraRenderState) {
    }

    private void submitEntities(PoseStack poseStack, LevelRenderState levelRenderState, SubmitNodeCollector collector) {
        Vec3 cam = levelRenderState.cameraRenderState.pos;
        for (EntityRenderState state : levelRenderState.entityRenderStates) {
            int from = this.submitNodeStorage.nodes.size();
            this.minecraft.getEntityRenderDispatcher().submit(state, levelRenderState.cameraRenderState, state.x - cam.x,
                    state.y - cam.y, state.z - cam.z, poseStack, collector);
            this.entitySubmits.add(new EntitySubmits(state,
                    List.copyOf(this.submitNodeStorage.nodes.subList(from, this.submitNodeStorage.nodes.size()))));
        }
    }

    private void submitBlockEntities(PoseStack poseStack, LevelRenderState levelRenderState,
            SubmitNodeCollector collector) {
        Vec3 cam = levelRenderState.cameraRenderState.pos;
        for (BlockEntityRenderState state : levelRenderState.blockEntityRenderStates) {
            int from = this.submitNodeStorage.nodes.size();
            poseStack.pushPose();
            poseStack.translate(state.blockPos.getX() - cam.x, state.blockPos.getY() - cam.y, state.blockPos.getZ() - cam.z);
            this.minecraft.getBlockEntityRenderDispatcher().submit(state, poseStack, collector,
                    levelRenderState.cameraRenderState);
            poseStack.popPose();
            this.blockEntitySubmits.add(new BlockEntitySubmits(state,
                    List.copyOf(this.submitNodeStorage.nodes.subList(from, this.submitNodeStorage.nodes.size()))));
        }
    }
}
