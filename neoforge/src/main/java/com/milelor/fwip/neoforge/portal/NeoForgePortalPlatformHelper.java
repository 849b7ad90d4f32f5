package com.milelor.fwip.neoforge.portal;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.portal.ip.network.PacketRedirection;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge side of the portal engine's networking. The engine's remote calls ({@code fwip:r}) ride
 * {@link com.milelor.fwip.platform.FwipNetwork} and are committed by NeoForgeFwipNetwork; this
 * registers the one payload the engine puts straight into a custom-payload packet, the redirection
 * wrapper of {@link PacketRedirection}.
 */
public final class NeoForgePortalPlatformHelper {

    /**
     * The redirection wrapper carries a whole packet object. It is handed on within one process
     * (an integrated server and its client) and unwrapped by PortalClientSupport for clients without
     * the engine; it has no wire form, so a connection that has to serialize it refuses it.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, PacketRedirection.Payload> REDIRECT_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        throw new EncoderException("Fwip portal redirection of " + payload.packet().type()
                                + " cannot be serialized; it is only passed within one process");
                    },
                    buf -> {
                        throw new DecoderException("Fwip portal redirection has no wire form");
                    });

    private NeoForgePortalPlatformHelper() {}

    /** Registers the redirection payload, optional so clients without the engine still connect. */
    public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(Integer.toString(1)).optional();
        // On the client the wrapper is consumed by the engine before a handler would see it.
        registrar.playToClient(PacketRedirection.Payload.TYPE, REDIRECT_CODEC, (payload, ctx) ->
                Fwip.LOGGER.debug("Fwip portals: redirection for dimension {} reached the payload handler",
                        payload.dimensionIntId()));
    }

    /**
     * The engine adds no configuration-phase task: its version check is the play-phase Handshake and
     * its state goes out when a player starts tracking a portal (MiscNetworking).
     */
    public static void onRegisterConfigurationTasks(RegisterConfigurationTasksEvent event) {
        Fwip.LOGGER.debug("Fwip portals: no configuration task to add");
    }
}
