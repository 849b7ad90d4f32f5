// Stand-in for LambDynamicLights's ItemLightSourceManager: only what this mod calls.
package dev.lambdaurora.lambdynlights.api.item;

public class ItemLightSourceManager {
}
