// Stand-in for GeckoLib's GeoCube: only what this mod calls.
package com.geckolib.cache.model.cuboid;

/** A box of a bone. */
public final class GeoCube {
}
