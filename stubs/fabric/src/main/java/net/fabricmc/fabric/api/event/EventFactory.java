// Stand-in for Fabric API's EventFactory: only what this mod calls.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

/** Creates the callback lists behind each Fabric API event. */
public final class EventFactory {
    private EventFactory() {}

    /** An event whose invoker is built from the current listener array by {@code invokerFactory}. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
