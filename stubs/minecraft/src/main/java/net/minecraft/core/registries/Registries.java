// Stand-in for Minecraft's Registries: only what this mod calls.
package net.minecraft.core.registries;

public class Registries {
}
