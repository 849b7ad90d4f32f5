// Stand-in for GeckoLib's GeoRenderer: only what this mod calls.
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;

/** A renderer of GeckoLib models: the animatable, a related object, and the render state it fills. */
public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
}
