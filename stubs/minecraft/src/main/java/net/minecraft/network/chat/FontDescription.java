// Stand-in for Minecraft's FontDescription: only what this mod calls.
package net.minecraft.network.chat;

public class FontDescription {
    public static class Resource {
    }
}
