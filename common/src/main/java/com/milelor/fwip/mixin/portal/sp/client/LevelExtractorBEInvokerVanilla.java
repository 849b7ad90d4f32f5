/*
 * Exposes the three-argument form of the level extractor's private block-entity extraction, which
 * takes a camera, a partial tick and a level render state.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Direct invoker for the vanilla variant of
 * {@code LevelExtractor.extractVisibleBlockEntities}.
 */
@Mixin(LevelExtractor.class)
public interface LevelExtractorBEInvokerVanilla {
    /**
     * Targets the same method name as the Forge invoker, which adds a frustum argument.
     */
    @Invoker("extractVisibleBlockEntities")
    void fwip$invokeExtractVisibleBlockEntities(
            Camera camera,
            float partialTickCounter,
            LevelRenderState levelRenderState
    );
}
