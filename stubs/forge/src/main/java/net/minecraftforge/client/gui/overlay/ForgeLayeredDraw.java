// Stand-in for Forge's ForgeLayeredDraw: only what this mod calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeLayeredDraw {
}
