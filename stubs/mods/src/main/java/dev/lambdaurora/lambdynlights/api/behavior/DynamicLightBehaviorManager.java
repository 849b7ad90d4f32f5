// Stand-in for LambDynamicLights's DynamicLightBehaviorManager: only what this mod calls.
package dev.lambdaurora.lambdynlights.api.behavior;

import java.util.ArrayList;
import java.util.List;

/** The light behaviours in force. */
public final class DynamicLightBehaviorManager {
    private final List<DynamicLightBehavior> behaviors = new ArrayList<>();

    public void add(DynamicLightBehavior behavior) {
        behaviors.add(behavior);
    }

    public void remove(DynamicLightBehavior behavior) {
        behaviors.remove(behavior);
    }

    public List<DynamicLightBehavior> getBehaviors() {
        return behaviors;
    }
}
