// Stand-in for Minecraft's HungerMobEffect: what the Hunger effect does to a player each tick.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Hunger: a player tires 0.005 exhaustion a tick per level, so its food runs down sooner. */
class HungerMobEffect extends MobEffect {
    HungerMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        if (entity instanceof Player player) {
            player.causeFoodExhaustion(0.005F * (amplifier + 1));
        }
        return true;
    }
}
