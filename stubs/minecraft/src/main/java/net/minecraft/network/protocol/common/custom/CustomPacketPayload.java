// Stand-in for Minecraft's CustomPacketPayload: only what this mod calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public class Type<T> {
    }
}
