package com.milelor.fwip.stuck;

import com.milelor.fwip.registry.FwipTags;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.phys.Vec3;

/**
 * Turns a hit point into a {@link BodyPart}, either from the hit's position relative to the bounding box or, for the
 * ender dragon, from the segment that was hit.
 */
public final class BodyParts {
    private BodyParts() { }

    /**
     * Resolves a hit into a body part of {@code entity}. {@code localPos} is the hit in the entity's body-local frame,
     * as {@link StuckDarts#toLocal} returns it.
     *
     * <p>Tall entities are split by height into head, arms, body and legs; other entities by forward offset and height
     * into head, tail, legs and body. Flying entities report wings for hits far out to the side.
     */
    public static BodyPart resolve(LivingEntity entity, Vec3 localPos) {
        // These floors keep the divisions below finite for boxes of zero height or width.
        double height = Math.max(0.1, entity.getBbHeight());
        double halfWidth = Math.max(0.05, entity.getBbWidth() * 0.5);
        /* Height as a fraction of the box, side and forward as fractions of the half-width. */
        double fy = Mth.clamp(localPos.y / height, 0.0, 1.0);
        // Positive side is the entity's left, as in StuckDarts.pointOnPart.
        double side = Mth.clamp(localPos.x / halfWidth, -1.0, 1.0);
        double fore = Mth.clamp(localPos.z / halfWidth, -1.0, 1.0);
        // Wings are tested before the height split, so on a flying entity they win over arms.
        boolean winged = entity.is(FwipTags.FLYING);

        /* Far out to the side on a flying entity: a wing. */
        if (winged && Math.abs(side) > 0.75)
            return side > 0 ? BodyPart.LEFT_WING : BodyPart.RIGHT_WING;
        /* Upright bodies: split by height. */
        if (height > entity.getBbWidth() * 1.4) {
            // For a box 1.8 tall and 0.6 wide, the head starts above 1.368 and the legs end below
            // 0.756. Arms are hits more than 0.165 off centre.
            if (fy > 0.76)
                return BodyPart.HEAD;
            if (fy < 0.42)
                return side >= 0 ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
            return Math.abs(side) > 0.55 ? (side > 0 ? BodyPart.LEFT_ARM : BodyPart.RIGHT_ARM) : BodyPart.BODY;
        }

        /* Long bodies: head at the front, tail at the back. */
        if (fore > 0.55 && fy > 0.4)
            return BodyPart.HEAD;
        if (fore < -0.75 && fy > 0.35)
            return BodyPart.TAIL;

        // A low hit at the front or back also lands here, since head and tail both need some
        // height.
        if (fy < 0.33)
            return side >= 0 ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
        return BodyPart.BODY;
    }

    /** The body part of an ender-dragon segment, taken from the segment's name. */
    public static BodyPart ofDragonPart(EnderDragon dragon, EnderDragonPart segment) {
        return switch (segment.name) {
            case "head" -> BodyPart.HEAD;
            case "neck" -> BodyPart.NECK;
            case "tail" -> BodyPart.TAIL;
            // The side comes from the wing segment's centre, not from the exact hit point.
            case "wing" -> StuckDarts.toLocal(dragon, segment.position()).x < 0 ? BodyPart.LEFT_WING : BodyPart.RIGHT_WING;
            // Any other segment name, including the body, counts as BODY.
            default -> BodyPart.BODY;
        };
    }
}
