package com.milelor.fwip.client.movement1;

/**
 * Render-state accessor for movement_1's per-entity body animations.
 */
public interface Movement1RenderData {
    /** The heavy squash amount, 0..1. */
    float fwip$heavy();

    /**
     * Written each frame by the render-state extractor before the body transform reads it.
     */
    void fwip$setHeavy(float value);

    /** The pin-pull bow amount, 0..1. */
    float fwip$pinBow();

    void fwip$setPinBow(float value);

    /** The entity's bubble age in ticks, or negative when not bubbled. Drives the body wobble. */
    float fwip$bubbleAge();

    void fwip$setBubbleAge(float value);
}
