// Stand-in for Fabric Loader's EntrypointContainer: only what the compat mods' stand-ins call.
package net.fabricmc.loader.api.entrypoint;

/** One entrypoint of a mod, made, with the id of the mod that declared it. */
public final class EntrypointContainer<T> {
    private final T entrypoint;
    private final String providerId;

    public EntrypointContainer(T entrypoint, String providerId) {
        this.entrypoint = entrypoint;
        this.providerId = providerId;
    }

    public T getEntrypoint() {
        return entrypoint;
    }

    public String getProviderId() {
        return providerId;
    }
}
