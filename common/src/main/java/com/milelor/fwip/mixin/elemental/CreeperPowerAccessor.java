/*
 * Exposes Creeper's static DATA_IS_POWERED entity data key, so other code can read or set a
 * creeper's powered flag through entity data.
 */
package com.milelor.fwip.mixin.elemental;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to the creeper's vanilla powered data key. */
@Mixin(Creeper.class)
public interface CreeperPowerAccessor {

    @Accessor("DATA_IS_POWERED")
    static EntityDataAccessor<Boolean> fwip$poweredKey() {
        // The mixin replaces this body, so the throw runs only if the accessor was not applied.
        throw new AssertionError("mixin");
    }
}
