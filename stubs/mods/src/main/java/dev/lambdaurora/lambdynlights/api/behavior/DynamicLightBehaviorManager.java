// Stand-in for LambDynamicLights's DynamicLightBehaviorManager: only what this mod calls.
package dev.lambdaurora.lambdynlights.api.behavior;

public class DynamicLightBehaviorManager {
}
