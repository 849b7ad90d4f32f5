// Stand-in for Minecraft's StonecutterMenu: only what this mod calls.
package net.minecraft.world.inventory;

public class StonecutterMenu {
}
