/*
 * Finds the implementation of a platform interface as the first ServiceLoader provider visible to
 * this class's loader, and throws IllegalStateException when none is declared. The INSTANCE fields
 * of the platform interfaces call it.
 */
package com.milelor.fwip.platform;

import com.milelor.fwip.Fwip;

import java.util.ServiceLoader;

/**
 * Loads the loader module's implementation of a platform interface through
 * {@link ServiceLoader}.
 */
public final class Services {

    private Services() {
    }

    public static <T> T load(Class<T> type) {
        // findFirst takes the first provider found, so any further declared providers are ignored.
        T impl = ServiceLoader.load(type, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Fwip: no " + type.getName() + " implementation found - "
                        + "the loader module is missing its META-INF/services entry"));
        Fwip.LOGGER.debug("Loaded {} for service {}", impl.getClass().getName(), type.getName());
        return impl;
    }
}
