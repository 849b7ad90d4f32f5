// Stand-in for Minecraft's DataComponentMap: only what this mod calls.
package net.minecraft.core.component;

public class DataComponentMap {
    public static class Builder {
    }
}
