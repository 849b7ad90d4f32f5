package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.motion.MotionClient;

/** Client init for the Absurd motion group. */
public final class ClientAbsurdMotion {
    private ClientAbsurdMotion() {}

    /**
     * Only forwards to MotionClient.init(); this class keeps no state.
     */
    public static void init() {
        MotionClient.init();
    }
}
