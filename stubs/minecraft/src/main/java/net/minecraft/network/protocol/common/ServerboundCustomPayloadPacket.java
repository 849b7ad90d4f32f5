// Stand-in for Minecraft's ServerboundCustomPayloadPacket: only what this mod calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Carries a custom payload to the server. */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerCommonPacketListener> {
    public static final PacketType<ServerboundCustomPayloadPacket> TYPE = new PacketType<>(PacketFlow.SERVERBOUND, Identifier.withDefaultNamespace("custom_payload"));

    @Override
    public PacketType<ServerboundCustomPayloadPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerCommonPacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
