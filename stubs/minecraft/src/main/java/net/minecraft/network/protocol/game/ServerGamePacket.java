// Stand-in for Minecraft's play packets sent to the server: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** A serverbound play packet; handled by handing it to the listener. */
public interface ServerGamePacket extends Packet<ServerGamePacketListener> {
    @Override
    default PacketType<? extends Packet<ServerGamePacketListener>> type() {
        String name = getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ROOT);
        return new PacketType<>(PacketFlow.SERVERBOUND, Identifier.withDefaultNamespace(name));
    }

    @Override
    default void handle(ServerGamePacketListener listener) {
        listener.handlePacket(this);
    }
}
