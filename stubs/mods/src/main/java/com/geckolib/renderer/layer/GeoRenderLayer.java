// Stand-in for GeckoLib's GeoRenderLayer: only what this mod calls.
package com.geckolib.renderer.layer;

public class GeoRenderLayer<T, U, V> {
}
