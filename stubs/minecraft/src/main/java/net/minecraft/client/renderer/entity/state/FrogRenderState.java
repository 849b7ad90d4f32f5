// Stand-in for Minecraft's FrogRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AnimationState;
import org.jspecify.annotations.Nullable;

public class FrogRenderState extends LivingEntityRenderState {
    public boolean isSwimming;
    public final AnimationState jumpAnimationState = new AnimationState();
    public final AnimationState croakAnimationState = new AnimationState();
    public final AnimationState swimIdleAnimationState = new AnimationState();
    public @Nullable Identifier texture;
}
