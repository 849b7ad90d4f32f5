// Stand-in for Minecraft's PlayerSkin: only what this mod calls.
package net.minecraft.world.entity.player;

public class PlayerSkin {
}
