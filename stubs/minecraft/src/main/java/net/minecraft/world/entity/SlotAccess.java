// Stand-in for Minecraft's SlotAccess: only what this mod calls.
package net.minecraft.world.entity;

public class SlotAccess {
}
