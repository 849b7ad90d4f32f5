// Stand-in for Minecraft's Camel: only what this mod calls.
package net.minecraft.world.entity.animal.camel;

public class Camel {
}
