package com.milelor.fwip.client.trap2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.trap.BurrowedDartEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The burrowing dart: it tilts, sinks nose down and spins itself into the ground while a small
 * mound of the soil it landed on swells up over it, then the mound stays.
 * <p>
 * Every state field is rewritten on each extract, including the soil, which is looked up from the
 * block under the entity every time.
 */
public final class BurrowedDartRenderer extends EntityRenderer<BurrowedDartEntity, BurrowedDartRenderer.State> {

    /** Length of the dig-in animation, in ticks. */
    public static final float DIG = 10.0F;

    /** The mound's full width at scale 1. */
    private static final float MOUND = 0.56F;

    /** One mound texture per soil kind, indexed by {@link #soil(BlockState)}. */
    private static final String[] SOILS = {"dirt", "sand", "red_sand", "gravel", "snow", "soul", "mud"};
    /**
     * Parallel to SOILS: the index soil() returns must equal the name's position in SOILS.
     */
    private static final Identifier[] MOUNDS = new Identifier[SOILS.length];

    static {
        for (int i = 0; i < SOILS.length; i++) {
            MOUNDS[i] = Fwip.id("textures/entity/burrow/mound_" + SOILS[i] + ".png");
        }
    }

    public static final class State extends EntityRenderState {

        DartType type = DartTypes.BURROWING;
        boolean barbed;
        /** Ticks since it burrowed - the whole timeline hangs off this one clock. */
        float age;
        /** Facing of the dart. */
        float yaw;
        /** Index into the mound textures, from {@link #soil(BlockState)}. */
        int soil;
    }

