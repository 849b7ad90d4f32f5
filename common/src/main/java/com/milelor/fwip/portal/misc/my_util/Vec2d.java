/*
 * Immutable pair of double x and y values, with record equality and hashing.
 */
package com.milelor.fwip.portal.misc.my_util;

public record Vec2d(double x, double y) {}
