// Stand-in for NeoForge's patch of Minecraft's LayerDefinitions: the mods' model layers.
package net.neoforged.neoforge.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.neoforge.NeoForgeRendering;

/** Adds the layers registered in EntityRenderersEvent.RegisterLayerDefinitions to the game's own. */
@Mixin(LayerDefinitions.class)
abstract class LayerDefinitionsEventsMixin {
    @Inject(method = "createRoots", at = @At("RETURN"))
    private static void neoforge$addModLayers(CallbackInfoReturnable<Map<ModelLayerLocation, LayerDefinition>> cir) {
        NeoForgeRendering.addLayerDefinitions(cir.getReturnValue());
    }
}
