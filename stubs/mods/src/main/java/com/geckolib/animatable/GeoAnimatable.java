// Stand-in for GeckoLib's GeoAnimatable: only what this mod calls.
package com.geckolib.animatable;

/** Something rendered with a GeckoLib model. */
public interface GeoAnimatable {
}
