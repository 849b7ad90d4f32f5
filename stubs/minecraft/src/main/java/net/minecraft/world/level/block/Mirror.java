// Stand-in for Minecraft's Mirror: only what this mod calls.
package net.minecraft.world.level.block;

public class Mirror {
}
