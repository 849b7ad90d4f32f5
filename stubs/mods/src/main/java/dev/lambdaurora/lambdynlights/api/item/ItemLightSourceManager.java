// Stand-in for LambDynamicLights's ItemLightSourceManager: only what this mod calls.
package dev.lambdaurora.lambdynlights.api.item;

/** Gives the light levels of items; passed to entity luminance. */
public final class ItemLightSourceManager {
}
