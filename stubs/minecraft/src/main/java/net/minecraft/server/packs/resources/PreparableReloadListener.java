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

    /** What all listeners of one reload share: the resource manager. */
    class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }
}
