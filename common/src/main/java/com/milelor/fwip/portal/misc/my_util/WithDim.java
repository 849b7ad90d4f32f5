/*
 * Pairs any value with the dimension key of the level it belongs to.
 */
package com.milelor.fwip.portal.misc.my_util;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WithDim<T>(ResourceKey<Level> dimension, T value) {
}
