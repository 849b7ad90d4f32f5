// Stand-in for Minecraft's MapColor: only what this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
}
