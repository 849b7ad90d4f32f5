package com.milelor.fwip.mixin.absurd.souls;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a Creeper's {@code maxSwell} and its {@code DATA_IS_IGNITED} data key. */
@Mixin(Creeper.class)
public interface TheftCreeperAccessor {
    @Accessor("maxSwell") int fwip$maxSwell();

    /**
     * Static accessor for a static field. Mixin replaces the body, so the throw runs only if the
     * mixin failed to apply.
     */
    @Accessor("DATA_IS_IGNITED")
    static EntityDataAccessor<Boolean> fwip$ignitedKey() { throw new AssertionError("mixin accessor"); }
}
