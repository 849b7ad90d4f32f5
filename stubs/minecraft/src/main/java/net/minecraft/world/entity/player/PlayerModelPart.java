// Stand-in for Minecraft's PlayerModelPart: only what this mod calls.
package net.minecraft.world.entity.player;

public class PlayerModelPart {
}
