// Stand-in for Minecraft's ReloadableServerRegistries: only what this mod calls.
package net.minecraft.server;

public class ReloadableServerRegistries {
    public static class Holder {
    }
}
