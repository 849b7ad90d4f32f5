// Stand-in for Minecraft's Slot: only what this mod calls.
package net.minecraft.world.inventory;

public class Slot {
}
