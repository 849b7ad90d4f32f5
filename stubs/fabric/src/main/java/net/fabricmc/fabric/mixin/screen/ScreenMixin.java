// Stand-in for Fabric API's patch of Minecraft's Screen: only what this mod calls.
package net.fabricmc.fabric.mixin.screen;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fires {@link ScreenEvents#AFTER_INIT} once a screen has made its widgets for the given size. */
@Mixin(Screen.class)
abstract class ScreenMixin {
    @Inject(method = "init(Lnet/minecraft/client/Minecraft;II)V", at = @At("RETURN"))
    private void fabric$afterInit(Minecraft minecraft, int width, int height, CallbackInfo ci) {
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, (Screen) (Object) this, width, height);
    }
}
