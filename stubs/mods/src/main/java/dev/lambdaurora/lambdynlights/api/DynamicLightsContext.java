// Stand-in for LambDynamicLights's DynamicLightsContext: only what this mod calls.
package dev.lambdaurora.lambdynlights.api;

public class DynamicLightsContext {
}
