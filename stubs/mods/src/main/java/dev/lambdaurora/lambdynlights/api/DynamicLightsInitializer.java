// Stand-in for LambDynamicLights's DynamicLightsInitializer: only what this mod calls.
package dev.lambdaurora.lambdynlights.api;

public interface DynamicLightsInitializer {
    void onInitializeDynamicLights(DynamicLightsContext context);
}
