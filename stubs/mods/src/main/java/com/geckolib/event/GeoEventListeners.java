// Stand-in for GeckoLib's GeoEventListeners: only what this mod calls.
package com.geckolib.event;

import java.util.ArrayList;
import java.util.List;

/** The listeners of one GeckoLib event, in the order they were added. */
public final class GeoEventListeners<L> {
    private final List<L> listeners = new ArrayList<>();

    /** Adds a listener (the Fabric way of saying it). */
    public void register(L listener) {
        listeners.add(listener);
    }

    /** Adds a listener (the Forge way of saying it). */
    public void addListener(L listener) {
        listeners.add(listener);
    }

    public List<L> listeners() {
        return listeners;
    }
}
