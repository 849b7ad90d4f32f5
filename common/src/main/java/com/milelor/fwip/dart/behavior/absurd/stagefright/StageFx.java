/*
 * Holds the identifiers of three Stage Fright visual effects, a mob splat, a slam crack and a
 * bouquet, each built with Fwip.id.
 */
package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.Fwip;

import net.minecraft.resources.Identifier;

/** Identifiers of Stage Fright's visual effects. */
public final class StageFx {
    private StageFx() {}

    public static final Identifier SPLAT_MOB = Fwip.id("stage_splat_mob");
    public static final Identifier SLAM_CRACK = Fwip.id("stage_slam_crack");
    public static final Identifier BOUQUET = Fwip.id("stage_bouquet");
}
