package com.milelor.fwip.client.body2;

/**
 * Extra body2 state carried on a living entity's render state, for the overlays
 * to read without access to the entity itself.
 */
public interface Body2RenderData {
    /**
     * Brittle stage 0 or less shows no brittle overlay, and stage 2 and up adds cracks.
     */
    int fwip$brittle();
    void fwip$setBrittle(int value);

    float fwip$brittleSpread();
    void fwip$setBrittleSpread(float value);

    boolean fwip$newSkin();
    void fwip$setNewSkin(boolean value);

    boolean fwip$husk();
    void fwip$setHusk(boolean value);

    float fwip$hiccupAge();
    void fwip$setHiccupAge(float value);
}
