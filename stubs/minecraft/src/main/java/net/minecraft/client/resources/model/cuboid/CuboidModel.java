// Stand-in for Minecraft's CuboidModel: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

public class CuboidModel {
}
