// Stand-in for Minecraft's BooleanOp: only what this mod calls.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
