// Stand-in for Minecraft's ModelFeatureRenderer: only what this mod calls.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static class CrumblingOverlay {
    }
    public static class Submit<T> {
    }
}
