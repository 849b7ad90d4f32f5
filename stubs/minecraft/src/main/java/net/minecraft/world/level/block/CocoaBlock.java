// Stand-in for Minecraft's CocoaBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CocoaBlock {
}
