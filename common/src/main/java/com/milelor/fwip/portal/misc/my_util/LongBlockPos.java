/*
 * Immutable block position whose long coordinates can hold values beyond int range.
 */
package com.milelor.fwip.portal.misc.my_util;

public record LongBlockPos(long x, long y, long z) {
}
