// Stand-in for Minecraft's ExperienceBar: only what this mod calls.
package net.minecraft.client.gui.contextualbar;

public class ExperienceBar {
}
