// Stand-in for Minecraft's LoomMenu: only what this mod calls.
package net.minecraft.world.inventory;

public class LoomMenu {
}
