/*
 * Supplies two item model renderers that draw a mob inside the item slot's unit cube. Each comes
 * from a field-less unbaked record whose MAP_CODEC is registered by id, and baking just builds the
 * renderer. At draw time, extractArgument reads a data component from the stack and submit
 * receives it. Cocoon falls back to the small size when the component is absent and draws through
 * AmberCocoonRenderer. PocketedMob draws nothing without data or without a frozen mob from
 * FrozenMobs.
 */
package com.milelor.fwip.client.trap2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;
import com.milelor.fwip.dart.behavior.trap.AmberDart;
import com.milelor.fwip.dart.behavior.trap.AmberMob;
import com.milelor.fwip.registry.FwipComponents;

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
 * The client-only special item renderers: the amber cocoon and the pocketed mob.
 */
public final class Trap2ItemRenderers {
    private Trap2ItemRenderers() {
    }

    /**
     * The amber cocoon in item form, scaled to fit the unit slot.
     */
    public static final class Cocoon implements SpecialModelRenderer<AmberMob> {
        @Override
        public void submit(@Nullable AmberMob data, PoseStack poseStack, SubmitNodeCollector collector,
                int light, int overlay, boolean hasFoil, int outline) {
            // A stack without the amber component still draws a small cocoon, and drawCocoon
            // receives the null data.
            AmberMob.Size size = data != null ? data.size() : AmberMob.Size.SMALL;
            // Fits the larger of width and height into one unit; e.g. width 2, height 3 gives s =
            // 1/3, so the cocoon ends up 2/3 wide and 1 tall.
            float s = 1.0F / Math.max(size.width, size.height);
            poseStack.pushPose();
            // Center the scaled footprint in the slot.
            poseStack.translate(0.5F - size.width * s / 2.0F, 0.0F, 0.5F - size.width * s / 2.0F);
            // The offset is applied before the scale, so it is in slot units; with width 2 and s =
            // 1/3 it is 0.5 - 1/3 = 1/6 on X and Z. Width is used for both axes, so the footprint
            // is treated as square.
            poseStack.scale(s, s, s);
            AmberCocoonRenderer.drawCocoon(data, size, poseStack, collector, light);
            poseStack.popPose();
        }

        public void getExtents(Consumer<Vector3fc> output) {
            // Emits the eight corners of the unit cube: bit 0 of i picks x, bit 1 picks y, bit 2
            // picks z; e.g. i = 5 gives (1, 0, 1).
            for (int i = 0; i < 8; i++) {
                output.accept(new Vector3f(i & 1, (i >> 1) & 1, (i >> 2) & 1));
            }
        }

        @Override
        public @Nullable AmberMob extractArgument(ItemStack stack) {
            return stack.get(AmberDart.AMBER_MOB.get());
        }

        public record Unbaked() implements SpecialModelRenderer.Unbaked<AmberMob> {
            /**
             * MapCodec.unit decodes to a fresh Unbaked without reading any fields, so the model
             * entry needs only its type id.
             */
            public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(Unbaked::new);

            public SpecialModelRenderer<AmberMob> bake(SpecialModelRenderer.BakingContext context) {
                return new Cocoon();
            }

            public MapCodec<Unbaked> type() {
                return MAP_CODEC;
            }
        }
    }

    /**
     * One fixed pose is shared by every pocketed mob, so FrozenMobs.get receives the same pose on
     * each draw.
     */
    private static final AmberMob.Pose PEEK_POSE = new AmberMob.Pose(-28.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    // Where the peeking mob stands in the slot, and the size it is scaled to.
    private static final float PEEK_X = 0.38F, PEEK_Y = 0.5F, PEEK_Z = 0.56F, PEEK_SIZE = 0.38F;

    /** The pocketed mob peeking out of the slot. */
    public static final class PocketedMob implements SpecialModelRenderer<TypedEntityData<EntityType<?>>> {
        @Override
        public void submit(@Nullable TypedEntityData<EntityType<?>> data, PoseStack poseStack,
                SubmitNodeCollector collector, int light, int overlay, boolean hasFoil, int outline) {
            if (data == null) {
                return;
            }
            // Null when FrozenMobs yields no frozen mob for this data and pose; nothing is then
            // drawn.
            FrozenMobs.Frozen f = FrozenMobs.get(data, PEEK_POSE);
            if (f == null) {
                return;
            }
            // Scales the larger of width and height to PEEK_SIZE, with a 0.2 floor that caps small
            // mobs at 1.9x; e.g. width 0.6, height 1.8 gives s = 0.38 / 1.8 ≈ 0.21.
            float s = PEEK_SIZE / Math.max(0.2F, Math.max(f.width(), f.height()));
            poseStack.pushPose();
            // Translating first makes the tilt and scale act about the anchor point rather than
            // the slot corner.
            poseStack.translate(PEEK_X, PEEK_Y, PEEK_Z);
            // Slight tilt about the X axis.
            poseStack.rotateDegrees(Axis.XP, 8.0F);
            poseStack.scale(s, s, s);
            FrozenMobs.submit(f, poseStack, collector, light);
            poseStack.popPose();
        }

        public void getExtents(Consumer<Vector3fc> output) {
            // Reports a PEEK_SIZE cube standing on PEEK_Y: x 0.19 to 0.57, y 0.5 to 0.88, z 0.37
            // to 0.75. It ignores the tilt and the mob's real shape.
            output.accept(new Vector3f(PEEK_X - PEEK_SIZE / 2, PEEK_Y, PEEK_Z - PEEK_SIZE / 2));
            output.accept(new Vector3f(PEEK_X + PEEK_SIZE / 2, PEEK_Y + PEEK_SIZE, PEEK_Z + PEEK_SIZE / 2));
        }

        @Override
        public @Nullable TypedEntityData<EntityType<?>> extractArgument(ItemStack stack) {
            // Null when the stack lacks the pocketed mob component, which makes submit return
            // early.
            return stack.get(FwipComponents.POCKETED_MOB.get());
        }

        public record Unbaked() implements SpecialModelRenderer.Unbaked<TypedEntityData<EntityType<?>>> {
            public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(Unbaked::new);

            public SpecialModelRenderer<TypedEntityData<EntityType<?>>> bake(SpecialModelRenderer.BakingContext context) {
                // Each bake returns a new renderer; the renderer keeps no fields of its own.
                return new PocketedMob();
            }

            public MapCodec<Unbaked> type() {
                return MAP_CODEC;
            }
        }
    }
}
