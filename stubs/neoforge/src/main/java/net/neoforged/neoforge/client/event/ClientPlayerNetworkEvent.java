// Stand-in for NeoForge's ClientPlayerNetworkEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The client's connection to a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client is leaving the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
