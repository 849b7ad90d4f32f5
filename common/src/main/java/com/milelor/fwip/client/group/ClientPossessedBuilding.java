package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.possessed.PossessedClientSetup;

/** Client init for the possessed building group. */
public final class ClientPossessedBuilding {
    private ClientPossessedBuilding() {}

    /**
     * Only forwards to PossessedClientSetup.init(); this class keeps no state.
     */
    public static void init() {
        PossessedClientSetup.init();
    }
}
