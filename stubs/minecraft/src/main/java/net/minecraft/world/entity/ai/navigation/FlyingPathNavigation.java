// Stand-in for Minecraft's FlyingPathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
