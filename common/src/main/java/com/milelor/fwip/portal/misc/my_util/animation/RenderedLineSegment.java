/*
 * Line segment tagged with its dimension, plus a scale factor; the tagged segment may be null.
 */
package com.milelor.fwip.portal.misc.my_util.animation;

import com.milelor.fwip.portal.misc.my_util.LineSegment;
import com.milelor.fwip.portal.misc.my_util.WithDim;

import org.jetbrains.annotations.Nullable;

public record RenderedLineSegment(@Nullable WithDim<LineSegment> lineSegment, double scale) {

    /**
     * Sentinel holding no segment and a scale of zero.
     */
    public static final RenderedLineSegment EMPTY = new RenderedLineSegment(null, 0);

}
