// Stand-in for Minecraft's CuboidRotation: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

public class CuboidRotation {
}
