// Stand-in for Minecraft's OrderedSubmitNodeCollector: only what this mod calls.
package net.minecraft.client.renderer;

public class OrderedSubmitNodeCollector {
}
