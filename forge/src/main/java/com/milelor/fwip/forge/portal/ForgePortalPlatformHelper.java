package com.milelor.fwip.forge.portal;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.portal.ip.network.PacketRedirection;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.GatherLoginConfigurationTasksEvent;

import org.jspecify.annotations.Nullable;

/**
 * Forge side of the portal engine's networking. The engine's remote calls ({@code fwip:r}) ride the
 * Fwip channel of ForgeFwipNetwork; the redirection wrapper of {@link PacketRedirection} is put
 * straight into a custom-payload packet, so the custom-payload codec finds its codec here
 * (PortalPayloadCodecMixin).
 */
public final class ForgePortalPlatformHelper {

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

    /** The engine's payload codecs by payload id. */
    private static final Map<Identifier, StreamCodec<?, ?>> CODECS =
            Map.of(PacketRedirection.Payload.TYPE.id(), REDIRECT_CODEC);

    private ForgePortalPlatformHelper() {}

    /** The codec of the engine's payload {@code id}, or null for any other payload. */
    public static @Nullable StreamCodec<?, ?> findCodec(Identifier id) {
        return CODECS.get(id);
    }

    /**
     * The engine adds no login-configuration task: its version check is the play-phase Handshake and
     * its state goes out when a player starts tracking a portal (MiscNetworking).
     */
    public static void onGatherConfigurationTasks(GatherLoginConfigurationTasksEvent event) {
        Fwip.LOGGER.debug("Fwip portals: no configuration task to add");
    }
}
