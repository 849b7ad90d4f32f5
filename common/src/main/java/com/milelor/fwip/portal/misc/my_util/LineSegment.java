package com.milelor.fwip.portal.misc.my_util;

import net.minecraft.world.phys.Vec3;

/**
 * The straight segment between two points.
 */
public record LineSegment(Vec3 start, Vec3 end) {
}
