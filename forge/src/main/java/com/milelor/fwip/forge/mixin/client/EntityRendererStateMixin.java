package com.milelor.fwip.forge.mixin.client;

import com.milelor.fwip.client.FwipClient;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forge has no render-state event, so once a renderer has made and filled an entity's render
 * state, the registered {@link FwipClient#extractRenderState} extractors add theirs, as on Fabric.
 */
@Mixin(EntityRenderer.class)
abstract class EntityRendererStateMixin {

    @Inject(
            method = "createRenderState(Lnet/minecraft/world/entity/Entity;F)"
                    + "Lnet/minecraft/client/renderer/entity/state/EntityRenderState;",
            at = @At("RETURN"),
            require = 1
    )
    private void fwip$extract(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
        FwipClient.extractRenderState(entity, cir.getReturnValue(), partialTick);
    }
}
