/*
 * Float variant of the box test, taking minimum and maximum corner coordinates.
 */
package com.milelor.fwip.portal.misc.my_util;

public interface BoxPredicateF {
    /**
     * Rejects every box.
     */
    BoxPredicateF nonePredicate = (minX, minY, minZ, maxX, maxY, maxZ) -> false;

    boolean test(
        float minX, float minY, float minZ,
        float maxX, float maxY, float maxZ);
}
