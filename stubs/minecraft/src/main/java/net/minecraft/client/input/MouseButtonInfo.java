// Stand-in for Minecraft's MouseButtonInfo: only what this mod calls.
package net.minecraft.client.input;

public class MouseButtonInfo {
}
