// Stand-in for Forge's LoadingErrorScreen: only what this mod calls.
package net.minecraftforge.client.gui;

public class LoadingErrorScreen {
}
