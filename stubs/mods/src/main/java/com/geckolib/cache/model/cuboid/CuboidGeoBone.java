// Stand-in for GeckoLib's CuboidGeoBone: only what this mod calls.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoBone;

import java.util.List;

/** A bone that carries boxes. */
public class CuboidGeoBone extends GeoBone {
    public final GeoCube[] cubes;

    public CuboidGeoBone(String name, float pivotX, float pivotY, float pivotZ, float baseRotX, float baseRotY,
            float baseRotZ, List<GeoBone> children, GeoCube[] cubes) {
        super(name, pivotX, pivotY, pivotZ, baseRotX, baseRotY, baseRotZ, children);
        this.cubes = cubes.clone();
    }
}
