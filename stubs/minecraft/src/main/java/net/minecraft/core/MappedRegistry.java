// Stand-in for Minecraft's MappedRegistry: only what this mod calls.
package net.minecraft.core;

public class MappedRegistry {
}
