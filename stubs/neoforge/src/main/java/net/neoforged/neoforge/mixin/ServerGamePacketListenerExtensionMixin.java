// Stand-in for NeoForge's patch of Minecraft's ServerGamePacketListenerImpl: only what this mod calls.
package net.neoforged.neoforge.mixin;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.extensions.IServerCommonPacketListenerExtension;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives the game listener the client's connection type (vanilla until told otherwise) and announced channels. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerExtensionMixin implements IServerCommonPacketListenerExtension {
    @Unique
    private final Set<Identifier> neoforge$channelSet = new HashSet<>();
    @Unique
    private ConnectionType neoforge$connectionType = ConnectionType.OTHER;

    @Override
    public Set<Identifier> neoforge$channels() {
        return neoforge$channelSet;
    }

    @Override
    public ConnectionType getConnectionType() {
        return neoforge$connectionType;
    }

    @Override
    public void neoforge$setConnectionType(ConnectionType type) {
        neoforge$connectionType = type;
    }
}
