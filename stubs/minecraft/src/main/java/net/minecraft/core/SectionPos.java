// Stand-in for Minecraft's SectionPos: only what this mod calls.
package net.minecraft.core;

public class SectionPos {
}
