// Stand-in for Minecraft's StandingSignBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class StandingSignBlock {
}
