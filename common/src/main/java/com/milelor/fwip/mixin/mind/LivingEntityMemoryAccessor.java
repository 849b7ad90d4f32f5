/*
 * Lets other code write, through a cast to this interface, the player a living entity last took
 * damage from and the memory time stored with it.
 */
package com.milelor.fwip.mixin.mind;

import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setters for LivingEntity's last-hurt-by-player memory fields.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityMemoryAccessor {

    /**
     * Takes an EntityReference rather than a Player, matching the field's declared type.
     */
    @Accessor("lastHurtByPlayer")
    void fwip$setLastHurtByPlayer(EntityReference<Player> reference);

    @Accessor("lastHurtByPlayerMemoryTime")
    void fwip$setLastHurtByPlayerMemoryTime(int ticks);
}
