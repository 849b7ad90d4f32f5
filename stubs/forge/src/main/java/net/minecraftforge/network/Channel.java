// Stand-in for Forge's Channel: only what this mod calls.
package net.minecraftforge.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.payload.PayloadFlow;

import org.jspecify.annotations.Nullable;

/**
 * A built network channel: its name, protocol version, the version tests each side applies to the other, and the
 * payload types it carries. Built channels are kept by name.
 */
public final class Channel<T extends CustomPacketPayload> {
    private static final Map<Identifier, Channel<?>> CHANNELS = new ConcurrentHashMap<>();

    private final Identifier name;
    private final int protocolVersion;
    private final VersionTest clientAcceptedVersions;
    private final VersionTest serverAcceptedVersions;
    private final List<PayloadFlow.Payload> payloads;

    Channel(Identifier name, int protocolVersion, VersionTest clientAcceptedVersions,
            VersionTest serverAcceptedVersions, List<PayloadFlow.Payload> payloads) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
        this.payloads = List.copyOf(payloads);
        if (CHANNELS.putIfAbsent(name, this) != null) {
            throw new IllegalStateException("Channel " + name + " is already built");
        }
    }

    /** Every channel built so far (a launcher's client announces them all). */
    public static java.util.Collection<Channel<?>> all() {
        return java.util.List.copyOf(CHANNELS.values());
    }

    public static @Nullable Channel<?> get(Identifier name) {
        return CHANNELS.get(name);
    }

    public Identifier getName() {
        return name;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /** Whether a client accepts a server whose channel is in {@code status} at {@code version}. */
    public boolean clientAccepts(VersionTest.Status status, int version) {
        return clientAcceptedVersions.accepts(status, version);
    }

    /** Whether a server accepts a client whose channel is in {@code status} at {@code version}. */
    public boolean serverAccepts(VersionTest.Status status, int version) {
        return serverAcceptedVersions.accepts(status, version);
    }

    public List<PayloadFlow.Payload> getPayloads() {
        return payloads;
    }

    /** Wraps the payload in the custom-payload packet of the target's direction and hands it to the target. */
    public void send(T payload, PacketDistributor.PacketTarget target) {
        Packet<?> packet = target.direction() == NetworkDirection.PLAY_TO_CLIENT
                ? new ClientboundCustomPayloadPacket(payload)
                : new ServerboundCustomPayloadPacket(payload);
        target.send(packet);
    }

    /**
     * Hands a payload that arrived to the handler of its type on the channel that carries it that way: what the
     * sender's codec wrote is read back with the same codec, as it crosses the wire. False when no channel has it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(CustomPacketPayload payload, CustomPayloadEvent.Context context, RegistryAccess access) {
        for (Channel<?> channel : CHANNELS.values()) {
            for (PayloadFlow.Payload entry : channel.payloads) {
                if (!entry.type().id().equals(payload.type().id())
                        || !(context.isClientSide() ? entry.clientbound() : entry.serverbound())) {
                    continue;
                }
                RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
                try {
                    ((StreamCodec) entry.codec()).encode(wire, payload);
                    Object read = ((StreamCodec) entry.codec()).decode(wire);
                    ((BiConsumer) entry.handler()).accept(read, context);
                } finally {
                    wire.release();
                }
                return true;
            }
        }
        return false;
    }

    /** Decides whether the other side's channel, in {@code status} at {@code version}, is acceptable. */
    @FunctionalInterface
    public interface VersionTest {
        boolean accepts(Status status, int version);

        /** The other side has the channel, lacks it, or is plain vanilla. */
        enum Status {
            PRESENT,
            MISSING,
            VANILLA
        }
    }
}
