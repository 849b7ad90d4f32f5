// Stand-in for Minecraft's Pig: only what this mod calls.
package net.minecraft.world.entity.animal.pig;

public class Pig {
}
