// Stand-in for Minecraft's ClientboundBundlePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/** Several play packets delivered together. */
public class ClientboundBundlePacket implements ClientGamePacket {
    private final List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
        packets.forEach(this.packets::add);
    }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() {
        return packets;
    }
}
