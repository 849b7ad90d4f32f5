// Stand-in for Minecraft's Sheets: only what this mod calls.
package net.minecraft.client.renderer;

public class Sheets {
}
