// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the screen the client shows for
// NeoForgeClientTest, between console lines.
package com.milelor.fwip.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class ClientScreenProbe {
    private ClientScreenProbe() {}

    /** The simple class name of the screen the client shows, or "none". */
    static String screen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }
}
