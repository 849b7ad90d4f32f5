// Stand-in for Minecraft's ThrownLingeringPotion: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownLingeringPotion {
}
