package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.items.ItemsClient;

/** Client init for the Absurd items group. */
public final class ClientAbsurdItems {
    private ClientAbsurdItems() {
    }

    /**
     * Only forwards to ItemsClient.init(); this class keeps no state.
     */
    public static void init() {
        ItemsClient.init();
    }
}
