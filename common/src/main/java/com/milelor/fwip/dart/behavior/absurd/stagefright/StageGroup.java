/*
 * Runs each Stage Fright init method in a fixed order through initShared: sounds, particles,
 * entities and items first, then upgrades, show state, audience, stage entity and commands.
 */
package com.milelor.fwip.dart.behavior.absurd.stagefright;

/** Initialises all Stage Fright registrations. */
public final class StageGroup {
    private StageGroup() {}

    public static void initShared() {
        StageSounds.init();
        StageParticles.init();
        StageEntities.init();
        StageItems.init();
        StageUpgrades.init();
        StageShowState.init();
        StageAudience.init();
        StageEntity.init();
        StageCommands.init();
    }
}
