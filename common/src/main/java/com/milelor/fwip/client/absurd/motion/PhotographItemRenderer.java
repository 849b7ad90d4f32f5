package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;
import com.milelor.fwip.client.trap2.FrozenMobs;
import com.milelor.fwip.dart.behavior.absurd.motion.AbsurdMotion;
import com.milelor.fwip.dart.behavior.absurd.motion.Photo;
import com.milelor.fwip.dart.behavior.trap.AmberMob;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Draws the first mob stored on a photograph item, flattened onto the card.
 */
public final class PhotographItemRenderer implements SpecialModelRenderer<PhotographItemRenderer.Shown> {
    /** The frame's front, in block units, facing the holder (+z). */
    private static final float CX = 0.46875f;
    /**
     * MID_Y is the window's middle, 0.4375 + 0.15625 = 0.59375, so the mob turns about that point.
     */
    private static final float GROUND = 0.4375f;
    private static final float MID_Y = GROUND + 0.15625f;
    /**
     * Halfway through the card's thickness, which runs from 0.51875 to 0.55875.
     */
    private static final float Z = 0.53875f;

    /** The picture window's size, in block units. */
    private static final float WIN_W = 0.5f;
    private static final float WIN_H = 0.375f;

    /** A still, turned pose for the shown mob. */
    private static final AmberMob.Pose POSE = new AmberMob.Pose(-30f, -10f, 0f, 0f, 0f, 0f);

    /** What a photograph shows: its first mob and its rotation in quarter turns. */
    public record Shown(TypedEntityData<EntityType<?>> mob, int rotation) {}

    @Override
    public void submit(@Nullable Shown shown, PoseStack poseStack, SubmitNodeCollector collector,
            int light, int overlay, boolean hasFoil, int outline) {
        if (shown == null) {
            return;
        }
        // Nothing is drawn if the mob cannot be frozen.
        FrozenMobs.Frozen f = FrozenMobs.get(shown.mob(), POSE);
        if (f == null) {
            return;
        }
        // Big enough to read, small enough to leave standing room on the sheet.
        float fit = Math.min(0.30f / Math.max(0.2f, f.height()), 0.35f / Math.max(0.2f, f.width()));

        poseStack.pushPose();
        poseStack.translate(CX, MID_Y, Z);
        // Turn by the photograph's rotation, in quarter turns.
        poseStack.rotateDegrees(Axis.ZP, -90f * (shown.rotation() & 3));
        // Stand the feet on the sheet.
        poseStack.translate(0f, -0.15625f, 0f);
        // Flatten it almost onto the card.
        poseStack.scale(fit, fit, fit * 0.05f);
        FrozenMobs.submit(f, poseStack, collector, light);
        poseStack.popPose();
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        // The card's bounds.
        output.accept(new Vector3f(0.21875f, GROUND, 0.51875f));
        // 0.5 wide, centred on CX, and 0.375 high from GROUND, matching the window size.
        output.accept(new Vector3f(0.71875f, GROUND + 0.375f, 0.55875f));
    }

    @Override
    public @Nullable Shown extractArgument(ItemStack stack) {
        Photo.Item d = stack.get(AbsurdMotion.PHOTO.get());
        // Null when the stack has no photograph data or no mobs. Only the first mob is shown.
        return d == null || d.looks().isEmpty() ? null : new Shown(d.looks().get(0), d.rotation());
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<Shown> {
        /**
         * No fields, so the codec reads and writes nothing.
         */
        public static final MapCodec<PhotographItemRenderer.Unbaked> MAP_CODEC =
                MapCodec.unit(PhotographItemRenderer.Unbaked::new);

        @Override
        public SpecialModelRenderer<Shown> bake(SpecialModelRenderer.BakingContext context) {
            return new PhotographItemRenderer();
        }

        @Override
        public MapCodec<PhotographItemRenderer.Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
