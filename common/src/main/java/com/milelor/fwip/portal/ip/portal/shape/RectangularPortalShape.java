/*
 * Counts the whole rectangle as inside and saves only a type tag; fromTag returns the shared
 * instance for any tag not marked mesh.
 */
package com.milelor.fwip.portal.ip.portal.shape;

import net.minecraft.nbt.CompoundTag;

/**
 * The whole rectangle of the portal.
 */
public final class RectangularPortalShape implements PortalShape {
    public static final RectangularPortalShape INSTANCE = new RectangularPortalShape();

    private RectangularPortalShape() {
    }

    @Override
    public boolean isLocalPointInShape(double localX, double localY, double halfW, double halfH) {
        // Edges count as inside: with halfW 2, an x of exactly 2 passes.
        return Math.abs(localX) <= halfW && Math.abs(localY) <= halfH;
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "rectangular");
        return tag;
    }
}
