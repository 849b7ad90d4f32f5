// Stand-in for Minecraft's SlotDisplay: only what this mod calls.
package net.minecraft.world.item.crafting.display;

public class SlotDisplay {
    public static class Empty {
    }
    public static class ItemStackSlotDisplay {
    }
}
