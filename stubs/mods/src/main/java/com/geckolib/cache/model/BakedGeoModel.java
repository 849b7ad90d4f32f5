// Stand-in for GeckoLib's BakedGeoModel: only what this mod calls.
package com.geckolib.cache.model;

public class BakedGeoModel {
}
