// Stand-in for Minecraft's InputWithModifiers: only what this mod calls.
package net.minecraft.client.input;

import org.lwjgl.sdl.SDLKeycode;

public interface InputWithModifiers {
    int modifiers();

    default boolean hasControlDown() {
        return (this.modifiers() & SDLKeycode.SDL_KMOD_CTRL) != 0;
    }

    default boolean hasShiftDown() {
        return (this.modifiers() & SDLKeycode.SDL_KMOD_SHIFT) != 0;
    }
}
