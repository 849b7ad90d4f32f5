// Stand-in for Forge's LoadingErrorScreen: only what this mod calls.
package net.minecraftforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lists the errors and warnings from loading; a warnings-only screen has a button to go on to the game. */
public class LoadingErrorScreen extends Screen {
    public LoadingErrorScreen(Component title) {
        super(title);
    }
}
