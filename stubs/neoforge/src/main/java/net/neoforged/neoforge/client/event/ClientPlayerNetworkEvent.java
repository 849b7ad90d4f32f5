// Stand-in for NeoForge's ClientPlayerNetworkEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

/** The client's connection to a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client joined a server as {@code player}. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        private final LocalPlayer player;

        public LoggingIn(LocalPlayer player) {
            this.player = player;
        }

        public LocalPlayer getPlayer() {
            return player;
        }
    }

    /** The client is leaving the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
