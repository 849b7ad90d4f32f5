/*
 * Tests points against a triangle mesh by scaling them into the mesh's normalized space, and saves
 * the mesh's raw coordinates as a flat list of doubles, which fromTag regroups six at a time into
 * triangles.
 */
package com.milelor.fwip.portal.ip.portal.shape;

import com.milelor.fwip.portal.misc.my_util.Mesh2D;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;

/**
 * An outline made of triangles, in coordinates normalized to the portal's half sizes (-1 to 1 on each axis).
 */
public final class SpecialFlatPortalShape implements PortalShape {
    public final Mesh2D mesh;

    public SpecialFlatPortalShape(Mesh2D mesh) {
        this.mesh = mesh;
    }

    @Override
    public boolean isLocalPointInShape(double localX, double localY, double halfW, double halfH) {
        // Guards the division below, so a portal with no width or height holds no point.
        if (halfW <= 0 || halfH <= 0) return false;
        // For example, local (1, -3) with half sizes 2 and 3 becomes (0.5, -1).
        double x = localX / halfW, y = localY / halfH;
        return mesh.boxIntersects(x, y, x, y);
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "mesh");
        ListTag coords = new ListTag();
        for (int i = 0; i < mesh.coords.size(); i++) coords.add(DoubleTag.valueOf(mesh.coords.getDouble(i)));
        tag.put("coords", coords);
        return tag;
    }
}
