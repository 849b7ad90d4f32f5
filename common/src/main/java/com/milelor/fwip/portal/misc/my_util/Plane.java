package com.milelor.fwip.portal.misc.my_util;

import net.minecraft.world.phys.Vec3;

/**
 * A plane through {@code pos} facing {@code normal}.
 */
public record Plane(Vec3 pos, Vec3 normal) {
}
