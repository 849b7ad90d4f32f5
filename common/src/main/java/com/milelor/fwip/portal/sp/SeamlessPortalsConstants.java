/*
 * Holds the mod ID, a logger named after it, and a compile-time switch for verbose render logging.
 */
package com.milelor.fwip.portal.sp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeamlessPortalsConstants {
    public static final String MOD_ID = "fwip";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);


    public static final boolean VERBOSE_RENDER_LOG = false;

    @SuppressWarnings("ConstantConditions")
    public static void rlog(String msg, Object... args) {
        // Logs at info level only when VERBOSE_RENDER_LOG is true; while it is false, every call
        // does nothing.
        if (VERBOSE_RENDER_LOG) {
            LOGGER.info(msg, args);
        }
    }
}
