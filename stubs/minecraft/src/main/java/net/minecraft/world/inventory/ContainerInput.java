// Stand-in for Minecraft's ContainerInput: only what this mod calls.
package net.minecraft.world.inventory;

/** How a slot of a menu was clicked. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
