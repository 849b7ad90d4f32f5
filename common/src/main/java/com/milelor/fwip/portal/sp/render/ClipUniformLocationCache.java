package com.milelor.fwip.portal.sp.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The location of the clip plane uniform, per shader program id.
 */
public final class ClipUniformLocationCache {
    private static final Map<Integer, Integer> LOCATIONS = new ConcurrentHashMap<>();

    private ClipUniformLocationCache() {
    }

    /** The cached location, or null when the program was not looked up yet. */
    public static Integer get(int programId) {
        return LOCATIONS.get(programId);
    }

    public static void put(int programId, int location) {
        LOCATIONS.put(programId, location);
    }
}
