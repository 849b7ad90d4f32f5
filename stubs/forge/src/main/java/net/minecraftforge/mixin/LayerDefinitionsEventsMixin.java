// Stand-in for Forge's patch of Minecraft's LayerDefinitions: the mods' model layers.
package net.minecraftforge.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Posts EntityRenderersEvent.RegisterLayerDefinitions as the game builds its model layers; its layers join them. */
@Mixin(LayerDefinitions.class)
abstract class LayerDefinitionsEventsMixin {
    @Inject(method = "createRoots", at = @At("RETURN"))
    private static void forge$registerLayers(CallbackInfoReturnable<Map<ModelLayerLocation, LayerDefinition>> cir) {
        EntityRenderersEvent.RegisterLayerDefinitions event = new EntityRenderersEvent.RegisterLayerDefinitions();
        EntityRenderersEvent.RegisterLayerDefinitions.BUS.post(event);
        event.getLayers().forEach((location, definition) -> cir.getReturnValue().put(location, definition.get()));
    }
}
