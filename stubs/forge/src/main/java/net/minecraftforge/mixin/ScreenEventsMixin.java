// Stand-in for Forge's patch of Minecraft's Screen: its init.
package net.minecraftforge.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts ScreenEvent.Init.Post once a screen has made its widgets; what its listeners add joins the screen. */
@Mixin(Screen.class)
abstract class ScreenEventsMixin {
    @Shadow
    protected abstract <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget);

    @Shadow
    protected abstract <T extends GuiEventListener> T addWidget(T widget);

    @Inject(method = "init(Lnet/minecraft/client/Minecraft;II)V", at = @At("RETURN"))
    private void forge$initPost(Minecraft minecraft, int width, int height, CallbackInfo ci) {
        // Only an add callback reaches the event; Forge's Init.Post also lets listeners remove
        // widgets and read the screen's listener list.
        ScreenEvent.Init.Post.BUS.post(new ScreenEvent.Init.Post((Screen) (Object) this, this::forge$add));
    }

    @Unique
    private void forge$add(GuiEventListener listener) {
        if (listener instanceof Renderable) {
            addRenderableWidget((GuiEventListener & Renderable) listener);
        } else {
            addWidget(listener);
        }
    }
}
