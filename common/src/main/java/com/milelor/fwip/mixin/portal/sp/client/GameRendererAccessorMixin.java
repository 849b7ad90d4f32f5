/*
 * Opens up a game renderer's private rendering state. Most fields get getters, and the main
 * camera, lightmap, render buffers and main render target can be replaced through setters. One
 * invoker reaches the private block-outline decision.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.GlobalSettingsUniform;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessorMixin {
    @Accessor("fogRenderer")
    FogRenderer fwip$getFogRenderer();

    @Accessor("levelProjectionMatrixBuffer")
    ProjectionMatrixBuffer fwip$getLevelProjectionMatrixBuffer();

    @Accessor("mainCamera")
    Camera fwip$getMainCamera();

    /**
     * The camera, lightmap, render buffers and render target setters all carry Mutable, which
     * tells Mixin to strip the final modifier so the generated setter can write the field.
     */
    @Accessor("mainCamera")
    @Mutable
    void fwip$setMainCamera(Camera camera);

    @Accessor("lightmap")
    Lightmap fwip$getLightmap();

    @Accessor("lightmap")
    @Mutable
    void fwip$setLightmap(Lightmap lightmap);

    @Accessor("globalSettingsUniform")
    GlobalSettingsUniform fwip$getGlobalSettingsUniform();

    @Accessor("renderBuffers")
    RenderBuffers fwip$getRenderBuffers();

    @Accessor("renderBuffers")
    @Mutable
    void fwip$setRenderBuffers(RenderBuffers renderBuffers);

    /**
     * The main render target is write-only here; no matching getter is declared.
     */
    @Accessor("mainRenderTarget")
    @Mutable
    void fwip$setMainRenderTarget(RenderTarget mainRenderTarget);

    @Invoker("shouldRenderBlockOutline")
    boolean fwip$invokeShouldRenderBlockOutline();
}
