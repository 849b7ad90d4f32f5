// Stand-in for Minecraft's Overlay: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** Something drawn over everything, such as the resource reload progress. */
public abstract class Overlay implements Renderable {
}
