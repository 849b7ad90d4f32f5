// Stand-in for LambDynamicLights's DynamicLightBehavior: only what this mod calls.
package dev.lambdaurora.lambdynlights.api.behavior;

public interface DynamicLightBehavior {
    public class BoundingBox {
    }
}
