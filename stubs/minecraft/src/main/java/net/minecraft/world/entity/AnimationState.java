// Stand-in for Minecraft's AnimationState: only what this mod calls.
package net.minecraft.world.entity;

public class AnimationState {
}
