// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

/** Draws the first-person hands and held items; drawing is not rebuilt. */
public class FirstPersonHandsAndItemsRenderer {
    public void submitHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector,
            PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state) {
    }
}
