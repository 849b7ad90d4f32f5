// Stand-in for Minecraft's FogType: only what this mod calls.
package net.minecraft.world.level.material;

public class FogType {
}
