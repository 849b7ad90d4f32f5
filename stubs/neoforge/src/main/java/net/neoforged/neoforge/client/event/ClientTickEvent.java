// Stand-in for NeoForge's ClientTickEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** A client tick. */
public abstract class ClientTickEvent extends Event {
    /** Before the client ticks. */
    public static class Pre extends ClientTickEvent {
    }

    /** After the client ticked. */
    public static class Post extends ClientTickEvent {
    }
}
