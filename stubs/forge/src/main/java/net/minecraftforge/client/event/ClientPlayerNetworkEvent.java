// Stand-in for Forge's ClientPlayerNetworkEvent: only what this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.bus.EventBus;

import org.jspecify.annotations.Nullable;

/** The client's connection to a server. */
public abstract class ClientPlayerNetworkEvent {
    private final @Nullable LocalPlayer player;

    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {
        this.player = player;
    }

    public @Nullable LocalPlayer getPlayer() {
        return player;
    }

    /** The client joined a server as {@code player}. */
    public static final class LoggingIn extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingIn> BUS = EventBus.create(LoggingIn.class);

        public LoggingIn(LocalPlayer player) {
            super(player);
        }

        @Override
        public LocalPlayer getPlayer() {
            return java.util.Objects.requireNonNull(super.getPlayer());
        }
    }

    /** The client is leaving a server; the player is null when it never got one. */
    public static final class LoggingOut extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);

        public LoggingOut(@Nullable LocalPlayer player) {
            super(player);
        }
    }
}
