package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.fishing.FishingClient;

/** Client init for the Absurd fishing reality group. */
public final class ClientFishingReality {
    private ClientFishingReality() {}

    /**
     * Only forwards to FishingClient.init(); this class keeps no state.
     */
    public static void init() {
        FishingClient.init();
    }
}
