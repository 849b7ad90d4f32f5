// Stand-in for Minecraft's PreparableReloadListener: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Reloads some state from the packs: prepares off-thread, waits at the barrier, then applies. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(SharedState currentReload, Executor taskExecutor, PreparationBarrier preparationBarrier,
                                   Executor reloadExecutor);

    default void prepareSharedState(SharedState currentReload) {
    }

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Where every listener's preparation waits until all have prepared. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }

    /** Names one value listeners of a reload share (compared by identity). */
    final class StateKey<T> {
    }

    /** What all listeners of one reload share: the resource manager, and values by key. */
    class SharedState {
        private final ResourceManager resourceManager;
        private final java.util.Map<StateKey<?>, Object> values = new java.util.HashMap<>();

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }

        /** The value stored under the key; fails when this reload has none. */
        @SuppressWarnings("unchecked")
        public <T> T get(StateKey<T> key) {
            Object value = values.get(key);
            if (value == null) throw new IllegalStateException("No shared state for " + key + " in this reload");
            return (T) value;
        }

        public <T> void set(StateKey<T> key, T value) {
            values.put(key, value);
        }
    }
}
