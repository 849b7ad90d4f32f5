package com.milelor.fwip.client.group;

import com.milelor.fwip.client.movement1.Movement1ClientSetup;

/** Client init for the first movement batch. */
public final class ClientMovement {
    private ClientMovement() {}

    /**
     * Only forwards to Movement1ClientSetup.init(); this class keeps no state.
     */
    public static void init() {
        Movement1ClientSetup.init();
    }
}
