// Stand-in for Minecraft's EnderChestBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

public class EnderChestBlockEntity {
}
