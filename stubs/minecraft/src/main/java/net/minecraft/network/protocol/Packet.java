// Stand-in for Minecraft's Packet: only what this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** One message, handled by a listener of type T. */
public interface Packet<T extends PacketListener> {
    PacketType<? extends Packet<T>> type();

    void handle(T listener);
}
