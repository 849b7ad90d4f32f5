package com.milelor.fwip.portal.misc.my_util;

import net.minecraft.world.phys.Vec3;

/**
 * A sphere by its center and radius.
 */
public record Sphere(Vec3 center, double radius) {
}
