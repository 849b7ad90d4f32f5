// Stand-in for Minecraft's MobEffectUtil: only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public final class MobEffectUtil {
    private MobEffectUtil() {
    }

    /** "mm:ss" of the remaining ticks scaled by durationFactor at tickRate ticks per second; infinite shows as such. */
    public static Component formatDuration(MobEffectInstance instance, float durationFactor, float tickRate) {
        if (instance.isInfiniteDuration()) {
            return Component.translatable("effect.duration.infinite");
        }
        int seconds = (int) Math.floor(instance.getDuration() * durationFactor / tickRate);
        return Component.literal(String.format("%d:%02d", seconds / 60, seconds % 60));
    }
}
