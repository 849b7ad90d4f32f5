// Stand-in for GeckoLib's GeoRenderState: only what this mod calls.
package com.geckolib.renderer.base;

public class GeoRenderState {
}
