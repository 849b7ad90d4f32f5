// Stand-in for GeckoLib's CuboidGeoBone: only what this mod calls.
package com.geckolib.cache.model.cuboid;

public class CuboidGeoBone {
}
