// Stand-in for Minecraft's WorldDataConfiguration: only what this mod calls.
package net.minecraft.world.level;

public class WorldDataConfiguration {
}
