// Stand-in for Minecraft's ContainerInput: only what this mod calls.
package net.minecraft.world.inventory;

public class ContainerInput {
}
