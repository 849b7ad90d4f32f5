// Stand-in for Forge's CancellableEventBus: only what this mod calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The bus of one cancellable event type in one group. Each listener returns true to cancel the event, which stops
 * the listeners after it. Listeners run by priority (higher first), equal priorities in the order they were added.
 */
public final class CancellableEventBus<T> {
    private record Listener<T>(byte priority, Predicate<T> predicate) {
    }

    private final List<Listener<T>> listeners = new ArrayList<>();

    private CancellableEventBus() {}

    public static <T> CancellableEventBus<T> create(Class<T> eventType) {
        return create(BusGroup.DEFAULT, eventType);
    }

    public static <T> CancellableEventBus<T> create(BusGroup group, Class<T> eventType) {
        return group.bus(eventType, CancellableEventBus::new);
    }

    public void addListener(Predicate<T> listener) {
        addListener((byte) 0, listener);
    }

    public synchronized void addListener(byte priority, Predicate<T> listener) {
        listeners.add(new Listener<>(priority, listener));
        listeners.sort(Comparator.comparingInt(l -> -l.priority()));
    }

    /** Runs the listeners on {@code event} until one cancels it; returns whether one did. */
    public boolean post(T event) {
        List<Listener<T>> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Listener<T> listener : snapshot) {
            if (listener.predicate().test(event)) {
                return true;
            }
        }
        return false;
    }
}
