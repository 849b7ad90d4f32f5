// Stand-in for Minecraft's ResolvableProfile: only what this mod calls.
package net.minecraft.world.item.component;

public class ResolvableProfile {
    public static class Static {
    }
}
