// Stand-in for Forge's EventBus: only what this mod calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * The bus of one event type in one group. Listeners run by priority (higher first), equal priorities in the
 * order they were added. Events on this bus cannot be cancelled.
 */
public final class EventBus<T> {
    private record Listener<T>(byte priority, Consumer<T> consumer) {
    }

    private final List<Listener<T>> listeners = new ArrayList<>();

    private EventBus() {}

    public static <T> EventBus<T> create(Class<T> eventType) {
        return create(BusGroup.DEFAULT, eventType);
    }

    public static <T> EventBus<T> create(BusGroup group, Class<T> eventType) {
        return group.bus(eventType, EventBus::new);
    }

    public void addListener(Consumer<T> listener) {
        addListener((byte) 0, listener);
    }

    public synchronized void addListener(byte priority, Consumer<T> listener) {
        listeners.add(new Listener<>(priority, listener));
        listeners.sort(Comparator.comparingInt(l -> -l.priority()));
    }

    /** Runs every listener on {@code event}; returns whether it was cancelled, which it never is on this bus. */
    public boolean post(T event) {
        List<Listener<T>> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Listener<T> listener : snapshot) {
            listener.consumer().accept(event);
        }
        return false;
    }
}
