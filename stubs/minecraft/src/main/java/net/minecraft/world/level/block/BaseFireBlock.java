// Stand-in for Minecraft's BaseFireBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BaseFireBlock {
}
