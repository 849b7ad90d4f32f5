package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.fightcloud.FightCloudClient;

/** Client init for the fight cloud group. */
public final class ClientFightCloud {
    private ClientFightCloud() {}

    /**
     * Only forwards to FightCloudClient.init(); this class keeps no state.
     */
    public static void init() {
        FightCloudClient.init();
    }
}
