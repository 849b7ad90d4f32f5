/*
 * Point tagged with its dimension, plus a scale factor; the tagged position may be null.
 */
package com.milelor.fwip.portal.misc.my_util.animation;

import com.milelor.fwip.portal.misc.my_util.WithDim;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record RenderedPoint(@Nullable WithDim<Vec3> pos, double scale) {

    /**
     * Sentinel holding no position and a scale of zero.
     */
    public static final RenderedPoint EMPTY = new RenderedPoint(null, 0);

}
