// Stand-in for Fabric API's patch of Minecraft's EntityRenderers: only what this mod calls.
package net.fabricmc.fabric.mixin.client.rendering;

import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fires {@link LivingEntityRenderLayerRegistrationCallback} for each living entity renderer built. */
@Mixin(EntityRenderers.class)
abstract class EntityRenderersMixin {
    @Inject(method = "createEntityRenderers", at = @At("RETURN"))
    private static void fabric$registerLayers(EntityRendererProvider.Context context,
            CallbackInfoReturnable<Map<EntityType<?>, EntityRenderer<?, ?>>> cir) {
        cir.getReturnValue().forEach((type, renderer) -> {
            if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) {
                LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(type, living,
                        living::addLayer, context);
            }
        });
    }
}
