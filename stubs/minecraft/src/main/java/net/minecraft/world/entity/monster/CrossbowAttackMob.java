// Stand-in for Minecraft's CrossbowAttackMob: only what this mod calls.
package net.minecraft.world.entity.monster;

public interface CrossbowAttackMob {
}
