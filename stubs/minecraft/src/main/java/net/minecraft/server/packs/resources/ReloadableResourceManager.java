// Stand-in for Minecraft's ReloadableResourceManager: the client's resources, reloaded with its resource packs.
package net.minecraft.server.packs.resources;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * The game's own packs with the selected folder packs over them, as the last reload put them; a reload runs every
 * registered listener over them.
 */
public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private final ResourceManager gamePacks;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private ResourceManager resources;

    public ReloadableResourceManager(PackType type, ResourceManager gamePacks) {
        this.type = type;
        this.gamePacks = gamePacks;
        this.resources = gamePacks;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Reads the game's packs with the given folder packs over them (by pack id, the last on top) and runs the
     * listeners over them: each shares the reload's state first, then they reload one after the other, on this thread.
     */
    public CompletableFuture<Void> createReload(Map<String, Path> packs) {
        this.resources = new MultiPackResourceManager(this.type, this.gamePacks, packs);
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(this);
        for (PreparableReloadListener listener : this.listeners) listener.prepareSharedState(state);
        CompletableFuture<Void> done = CompletableFuture.completedFuture(null);
        for (PreparableReloadListener listener : this.listeners) {
            done = done.thenCompose(v -> listener.reload(state, Runnable::run, CompletableFuture::completedFuture, Runnable::run));
        }
        return done;
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        return this.resources.getResourceStack(id);
    }

    @Override
    public Set<Identifier> listAll() {
        return this.resources.listAll();
    }
}