    public BurrowedDartRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BurrowedDartEntity e, State state, float partialTicks) {
        super.extractRenderState(e, state, partialTicks);
        state.type = e.dartType();
        state.barbed = e.barbed();
        // Clamped at 0 so a game time behind burrowedAt cannot run the timeline backwards;
        // partialTicks smooths motion between ticks.
        state.age = Math.max(0.0F, e.level().getGameTime() - e.burrowedAt() + partialTicks);
        state.yaw = e.getYRot();
        // The block just below the dart, looked up afresh every frame.
        state.soil = soil(e.level().getBlockState(BlockPos.containing(e.getX(), e.getY() - 0.05, e.getZ())));
    }

    /** Which mound texture fits the ground the dart landed on. */
    static int soil(BlockState s) {
        // Red sand is tested before the sand tag, which would otherwise claim it.
        if (s.is(Blocks.RED_SAND)) {
            return 2;
        }
        if (s.is(BlockTags.SAND)) {
            return 1;
        }
        if (s.is(Blocks.GRAVEL) || s.is(Blocks.SUSPICIOUS_GRAVEL) || s.is(Blocks.CLAY)) {
            return 3;
        }
        if (s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW)) {
            return 4;
        }
        if (s.is(Blocks.SOUL_SAND) || s.is(Blocks.SOUL_SOIL)) {
            return 5;
        }
        if (s.is(Blocks.MUD) || s.is(Blocks.MUDDY_MANGROVE_ROOTS)) {
            return 6;
        }
        return 0;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The dig runs for ages 0 to 10 and the mound starts at age 5, so the two overlap for
        // ticks 5 to 10.
        float t = state.age / DIG;
        if (t < 1.0F) {
            submitDig(state, t, poseStack, collector);
        }
        float m = moundScale(state.age);
        if (m > 0.0F) {
            submitMound(state, m, poseStack, collector);
        }
        super.submit(state, poseStack, collector, camera);
    }

    private static void submitDig(State state, float t, PoseStack poseStack, SubmitNodeCollector collector) {
        DartModels.Visual v = DartModels.get(state.type, state.barbed);

        // Columns 1, 2 and 3 of KEYS are pitch, lift and spin.
        float tilt = key(t, 1);
        float lift = key(t, 2);
        float spin = key(t, 3);

        poseStack.pushPose();
        poseStack.rotateDegrees(Axis.YP, 180.0F - state.yaw);
        poseStack.rotateDegrees(Axis.XP, -(90.0F - tilt)); // pointing down, then the dig's tilt
        float sunk = v.length() * DartModels.sinkFraction();
        // Lift is in sixteenths of a block; the final key's -15 pushes the dart a further 0.9375
        // in the same direction as the sink.
        poseStack.translate(0.0F, 0.0F, -sunk + lift / 16.0F);
        poseStack.rotateDegrees(Axis.ZP, spin);
        v.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor, false);
        poseStack.popPose();
    }

    /** The mound's size as an eased function of age. */
    static float moundScale(float age) {
        // Both joins are continuous: 1.15 at a = 0.8 and 1.0 at a = 1.2. Example: age 6.5 gives a
        // 0.65, f 0.5, scale 1.15 * 0.75 = 0.8625.
        float a = age / DIG;
        if (a < 0.5F) {
            return 0.0F;
        }
        if (a < 0.8F) { // swells up, overshooting
            float f = (a - 0.5F) / 0.3F;
            return 1.15F * (1.0F - (1.0F - f) * (1.0F - f));
        }
        if (a < 1.2F) { // settles back to full size
            float f = (a - 0.8F) / 0.4F;
            return Mth.lerp(f * f * (3.0F - 2.0F * f), 1.15F, 1.0F);
        }
        return 1.0F;
    }

    /** A flat quad of the soil texture on the ground, rotated to the dart's facing. */
    private static void submitMound(State state, float scale, PoseStack poseStack, SubmitNodeCollector collector) {
        // floorMod keeps any soil index, even a negative one, inside the array.
        RenderType type = RenderTypes.entityCutout(MOUNDS[Math.floorMod(state.soil, MOUNDS.length)]);
        float half = MOUND / 2.0F * scale;
        // Negated yaw in radians, so the quad turns with the dart's facing.
        float yaw = -state.yaw * (float) (Math.PI / 180.0);
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);
        int light = state.lightCoords;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            // Corners wound to face upward.
            float[][] c = {{-half, -half, 0.0F, 0.0F}, {-half, half, 0.0F, 1.0F},
                    {half, half, 1.0F, 1.0F}, {half, -half, 1.0F, 0.0F}};
            for (float[] p : c) {
                float x = p[0] * cos - p[1] * sin; // yaw rotation, about Y
                float z = p[0] * sin + p[1] * cos;
                // The small lift keeps the quad from z-fighting with the top face of the block
                // below.
                buffer.addVertex(pose, x, 0.012F, z).setColor(0xFFFFFFFF).setUv(p[2], p[3])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 1.0F, 0.0F);
            }
        });
    }

    /** Keyframed track over normalized time - pitch 35, dig to -10, settle 0, then spin. */
    private static float key(float t, int col) {
        // KEYS times must be ascending. Time before the first key clamps to it, and time past the
        // last holds the last values.
        if (t <= KEYS[0][0]) {
            return KEYS[0][col];
        }
        for (int i = 1; i < KEYS.length; i++) {
            if (t <= KEYS[i][0]) {
                float span = KEYS[i][0] - KEYS[i - 1][0];
                // Two keys at the same time make span 0; f is forced to 1 so the later key wins
                // outright.
                float f = span <= 0.0F ? 1.0F : (t - KEYS[i - 1][0]) / span;
                // Smoothstep between keys; the last segment eases in with a cube instead.
                f = i == KEYS.length - 1 ? f * f * f : f * f * (3.0F - 2.0F * f);
                return Mth.lerp(f, KEYS[i - 1][col], KEYS[i][col]);
            }
        }
        return KEYS[KEYS.length - 1][col];
    }

    //                  t     pitch  lift spin
    private static final float[][] KEYS = {
            {0.00F, 35.0F, 0.0F, 0.0F},
            {0.22F, -10.0F, 1.6F, 0.0F},
            {0.42F, 0.0F, 0.4F, 60.0F},
            {1.00F, 0.0F, -15.0F, 900.0F},
    };
}
