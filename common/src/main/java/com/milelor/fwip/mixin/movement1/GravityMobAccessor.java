/*
 * Lets other code swap a mob's path navigation and move controller by casting the mob to this
 * interface and writing those fields directly.
 */
package com.milelor.fwip.mixin.movement1;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setters for Mob's {@code navigation} and {@code moveControl} fields.
 */
@Mixin(Mob.class)
public interface GravityMobAccessor {

    @Accessor("navigation")
    void fwip$setNavigation(PathNavigation navigation);

    @Accessor("moveControl")
    void fwip$setMoveControl(MoveControl<?> moveControl);
}
