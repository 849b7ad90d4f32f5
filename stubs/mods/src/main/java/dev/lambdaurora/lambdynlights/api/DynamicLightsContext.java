// Stand-in for LambDynamicLights's DynamicLightsContext: only what this mod calls.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

/** What an initializer is handed. */
public final class DynamicLightsContext {
    private final DynamicLightBehaviorManager behaviorManager;

    public DynamicLightsContext(DynamicLightBehaviorManager behaviorManager) {
        this.behaviorManager = behaviorManager;
    }

    public DynamicLightBehaviorManager dynamicLightBehaviorManager() {
        return behaviorManager;
    }
}
