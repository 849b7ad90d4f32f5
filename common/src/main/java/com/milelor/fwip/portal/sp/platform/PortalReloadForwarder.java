/*
 * Acts as one reload listener that fans each reload out to the listeners registered through add,
 * so the game sees them as a single entry. The list is copy-on-write, so add may run while a
 * reload is iterating. Each loop works over the snapshot taken when it starts.
 */
package com.milelor.fwip.portal.sp.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.Unit;

public final class PortalReloadForwarder implements PreparableReloadListener {

    public static final PortalReloadForwarder INSTANCE = new PortalReloadForwarder();

    private static final List<PreparableReloadListener> LISTENERS = new CopyOnWriteArrayList<>();

    private PortalReloadForwarder() {
    }

    public static void add(PreparableReloadListener listener) {
        LISTENERS.add(listener);
    }

    public String getName() {
        return "fwip:portal_secondary_worlds";
    }

    @Override
    public void prepareSharedState(SharedState currentReload) {
        for (PreparableReloadListener l : LISTENERS) l.prepareSharedState(currentReload);
    }

    @Override
    public CompletableFuture<Void> reload(SharedState currentReload, Executor taskExecutor,
                                          PreparationBarrier preparationBarrier, Executor reloadExecutor) {
        // The outer barrier is waited on once with a Unit value, which only marks when it opens.
        // The listeners' own preparation results never pass through it.
        CompletableFuture<Unit> gate = preparationBarrier.wait(Unit.INSTANCE);
        // All forwarded listeners share one wait on the outer barrier
        PreparationBarrier passThrough = new PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T t) {
                // Each inner wait resolves to its own argument once the shared gate completes, so
                // all forwarded listeners move to their apply stage together when the outer
                // barrier releases.
                return gate.thenApply(unit -> t);
            }
        };
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (PreparableReloadListener l : LISTENERS) {
            futures.add(l.reload(currentReload, taskExecutor, passThrough, reloadExecutor));
        }
        // The combined future completes when every listener's reload completes, and it fails if
        // any of them fails. With no listeners it completes immediately.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }
}
