// Stand-in for GeckoLib's RenderPassInfo: only what this mod calls.
package com.geckolib.renderer.base;

public class RenderPassInfo<T> {
}
