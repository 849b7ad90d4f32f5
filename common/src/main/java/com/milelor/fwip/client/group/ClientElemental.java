package com.milelor.fwip.client.group;

import com.milelor.fwip.client.elemental.ElementalClientSetup;

/** Client init for the elemental group. */
public final class ClientElemental {
    private ClientElemental() {}

    /**
     * Only forwards to ElementalClientSetup.init(); this class keeps no state.
     */
    public static void init() {
        ElementalClientSetup.init();
    }
}
