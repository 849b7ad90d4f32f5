package com.milelor.fwip.mixin.portal.sp.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Direct invoker for the Forge variant of
 * {@code LevelExtractor.extractVisibleBlockEntities}, which takes an extra {@code Frustum}
 * argument.
 *
 * <p>The {@code remap = false} on the invoker tells Mixin to skip the refmap lookup for the
 * target name.
 */
@Mixin(LevelExtractor.class)
public interface LevelExtractorBEInvokerForge {
    /**
     * remap = false keeps the target name exactly as written. The Forge form takes the cull
     * frustum as a fourth argument. Of this invoker and the vanilla one, call only the one whose
     * signature exists at runtime.
     */
    @Invoker(value = "extractVisibleBlockEntities", remap = false)
    void fwip$invokeExtractVisibleBlockEntitiesForge(
            Camera camera,
            float partialTickCounter,
            LevelRenderState levelRenderState,
            Frustum cullFrustum
    );
}
