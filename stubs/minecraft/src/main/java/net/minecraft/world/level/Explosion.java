// Stand-in for Minecraft's Explosion: only what this mod calls.
package net.minecraft.world.level;

public class Explosion {
    public static class BlockInteraction {
    }
}
