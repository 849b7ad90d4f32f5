// Stand-in for Forge's patch of Minecraft's entity renderers: their render layers.
package net.minecraftforge.mixin;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Posts EntityRenderersEvent.AddLayers once the game has built its entity renderers. */
@Mixin(EntityRenderers.class)
abstract class EntityRenderersEventsMixin {
    @Inject(method = "createEntityRenderers", at = @At("RETURN"))
    private static void forge$addLayers(EntityRendererProvider.Context context,
            CallbackInfoReturnable<Map<EntityType<?>, EntityRenderer<?, ?>>> cir) {
        // Both extra maps are empty here; Forge's event also carries the player-skin renderers,
        // which this one cannot report.
        EntityRenderersEvent.AddLayers.BUS.post(
                new EntityRenderersEvent.AddLayers(cir.getReturnValue(), Map.of(), Map.of()));
    }
}
