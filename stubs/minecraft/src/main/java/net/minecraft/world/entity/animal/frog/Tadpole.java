// Stand-in for Minecraft's Tadpole: only what this mod calls.
package net.minecraft.world.entity.animal.frog;

public class Tadpole {
}
