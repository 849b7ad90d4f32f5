package com.milelor.fwip.portal.misc;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small shared helpers of the portal engine: logging and list access.
 */
public final class Helper {
    private static final Logger LOGGER = LoggerFactory.getLogger("fwip/portal");

    private Helper() {
    }

    public static void log(String message) {
        LOGGER.info(message);
    }

    public static void err(String message) {
        LOGGER.error(message);
    }

    /**
     * The element at {@code index}, created by {@code creator} when the list is too short or holds null there.
     * The list is padded with nulls up to {@code index}.
     */
    public static <T> T arrayListComputeIfAbsent(List<T> list, int index, Supplier<T> creator) {
        while (list.size() <= index) list.add(null);
        T value = list.get(index);
        if (value == null) {
            value = creator.get();
            list.set(index, value);
        }
        return value;
    }
}
