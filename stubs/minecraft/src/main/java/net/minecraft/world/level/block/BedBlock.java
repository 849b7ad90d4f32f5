// Stand-in for Minecraft's BedBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BedBlock {
}
