package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.souls.SoulsClient;

/** Client init for the Absurd souls group. */
public final class ClientAbsurdSouls {
    private ClientAbsurdSouls() {}

    /**
     * Only forwards to SoulsClient.init(); this class keeps no state.
     */
    public static void init() {
        SoulsClient.init();
    }
}
