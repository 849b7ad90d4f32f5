// Stand-in for GeckoLib's CompileEntityRenderLayersEvent: only what this mod calls.
package com.geckolib.event.entity;

public class CompileEntityRenderLayersEvent {
    public static class Listener {
    }
}
