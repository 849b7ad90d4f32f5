// Stand-in for Minecraft's DynamicGameEventListener: only what this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.server.level.ServerLevel;

/** A listener an entity carries: added to its level and taken out again. */
public class DynamicGameEventListener<T extends GameEventListener> {
    private final T listener;

    public DynamicGameEventListener(T listener) {
        this.listener = listener;
    }

    public T getListener() {
        return listener;
    }

    public void add(ServerLevel level) {
        if (!level.gameEventListeners().contains(listener)) {
            level.gameEventListeners().add(listener);
        }
    }

    public void remove(ServerLevel level) {
        level.gameEventListeners().remove(listener);
    }
}
