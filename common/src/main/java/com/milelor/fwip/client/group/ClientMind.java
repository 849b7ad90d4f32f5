package com.milelor.fwip.client.group;

import com.milelor.fwip.client.mind.MindClient;

/** Client init for the mind group. */
public final class ClientMind {
    private ClientMind() {}

    /**
     * Only forwards to MindClient.init(); this class keeps no state.
     */
    public static void init() {
        MindClient.init();
    }
}
