// Stand-in for GeckoLib's GeoAnimatable: only what this mod calls.
package com.geckolib.animatable;

public class GeoAnimatable {
}
