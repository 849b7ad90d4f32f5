package com.milelor.fwip.pull;

import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.stuck.StuckDart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Everything the pull machinery needs.
 *
 * <p>{@code puller} may be null.
 */
public record PullContext(ServerLevel level, LivingEntity host, @Nullable LivingEntity puller,
                          StuckDart dart, DartBehavior behavior, double reduceFactor, boolean byPlayer) {
}
