// Stand-in for Minecraft's AbstractArrow: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow {
    public static class Pickup {
    }
}
