// Stand-in for LambDynamicLights's EntityLuminance: only what this mod calls.
package dev.lambdaurora.lambdynlights.api.entity.luminance;

public interface EntityLuminance {
    public class Type {
    }
}
