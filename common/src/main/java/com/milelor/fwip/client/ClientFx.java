package com.milelor.fwip.client;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.payload.DartFxPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;

/**
 * Client fx registry: effect handlers register by id and are looked up for
 * every received fx payload.
 */
public final class ClientFx {
    private ClientFx() {}

    /** Plays one received fx in the client level. */
    @FunctionalInterface
    public interface Handler {
        void play(ClientLevel level, DartFxPayload fx);
    }

    private static final Map<Identifier, Handler> HANDLERS = new HashMap<>();

    public static void register(Identifier id, Handler handler) {
        // put has already stored the new handler when the duplicate is detected; the exception
        // only reports it.
        if (HANDLERS.put(id, handler) != null)
            throw new IllegalStateException("Duplicate client fx " + id);
    }

    static void play(ClientLevel level, DartFxPayload fx) {
        Handler h = HANDLERS.get(fx.fx());
        // Unknown ids are logged at debug level and dropped, so an fx this client lacks does not
        // throw.
        if (h == null) {
            Fwip.LOGGER.debug("Unknown Fwip client fx {}", fx.fx());
            return;
        }
        h.play(level, fx);
    }
}
