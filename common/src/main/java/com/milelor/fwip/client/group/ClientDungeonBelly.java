package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.dungeonbelly.DungeonBellyClient;

/** Client init for the Absurd dungeon belly group. */
public final class ClientDungeonBelly {
    private ClientDungeonBelly() {}

    /**
     * Only forwards to DungeonBellyClient.init(); this class keeps no state.
     */
    public static void init() {
        DungeonBellyClient.init();
    }
}
