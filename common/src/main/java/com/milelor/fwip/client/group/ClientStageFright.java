package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.stagefright.StageClient;

/** Client init for the stage fright group. */
public final class ClientStageFright {
    private ClientStageFright() {}

    /**
     * Only forwards to StageClient.init(); this class keeps no state.
     */
    public static void init() {
        StageClient.init();
    }
}
