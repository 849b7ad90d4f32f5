// Stand-in for Fabric API's patch of Minecraft's LayerDefinitions: only what this mod calls.
package net.fabricmc.fabric.mixin.client.rendering;

import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the layers registered with {@link ModelLayerRegistry} to the game's own when the model layers are built. */
@Mixin(LayerDefinitions.class)
abstract class LayerDefinitionsMixin {
    @Inject(method = "createRoots", at = @At("RETURN"))
    private static void fabric$addModLayers(CallbackInfoReturnable<Map<ModelLayerLocation, LayerDefinition>> cir) {
        ModelLayerRegistry.layers().forEach((location, provider) -> cir.getReturnValue().put(location, provider.get()));
    }
}
