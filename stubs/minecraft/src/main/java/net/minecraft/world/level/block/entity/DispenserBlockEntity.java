// Stand-in for Minecraft's DispenserBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

public class DispenserBlockEntity {
}
