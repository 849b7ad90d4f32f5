// Stand-in for Minecraft's WorldBorder: only what this mod calls.
package net.minecraft.world.level.border;

public class WorldBorder {
}
