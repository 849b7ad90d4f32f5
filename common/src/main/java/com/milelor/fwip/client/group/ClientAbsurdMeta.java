package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.meta.MetaClient;

/** Client init for the Absurd meta group. */
public final class ClientAbsurdMeta {
    private ClientAbsurdMeta() {}

    /**
     * Only forwards to MetaClient.init(); this class keeps no state.
     */
    public static void init() {
        MetaClient.init();
    }
}
