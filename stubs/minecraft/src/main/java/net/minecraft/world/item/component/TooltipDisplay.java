// Stand-in for Minecraft's TooltipDisplay: only what this mod calls.
package net.minecraft.world.item.component;

public class TooltipDisplay {
}
