/*
 * Tests an axis-aligned box given as double minimum and maximum corner coordinates.
 */
package com.milelor.fwip.portal.misc.my_util;

public interface BoxPredicate {
    /**
     * Rejects every box.
     */
    BoxPredicate nonePredicate = (minX, minY, minZ, maxX, maxY, maxZ) -> false;

    boolean test(
        double minX, double minY, double minZ,
        double maxX, double maxY, double maxZ);
}
