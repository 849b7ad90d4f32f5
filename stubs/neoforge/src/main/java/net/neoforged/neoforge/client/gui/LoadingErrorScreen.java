// Stand-in for NeoForge's LoadingErrorScreen: only what this mod calls.
package net.neoforged.neoforge.client.gui;

public class LoadingErrorScreen {
}
