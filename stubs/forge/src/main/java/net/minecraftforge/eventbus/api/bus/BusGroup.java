// Stand-in for Forge's BusGroup: only what this mod calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** A set of event buses, one per event type: the game's default group, or a mod's own group. */
public final class BusGroup {
    /** The group every event's static {@code BUS} belongs to. */
    public static final BusGroup DEFAULT = new BusGroup();

    private final Map<Class<?>, Object> buses = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    <B> B bus(Class<?> eventType, Supplier<B> create) {
        return (B) buses.computeIfAbsent(eventType, type -> create.get());
    }
}
