// Stand-in for Minecraft's CustomData: only what this mod calls.
package net.minecraft.world.item.component;

public class CustomData {
}
