// Stand-in for Forge's patch of Minecraft's frame: the render tick's start.
package net.minecraftforge.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.event.TickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts TickEvent.RenderTickEvent.Pre as a frame of the level begins. */
@Mixin(GameRenderer.class)
abstract class GameRendererEventsMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void forge$renderTickStart(DeltaTracker deltaTracker, CallbackInfo ci) {
        TickEvent.RenderTickEvent.Pre.BUS.post(new TickEvent.RenderTickEvent.Pre());
    }
}
