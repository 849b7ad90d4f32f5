package com.milelor.fwip.portal.misc.my_util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * An event with one argument: listeners are kept in order and all run on {@link #emit}.
 */
public final class SignalArged<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void register(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void emit(T value) {
        for (Consumer<T> c : listeners) c.accept(value);
    }
}
