/*
 * Opens a level renderer's private state and render-phase methods so outside code can inspect its
 * view area and visible sections. It can swap the render state, render buffers and feature
 * dispatcher, and drive section compilation and entity, block-entity and feature submission
 * itself. In this document, the entity-visibility mixin casts the renderer through Object to this
 * interface to read its view area and pick the section whose mesh decides visibility.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.textures.GpuSampler;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.model.sprite.AtlasManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor interface for {@link LevelRenderer} fields and render-phase methods.
 */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessorMixin {

    // ==========================================================================
    // viewArea
    // ==========================================================================

    @Accessor("viewArea")
    ViewArea fwip$getViewArea();

    // ==========================================================================
    // visibleSections
    // ==========================================================================

    @Accessor("visibleSections")
    ObjectArrayList<SectionRenderDispatcher.RenderSection> fwip$getVisibleSections();

    // ==========================================================================
    // levelRenderState
    // ==========================================================================

    @Accessor("levelRenderState")
    LevelRenderState fwip$getLevelRenderState();

    /**
     * Mutable has Mixin drop the final modifier on this field so the setter can replace the render
     * state object; the getter above then returns the replacement.
     */
    @Accessor("levelRenderState")
    @Mutable
    void fwip$setLevelRenderState(LevelRenderState levelRenderState);

    // ==========================================================================
    // renderBuffers
    // ==========================================================================

    @Accessor("renderBuffers")
    RenderBuffers fwip$getRenderBuffers();

    /**
     * Replacing the render buffers here leaves the game renderer's own render buffers field as it
     * was, since that field has its own separate setter.
     */
    @Accessor("renderBuffers")
    @Mutable
    void fwip$setRenderBuffers(RenderBuffers renderBuffers);

    // ==========================================================================
    // featureRenderDispatcher
    // ==========================================================================

    @Accessor("featureRenderDispatcher")
    FeatureRenderDispatcher fwip$getFeatureRenderDispatcher();

    /**
     * Also mutable, so the dispatcher object the renderer holds can be swapped wholesale.
     */
    @Accessor("featureRenderDispatcher")
    @Mutable
    void fwip$setFeatureRenderDispatcher(FeatureRenderDispatcher dispatcher);

    // ==========================================================================
    // chunkLayerSampler + atlasManager + submitNodeStorage
    // ==========================================================================

    @Accessor("chunkLayerSampler")
    GpuSampler fwip$getChunkLayerSampler();

    /**
     * The atlas manager and submit node storage are read-only here, with no setters declared.
     */
    @Accessor("atlasManager")
    AtlasManager fwip$getAtlasManager();

    @Accessor("submitNodeStorage")
    SubmitNodeStorage fwip$getSubmitNodeStorage();

    // ==========================================================================
    // Render-phase methods
    // ==========================================================================

    @Invoker("submitFeatures")
    void fwip$invokeSubmitFeatures(
            LevelRenderState levelRenderState,
            SubmitNodeCollector collector,
            boolean hasOutline
    );

    /**
     * Runs the renderer's private section compilation against the camera render state the caller
     * supplies.
     */
    @Invoker("compileSections")
    void fwip$invokeCompileSections(CameraRenderState cameraRenderState);

    /**
     * Entity and block-entity submission take the same three arguments (a pose stack, a level
     * render state and a submit node collector), so one caller can run both with the same values.
     */
    @Invoker("submitEntities")
    void fwip$invokeSubmitEntities(
            PoseStack poseStack,
            LevelRenderState levelRenderState,
            SubmitNodeCollector collector
    );

    @Invoker("submitBlockEntities")
    void fwip$invokeSubmitBlockEntities(
            PoseStack poseStack,
            LevelRenderState levelRenderState,
            SubmitNodeCollector collector
    );

    // ==========================================================================
    // targets + multiDrawIndirectAvailable
    // ==========================================================================

    @Accessor("targets")
    LevelTargetBundle fwip$getTargets();

    /**
     * Although the method is named in the boolean "is" style, the annotation value names the
     * target field, so Mixin still maps it to multiDrawIndirectAvailable.
     */
    @Accessor("multiDrawIndirectAvailable")
    boolean fwip$isMultiDrawIndirectAvailable();
}
