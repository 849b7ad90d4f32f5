package com.milelor.fwip.client.group;

import com.milelor.fwip.client.trap1.Trap1ClientSetup;

/** Client init for the first trap batch. */
public final class ClientTrap {
    private ClientTrap() {}

    /**
     * Only forwards to Trap1ClientSetup.init(); this class keeps no state.
     */
    public static void init() {
        Trap1ClientSetup.init();
    }
}
