// Stand-in for Minecraft's MobEffectUtil: only what this mod calls.
package net.minecraft.world.effect;

public class MobEffectUtil {
}
