package com.milelor.fwip.portal;

import com.milelor.fwip.network.payload.HandshakePayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.portal.ip.api.PortalAPI;
import com.milelor.fwip.portal.ip.network.PacketRedirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.jspecify.annotations.Nullable;

/**
 * Server-side support for clients that run no portal engine: detects them, and filters out the
 * outbound portal traffic they cannot handle.
 */
public final class PortalClientSupport {
	private PortalClientSupport() {}

	/** Which connections run the engine, cached per connection. */
	private static final Map<ServerGamePacketListenerImpl, Boolean> ENGINE = new WeakHashMap<>();

	/** Whether the player's client accepts the handshake payload, i.e. runs the engine. */
	public static boolean hasEngine(final ServerPlayer player) {
		final ServerGamePacketListenerImpl c = player.connection;
		// A player with no connection counts as engine-less, and that answer is not cached.
		if (c == null) return false;
		// WeakHashMap is not thread-safe, so every access holds the map's lock. Entries go away
		// once their connection is collected. The first answer for a connection is kept from then
		// on.
		synchronized (ENGINE) {
			return ENGINE.computeIfAbsent(c, k -> FwipNetwork.INSTANCE.canSend(player, HandshakePayload.TYPE));
		}
	}

	/// == the outbound filter ======================================================================

	/**
	 * Rewrites one outbound packet for an engine-less client, recursing through bundles and through
	 * redirection payloads. Returns null to drop it, or a (possibly new) packet to send.
	 */
	public static @Nullable Packet<?> forClientWithoutEngine(final Packet<?> packet, final ServerPlayer player) {
		if (packet instanceof ClientboundBundlePacket bundle) {
			final List<Packet<? super ClientGamePacketListener>> kept = new ArrayList<>();
			boolean changed = false;
			for (final Packet<? super ClientGamePacketListener> sub : bundle.subPackets()) {
				final Packet<?> out = forClientWithoutEngine(sub, player);
				// Identity comparison: any dropped or rewritten sub-packet forces a rebuilt
				// bundle.
				if (out != sub) changed = true;
				if (out != null) kept.add((Packet<? super ClientGamePacketListener>) out);
			}
			if (!changed) return packet; // the common case: allocate nothing
			// A bundle whose sub-packets were all dropped is dropped itself. The raw cast bridges
			// the kept list's wildcard type to the constructor.
			return kept.isEmpty() ? null : new ClientboundBundlePacket((Iterable) kept);
		}
		if (packet instanceof ClientboundCustomPayloadPacket custom) {
			// A redirected packet is only passed on, unwrapped, when it targets the player's own dimension.
			if (custom.payload() instanceof PacketRedirection.Payload redirected) {
				final int own = PortalAPI.serverDimKeyToInt(
						player.level().getServer(), player.level().dimension());
				if (redirected.dimensionIntId() != own) return null; // the wrapped packet is for another dimension
				// Recursing lets the unwrapped packet itself be a bundle or another redirection.
				return forClientWithoutEngine(redirected.packet(), player);
			}
			// The remaining fwip portal channels have no listener on such a client.
			final String ns = custom.payload().type().id().getNamespace();
			final String path = custom.payload().type().id().getPath();
			// Only "fwip" payloads whose path is "r" or starts with "portal_" are dropped; every
			// other custom payload passes unchanged.
			if ("fwip".equals(ns) && (path.startsWith("portal_") || path.equals("r"))) return null;
		}
		return packet;
	}
}
