// Stand-in for NeoForge's patch of Minecraft's EntityRenderer: the render-state modifiers.
package net.neoforged.neoforge.mixin;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.neoforge.NeoForgeRendering;

/** Once a renderer has made and filled an entity's render state, the modifiers registered for it run. */
@Mixin(EntityRenderer.class)
abstract class EntityRenderStateEventsMixin {
    @Inject(method = "createRenderState(Lnet/minecraft/world/entity/Entity;F)"
            + "Lnet/minecraft/client/renderer/entity/state/EntityRenderState;", at = @At("RETURN"))
    private void neoforge$modify(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
        NeoForgeRendering.modify((EntityRenderer<?, ?>) (Object) this, entity, cir.getReturnValue());
    }
}
