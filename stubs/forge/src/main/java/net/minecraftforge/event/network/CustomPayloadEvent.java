// Stand-in for Forge's CustomPayloadEvent: only what this mod calls.
package net.minecraftforge.event.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** A custom payload arrived on a channel. */
public final class CustomPayloadEvent {
    private CustomPayloadEvent() {}

    /** Where a received payload came from, and whether a handler dealt with it. */
    public static final class Context {
        private final Connection connection;
        private final boolean clientSide;
        private final @Nullable ServerPlayer sender;
        private boolean packetHandled;

        public Context(Connection connection, boolean clientSide, @Nullable ServerPlayer sender) {
            this.connection = connection;
            this.clientSide = clientSide;
            this.sender = sender;
        }

        public Connection getConnection() {
            return connection;
        }

        public boolean isClientSide() {
            return clientSide;
        }

        /** The player who sent it, on the server; null on the client. */
        public @Nullable ServerPlayer getSender() {
            return sender;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
