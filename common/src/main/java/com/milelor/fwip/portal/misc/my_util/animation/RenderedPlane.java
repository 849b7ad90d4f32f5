/*
 * Plane tagged with its dimension, plus a scale factor; the tagged plane may be null.
 */
package com.milelor.fwip.portal.misc.my_util.animation;

import com.milelor.fwip.portal.misc.my_util.Plane;
import com.milelor.fwip.portal.misc.my_util.WithDim;

import org.jetbrains.annotations.Nullable;

public record RenderedPlane(@Nullable WithDim<Plane> plane, double scale) {

    /**
     * Sentinel holding no plane and a scale of zero.
     */
    public static final RenderedPlane NONE = new RenderedPlane(null, 0);

}
