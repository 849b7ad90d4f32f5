// Stand-in for Minecraft's AmbientCreature: only what this mod calls.
package net.minecraft.world.entity.ambient;

public class AmbientCreature {
}
