/*
 * Boolean test over three int coordinates, whose parameters are named chunk X, Y and Z.
 */
package com.milelor.fwip.portal.misc.my_util;

public interface TriIntPredicate {
    boolean test(int chunkX, int chunkY, int chunkZ);
}
