// Stand-in for Minecraft's PlayerEnderChestContainer: only what this mod calls.
package net.minecraft.world.inventory;

public class PlayerEnderChestContainer {
}
