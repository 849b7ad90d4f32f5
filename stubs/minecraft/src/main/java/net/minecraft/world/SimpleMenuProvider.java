// Stand-in for Minecraft's SimpleMenuProvider: only what this mod calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
