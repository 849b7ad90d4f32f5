// Stand-in for Fabric API's access to Minecraft's Screen: only what this mod calls.
package net.fabricmc.fabric.mixin.screen;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The screen's own widget list, which {@link net.fabricmc.fabric.api.client.screen.v1.Screens} hands to mods. */
@Mixin(Screen.class)
public interface ScreenAccessor {
    @Invoker("addRenderableWidget")
    <T extends GuiEventListener & Renderable> T fabric$addRenderableWidget(T widget);

    @Invoker("removeWidget")
    void fabric$removeWidget(GuiEventListener widget);
}
