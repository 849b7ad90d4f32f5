// Stand-in for Forge's ChannelBuilder: only what this mod calls.
package net.minecraftforge.network;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.payload.PayloadConnection;
import net.minecraftforge.network.payload.PayloadFlow;

/**
 * Describes a channel before its payloads are added. Unless told otherwise, each side accepts only a channel
 * present at the same protocol version.
 */
public final class ChannelBuilder {
    private final Identifier name;
    private int protocolVersion;
    private Channel.VersionTest clientAcceptedVersions;
    private Channel.VersionTest serverAcceptedVersions;

    private ChannelBuilder(Identifier name) {
        this.name = name;
        Channel.VersionTest sameVersion = (status, version) ->
                status == Channel.VersionTest.Status.PRESENT && version == protocolVersion;
        this.clientAcceptedVersions = sameVersion;
        this.serverAcceptedVersions = sameVersion;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.protocolVersion = version;
        return this;
    }

    public ChannelBuilder clientAcceptedVersions(Channel.VersionTest test) {
        this.clientAcceptedVersions = test;
        return this;
    }

    public ChannelBuilder serverAcceptedVersions(Channel.VersionTest test) {
        this.serverAcceptedVersions = test;
        return this;
    }

    /** Goes on to adding the payload types, per protocol phase. */
    public PayloadConnection<CustomPacketPayload> payloadChannel() {
        return new PayloadConnection<>(this);
    }

    /** The channel, carrying {@code payloads}. */
    public <T extends CustomPacketPayload> Channel<T> build(List<PayloadFlow.Payload> payloads) {
        return new Channel<>(name, protocolVersion, clientAcceptedVersions, serverAcceptedVersions, payloads);
    }
}
