// Stand-in for GeckoLib's GeoBone: only what this mod calls.
package com.geckolib.cache.model;

import java.util.List;

/** A bone of a baked model: name, pivot (in sixteenths of a block), rest rotation (radians) and children. */
public class GeoBone {
    private final String name;
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private final float baseRotX;
    private final float baseRotY;
    private final float baseRotZ;
    private final List<GeoBone> children;

    public GeoBone(String name, float pivotX, float pivotY, float pivotZ, float baseRotX, float baseRotY,
            float baseRotZ, List<GeoBone> children) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.baseRotX = baseRotX;
        this.baseRotY = baseRotY;
        this.baseRotZ = baseRotZ;
        this.children = List.copyOf(children);
    }

    public String name() {
        return name;
    }

    public float pivotX() {
        return pivotX;
    }

    public float pivotY() {
        return pivotY;
    }

    public float pivotZ() {
        return pivotZ;
    }

    public float baseRotX() {
        return baseRotX;
    }

    public float baseRotY() {
        return baseRotY;
    }

    public float baseRotZ() {
        return baseRotZ;
    }

    public List<GeoBone> children() {
        return children;
    }
}
