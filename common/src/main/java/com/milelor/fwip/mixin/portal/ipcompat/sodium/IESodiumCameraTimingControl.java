package com.milelor.fwip.mixin.portal.ipcompat.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.AsyncCameraTimingControl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for the camera-position tracking fields of Sodium's {@link AsyncCameraTimingControl}, so they can be
 * saved and restored around a portal pass.
 */
@Mixin(value = AsyncCameraTimingControl.class, remap = false)
public interface IESodiumCameraTimingControl {
    /**
     * Getter and setter pairs read and write Sodium's fields directly; remap = false because these
     * are Sodium's own names, not game names.
     */
    @Accessor("previousPosition")
    Vec3 fwip$getPreviousPosition();

    @Accessor("previousPosition")
    void fwip$setPreviousPosition(Vec3 pos);

    @Accessor("isSyncRendering")
    boolean fwip$getIsSyncRendering();

    @Accessor("isSyncRendering")
    void fwip$setIsSyncRendering(boolean b);
}
