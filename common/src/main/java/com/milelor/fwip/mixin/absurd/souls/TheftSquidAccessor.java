package com.milelor.fwip.mixin.absurd.souls;

import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a setter for a squid's {@code movementVector}. */
@Mixin(Squid.class)
public interface TheftSquidAccessor {
    /**
     * Setter for the private field; nothing reads it back here.
     */
    @Accessor("movementVector")
    void fwip$setMovementVector(Vec3 movementVector);
}
