// Stand-in for Minecraft's PacketListener: only what this mod calls.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

/** Handles the packets one side of a connection receives. */
public interface PacketListener {
    PacketFlow flow();

    boolean isAcceptingMessages();
}
