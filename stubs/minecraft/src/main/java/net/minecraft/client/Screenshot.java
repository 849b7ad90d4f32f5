// Stand-in for Minecraft's Screenshot: only what this mod calls.
package net.minecraft.client;

public class Screenshot {
}
