// Stand-in for Minecraft's ItemStackTemplate: only what this mod calls.
package net.minecraft.world.item;

public class ItemStackTemplate {
}
