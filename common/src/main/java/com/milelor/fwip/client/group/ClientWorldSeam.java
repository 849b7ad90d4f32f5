package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.worldseam.WorldSeamClientSetup;

/** Client init for the Absurd world seam group. */
public final class ClientWorldSeam {
    private ClientWorldSeam() {}

    /**
     * Only forwards to WorldSeamClientSetup.init(); this class keeps no state.
     */
    public static void init() {
        WorldSeamClientSetup.init();
    }
}
