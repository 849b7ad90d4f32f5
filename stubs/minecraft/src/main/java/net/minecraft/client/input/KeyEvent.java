// Stand-in for Minecraft's KeyEvent: only what this mod calls.
package net.minecraft.client.input;

import org.lwjgl.sdl.SDLScancode;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() {
        return this.key == SDLScancode.SDL_SCANCODE_ESCAPE;
    }

    public boolean isConfirmation() {
        return this.key == SDLScancode.SDL_SCANCODE_RETURN || this.key == SDLScancode.SDL_SCANCODE_SPACE
                || this.key == SDLScancode.SDL_SCANCODE_KP_ENTER;
    }
}
