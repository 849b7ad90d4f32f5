// Stand-in for Minecraft's MutableComponent: only what this mod calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
