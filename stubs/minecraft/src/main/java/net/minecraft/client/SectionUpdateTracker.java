// Stand-in for Minecraft's SectionUpdateTracker: only what this mod calls.
package net.minecraft.client;

public class SectionUpdateTracker {
}
