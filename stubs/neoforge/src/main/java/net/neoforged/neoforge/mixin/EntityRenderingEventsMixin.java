// Stand-in for NeoForge's patches of Minecraft's entity rendering: its renderers' layers and render-state modifiers.
package net.neoforged.neoforge.mixin;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.neoforge.NeoForgeRendering;

/** Posts EntityRenderersEvent.AddLayers once the game has built its entity renderers. */
@Mixin(EntityRenderers.class)
abstract class EntityRenderingEventsMixin {
    @Inject(method = "createEntityRenderers", at = @At("RETURN"))
    private static void neoforge$addLayers(EntityRendererProvider.Context context,
            CallbackInfoReturnable<Map<EntityType<?>, EntityRenderer<?, ?>>> cir) {
        NeoForgeRendering.addLayers(cir.getReturnValue());
    }
}
