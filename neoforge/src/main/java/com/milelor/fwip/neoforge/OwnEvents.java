package com.milelor.fwip.neoforge;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/** Marks events the engine posts itself, so platform listeners skip them by identity. A post is synchronous, so
 * a re-entrant post from a handler must restore the outer marker. */
public final class OwnEvents {
    private static final ThreadLocal<Event> POSTING = new ThreadLocal<>();

    private OwnEvents() {}

    /** Posts this engine's own {@code event} on the NeoForge bus. */
    public static <E extends Event> E post(E event) {
        Event outer = POSTING.get();
        // The outer marker is restored in finally, so it survives both a nested post and a handler
        // that throws.
        POSTING.set(event);
        try {
            return NeoForge.EVENT_BUS.post(event);
        } finally {
            POSTING.set(outer);
        }
    }

    /** Whether {@code event} is one this engine posted itself and its listeners should skip. */
    public static boolean isOwn(Event event) {
        // Matched by identity, so only the event currently being posted on this thread counts.
        // While a nested post runs, the outer event is not recognized.
        return POSTING.get() == event;
    }
}
