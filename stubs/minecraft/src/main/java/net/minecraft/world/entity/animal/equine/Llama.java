// Stand-in for Minecraft's Llama: only what this mod calls.
package net.minecraft.world.entity.animal.equine;

public class Llama {
}
