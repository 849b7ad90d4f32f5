// Stand-in for GeckoLib's GeoBone: only what this mod calls.
package com.geckolib.cache.model;

public class GeoBone {
}
