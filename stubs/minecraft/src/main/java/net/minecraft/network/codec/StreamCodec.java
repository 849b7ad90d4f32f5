// Stand-in for Minecraft's StreamCodec: only what this mod calls.
package net.minecraft.network.codec;

public interface StreamCodec<T, U> {
}
