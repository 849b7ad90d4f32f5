package com.milelor.fwip.mixin.elemental;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read and write access to an arrow's {@code life} counter. */
@Mixin(AbstractArrow.class)
public interface ArrowLifeAccessor {

    @Accessor("life")
    int fwip$life();

    /**
     * Writes replace the arrow's own life value; reads and writes share that field.
     */
    @Accessor("life")
    void fwip$setLife(int life);
}
