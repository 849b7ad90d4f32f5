package com.milelor.fwip.client.group;

import com.milelor.fwip.client.absurd.planet.PlanetClient;

/** Client init for the Absurd planet group. */
public final class ClientPlanet {
    private ClientPlanet() {}

    /**
     * Only forwards to PlanetClient.init(); this class keeps no state.
     */
    public static void init() {
        PlanetClient.init();
    }
}
