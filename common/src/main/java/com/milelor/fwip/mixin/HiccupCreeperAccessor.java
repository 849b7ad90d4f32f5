package com.milelor.fwip.mixin;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the Creeper's {@code swell} counter for reading and writing. */
@Mixin(Creeper.class)
public interface HiccupCreeperAccessor {
    /**
     * Getter and setter both bind to the same private field.
     */
    @Accessor("swell")
    int fwip$getSwell();

    @Accessor("swell")
    void fwip$setSwell(int swell);
}
