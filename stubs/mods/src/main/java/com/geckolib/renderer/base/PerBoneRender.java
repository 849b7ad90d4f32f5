// Stand-in for GeckoLib's PerBoneRender: only what this mod calls.
package com.geckolib.renderer.base;

public class PerBoneRender<T> {
}
