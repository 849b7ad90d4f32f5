/*
 * Runs the shared setup for the mind darts in a fixed order: particles, entities, AI and scarecrow
 * zones. It then registers the serverbound hitchhike request handler.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.ServerboundGuard;

/** Shared (common) lifecycle hooks for the mind darts. */
public final class MindGroup {
    private MindGroup() {}

    public static void initShared() {
        MindParticles.init();
        MindEntities.init();
        MindAi.init();
        ScarecrowZones.init();
        // Each request is checked against the ServerboundGuard rules before
        // HitchhikerDart.handleRequest runs.
        FwipPayloads.serverbound(HitchhikeRequestPayload.TYPE, HitchhikeRequestPayload.CODEC,
                new ServerboundGuard.Rules(10, 10.0, true), HitchhikerDart::handleRequest);
    }
}
