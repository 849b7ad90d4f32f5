/*
 * Callback taking three 3D points a, b and c as nine separate double arguments.
 */
package com.milelor.fwip.portal.misc.my_util;

@FunctionalInterface
public interface TriangleConsumer {
    void accept(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz);
}
