package com.milelor.fwip.client.body1;

/**
 * Glass Dart data carried on entity render states: the glass alpha and the
 * packed weak point.
 */
public interface GlassRenderState {

    float fwip$glassAlpha();

    void fwip$setGlassAlpha(float alpha);

    /**
     * Stored packed; GlassDart.WeakPoint.unpack turns it back into a weak point.
     */
    int fwip$glassWeakPoint();

    void fwip$setGlassWeakPoint(int weakPoint);
}
