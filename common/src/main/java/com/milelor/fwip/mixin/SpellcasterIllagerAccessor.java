package com.milelor.fwip.mixin;

import net.minecraft.world.entity.monster.illager.SpellcasterIllager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a setter for the illager's {@code spellCastingTickCount}. */
@Mixin(SpellcasterIllager.class)
public interface SpellcasterIllagerAccessor {
    /**
     * Setter only. It writes the remaining cast ticks directly.
     */
    @Accessor("spellCastingTickCount")
    void fwip$setSpellCastingTickCount(int ticks);
}
