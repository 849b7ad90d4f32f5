package com.milelor.fwip.portal.misc.my_util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event without arguments: listeners are kept in order and all run on {@link #emit()}.
 */
public final class Signal {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void register(Runnable listener) {
        listeners.add(listener);
    }

    public void emit() {
        for (Runnable r : listeners) r.run();
    }
}
