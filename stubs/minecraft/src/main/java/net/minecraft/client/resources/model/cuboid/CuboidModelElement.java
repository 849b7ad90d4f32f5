// Stand-in for Minecraft's CuboidModelElement: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

public class CuboidModelElement {
}
