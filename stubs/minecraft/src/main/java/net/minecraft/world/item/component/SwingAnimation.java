// Stand-in for Minecraft's SwingAnimation: only what this mod calls.
package net.minecraft.world.item.component;

public class SwingAnimation {
}
