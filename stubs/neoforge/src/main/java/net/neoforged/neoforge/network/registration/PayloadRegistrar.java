// Stand-in for NeoForge's PayloadRegistrar: only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers play payloads under one protocol version; optional ones do not stop a client without them joining. */
public final class PayloadRegistrar {
    /** One registered payload type, the way it travels and the handler on its receiving side. */
    public record Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                               IPayloadHandler<?> handler, PacketFlow flow, String version, boolean optional) {
    }

    private final String version;
    private final boolean optional;
    private final List<Registration> registrations;

    public PayloadRegistrar(String version) {
        this(version, false, new ArrayList<>());
    }

    private PayloadRegistrar(String version, boolean optional, List<Registration> registrations) {
        this.version = version;
        this.optional = optional;
        this.registrations = registrations;
    }

    /** A registrar, sharing this one's registrations, whose payloads are optional. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, registrations);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration(type, codec, handler, PacketFlow.CLIENTBOUND, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration(type, codec, handler, PacketFlow.SERVERBOUND, version, optional));
    }

    private synchronized PayloadRegistrar add(Registration registration) {
        for (Registration existing : registrations) {
            if (existing.type().id().equals(registration.type().id())) {
                throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
            }
        }
        registrations.add(registration);
        return this;
    }

    public synchronized List<Registration> getRegistrations() {
        return Collections.unmodifiableList(new ArrayList<>(registrations));
    }
}
