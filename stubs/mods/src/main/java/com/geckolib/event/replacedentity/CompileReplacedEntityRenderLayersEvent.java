// Stand-in for GeckoLib's CompileReplacedEntityRenderLayersEvent: only what this mod calls.
package com.geckolib.event.replacedentity;

public class CompileReplacedEntityRenderLayersEvent {
    public static class Listener {
    }
}
