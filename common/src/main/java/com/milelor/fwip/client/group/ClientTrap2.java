package com.milelor.fwip.client.group;

import com.milelor.fwip.client.trap2.Trap2ClientSetup;

/** Client init for the second trap batch. */
public final class ClientTrap2 {
    private ClientTrap2() {}

    /**
     * Only forwards to Trap2ClientSetup.init(); this class keeps no state.
     */
    public static void init() {
        Trap2ClientSetup.init();
    }
}
