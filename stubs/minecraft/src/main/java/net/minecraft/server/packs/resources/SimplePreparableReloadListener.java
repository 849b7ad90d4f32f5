// Stand-in for Minecraft's SimplePreparableReloadListener: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/** A reload listener in two steps: prepare (off-thread) then apply. */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final CompletableFuture<Void> reload(SharedState currentReload, Executor taskExecutor, PreparationBarrier preparationBarrier,
                                                Executor reloadExecutor) {
        ResourceManager manager = currentReload.resourceManager();
        // Both steps get the no-op profiler here, where Minecraft passes the running thread's
        // profiler.
        return CompletableFuture.supplyAsync(() -> prepare(manager, ProfilerFiller.NONE), taskExecutor)
                .thenCompose(preparationBarrier::wait)
                .thenAcceptAsync(prepared -> apply(prepared, manager, ProfilerFiller.NONE), reloadExecutor);
    }

    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);
}
