package com.milelor.fwip.portal.ip.portal.shape;

import com.milelor.fwip.portal.misc.my_util.Mesh2D;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The outline of a portal within its rectangle. Points are given in the portal's local coordinates, in blocks
 * from its center along its width and height axes.
 */
public interface PortalShape {
    /** Whether the local point lies inside the outline of a portal of the given half sizes. */
    boolean isLocalPointInShape(double localX, double localY, double halfW, double halfH);

    /** The shape as a tag, for saving and syncing. */
    CompoundTag toTag();

    /** Reads a shape written by {@link #toTag}; an unknown tag gives the full rectangle. */
    static PortalShape fromTag(CompoundTag tag) {
        if ("mesh".equals(tag.getStringOr("type", ""))) {
            Mesh2D mesh = new Mesh2D();
            ListTag coords = tag.getListOrEmpty("coords");
            double[] c = new double[coords.size()];
            for (int i = 0; i < c.length; i++) {
                Tag t = coords.get(i);
                c[i] = t instanceof DoubleTag d ? d.value() : 0;
            }
            for (int i = 0; i + 5 < c.length; i += 6) mesh.addTriangle(c[i], c[i + 1], c[i + 2], c[i + 3], c[i + 4], c[i + 5]);
            return new SpecialFlatPortalShape(mesh);
        }
        return RectangularPortalShape.INSTANCE;
    }
}
