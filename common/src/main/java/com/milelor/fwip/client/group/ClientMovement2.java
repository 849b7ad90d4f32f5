package com.milelor.fwip.client.group;

import com.milelor.fwip.client.movement2.Movement2ClientSetup;

/** Client init for the second movement batch. */
public final class ClientMovement2 {
    private ClientMovement2() {}

    /**
     * Only forwards to Movement2ClientSetup.init(); this class keeps no state.
     */
    public static void init() {
        Movement2ClientSetup.init();
    }
}
