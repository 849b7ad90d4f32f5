/*
 * Immutable record bundling a double t with a hit position and surface normal vector.
 */
package com.milelor.fwip.portal.misc.my_util;

import net.minecraft.world.phys.Vec3;

public record RayTraceResult(double t, Vec3 hitPos, Vec3 surfaceNormal) {
}
