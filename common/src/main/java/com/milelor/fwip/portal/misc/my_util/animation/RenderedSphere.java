/*
 * Sphere tagged with its dimension, plus an orientation quaternion and a scale factor; the tagged
 * sphere may be null.
 */
package com.milelor.fwip.portal.misc.my_util.animation;

import com.milelor.fwip.portal.misc.my_util.DQuaternion;
import com.milelor.fwip.portal.misc.my_util.Sphere;
import com.milelor.fwip.portal.misc.my_util.WithDim;

import org.jetbrains.annotations.Nullable;

public record RenderedSphere(@Nullable WithDim<Sphere> sphere, DQuaternion orientation, double scale) {

    /**
     * Sentinel holding no sphere, the identity orientation and a scale of zero.
     */
    public static final RenderedSphere NONE = new RenderedSphere(null, DQuaternion.identity, 0);

}
