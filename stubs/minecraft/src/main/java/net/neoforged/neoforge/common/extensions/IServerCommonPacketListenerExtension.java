// Stand-in for NeoForge's IServerCommonPacketListenerExtension: only what this mod calls. NeoForge patches Minecraft with it, so it ships with the Minecraft stand-in.
package net.neoforged.neoforge.common.extensions;

import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * What NeoForge adds to the server's packet listeners: what the client runs and which payload
 * channels it announced. The stand-in's mixin {@code ServerGamePacketListenerExtensionMixin} gives
 * ServerGamePacketListenerImpl this interface; the launcher records the client's answer through the setters.
 */
public interface IServerCommonPacketListenerExtension {
    /** The channels the client announced; the launcher adds to it when the client connects. */
    Set<Identifier> neoforge$channels();

    ConnectionType getConnectionType();

    void neoforge$setConnectionType(ConnectionType type);

    default boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return neoforge$channels().contains(type.id());
    }
}
