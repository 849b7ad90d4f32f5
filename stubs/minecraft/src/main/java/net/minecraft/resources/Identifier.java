// Stand-in for Minecraft's Identifier: only what this mod calls.
package net.minecraft.resources;

public class Identifier {
}
