// Stand-in for WTHIT's IServerAccessor: only what this mod calls.
package mcp.mobius.waila.api;

import org.jspecify.annotations.Nullable;

/** The target the server writes data for. */
public final class IServerAccessor<T> {
    private final @Nullable T target;

    public IServerAccessor(@Nullable T target) {
        this.target = target;
    }

    public @Nullable T getTarget() {
        return target;
    }
}
