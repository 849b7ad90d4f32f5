// Stand-in for Minecraft's BaseCoralWallFanBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BaseCoralWallFanBlock {
}
