// Stand-in for Minecraft's ComponentSerialization: only what this mod calls.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
