// Stand-in for Minecraft's ComponentContents: only what this mod calls.
package net.minecraft.network.chat;

public class ComponentContents {
}
