// Stand-in for Minecraft's FlyingMoveControl: only what this mod calls.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl {
}
