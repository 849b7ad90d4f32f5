// Stand-in for GeckoLib's GeoRenderer: only what this mod calls.
package com.geckolib.renderer.base;

public class GeoRenderer<T, U, V> {
}
