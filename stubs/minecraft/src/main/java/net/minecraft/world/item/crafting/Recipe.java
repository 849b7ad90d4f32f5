// Stand-in for Minecraft's Recipe: only what this mod calls.
package net.minecraft.world.item.crafting;

public class Recipe<T> {
    public static class CommonInfo {
    }
}
