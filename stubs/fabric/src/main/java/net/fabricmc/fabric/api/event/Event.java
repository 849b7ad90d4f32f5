// Stand-in for Fabric API's Event: only what this mod calls.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * A callback list. Listeners are kept per phase; phases run in the order {@link #addPhaseOrdering} asks for
 * (otherwise in the order they were first used), and {@link #invoker()} calls every listener, combining their
 * results the way the event's invoker factory says.
 */
public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final List<Identifier[]> orderings = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    /** Calls every registered listener. */
    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        phases.computeIfAbsent(Objects.requireNonNull(phase, "phase"), p -> new ArrayList<>())
                .add(Objects.requireNonNull(listener, "listener"));
        rebuild();
    }

    /** Makes the listeners of {@code firstPhase} run before those of {@code secondPhase}. */
    public synchronized void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
        if (firstPhase.equals(secondPhase)) {
            throw new IllegalArgumentException("Tried to order phase " + firstPhase + " before itself");
        }
        phases.computeIfAbsent(firstPhase, p -> new ArrayList<>());
        phases.computeIfAbsent(secondPhase, p -> new ArrayList<>());
        orderings.add(new Identifier[] {firstPhase, secondPhase});
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (Identifier phase : sortedPhases()) {
            all.addAll(phases.get(phase));
        }
        T[] listeners = all.toArray((T[]) Array.newInstance(type, all.size()));
        invoker = invokerFactory.apply(listeners);
    }

    /** Phases in run order: a phase comes after every phase ordered before it, ties by first use. */
    private List<Identifier> sortedPhases() {
        List<Identifier> pending = new ArrayList<>(phases.keySet());
        List<Identifier> sorted = new ArrayList<>();
        Set<Identifier> done = new HashSet<>();
        while (!pending.isEmpty()) {
            Identifier next = null;
            for (Identifier phase : pending) {
                boolean ready = true;
                for (Identifier[] ordering : orderings) {
                    if (ordering[1].equals(phase) && !done.contains(ordering[0])) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    next = phase;
                    break;
                }
            }
            if (next == null) {
                throw new IllegalStateException("Phase ordering cycle among " + pending);
            }
            pending.remove(next);
            done.add(next);
            sorted.add(next);
        }
        return sorted;
    }
}
