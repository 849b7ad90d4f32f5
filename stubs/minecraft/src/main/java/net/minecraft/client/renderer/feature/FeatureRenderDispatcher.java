// Stand-in for Minecraft's FeatureRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
    public static class PreparedFrame {
    }
}
