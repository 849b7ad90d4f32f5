// Stand-in for Minecraft's CreativeModeTab: only what this mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Builder {
    }
    public static class ItemDisplayParameters {
    }
}
