// Stand-in for Minecraft's SupportType: only what this mod calls.
package net.minecraft.world.level.block;

public class SupportType {
}
