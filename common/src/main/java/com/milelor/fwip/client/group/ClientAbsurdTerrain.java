package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.terrain.TerrainClient;

/** Client init for the Absurd terrain group. */
public final class ClientAbsurdTerrain {
    private ClientAbsurdTerrain() {}

    /**
     * Only forwards to TerrainClient.init(); this class keeps no state.
     */
    public static void init() {
        TerrainClient.init();
    }
}
