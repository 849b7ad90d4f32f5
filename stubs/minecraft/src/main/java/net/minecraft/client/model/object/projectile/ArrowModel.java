// Stand-in for Minecraft's ArrowModel: only what this mod calls.
package net.minecraft.client.model.object.projectile;

public class ArrowModel {
}
