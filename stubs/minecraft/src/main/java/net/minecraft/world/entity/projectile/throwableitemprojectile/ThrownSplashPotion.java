// Stand-in for Minecraft's ThrownSplashPotion: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownSplashPotion {
}
