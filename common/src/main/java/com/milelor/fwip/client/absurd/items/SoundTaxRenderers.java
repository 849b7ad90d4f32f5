/*
 * Four entity renderers, each copying what it needs from its entity into a small State in
 * extractRenderState and then drawing from that State in submit. Cube and Sphere turn stored event
 * stamps into ticks-since-event with the shared now clock, and use large default values so a
 * missing event leaves the effect idle. Sphere alone keeps state across frames: a static map of
 * rolling orientations keyed by entity id, advanced on each extraction, pruned by tick() using a
 * frame counter, and emptied by clear().
 */
package com.milelor.fwip.client.absurd.items;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.client.text.ComicText;
import com.milelor.fwip.dart.behavior.absurd.items.FloatingNote;
import com.milelor.fwip.dart.behavior.absurd.items.PercussionCube;
import com.milelor.fwip.dart.behavior.absurd.items.RingingSphere;
import com.milelor.fwip.dart.behavior.absurd.items.SoundSpike;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renderers for the Sound Tax objects: percussion cube, sound spike, floating note and ringing sphere. */
public final class SoundTaxRenderers {
    private SoundTaxRenderers() {}

    static final Identifier CUBE = Fwip.id("sound_tax/cube");
    static final Identifier SPIKE = Fwip.id("sound_tax/spike");
    static final Identifier SPHERE = Fwip.id("sound_tax/sphere");
    /** One texture per drum: bass drum, snare, hat. */
    static final Identifier[] CUBE_TEX = { Fwip.id("textures/entity/sound_tax/cube_bass_drum.png"), Fwip.id("textures/entity/sound_tax/cube_snare.png"), Fwip.id("textures/entity/sound_tax/cube_hat.png") };
    static final Identifier SPIKE_TEX = Fwip.id("textures/entity/sound_tax/spike.png");
    static final Identifier SPHERE_TEX = Fwip.id("textures/entity/sound_tax/ringing_sphere.png");
    /** The three note shapes: eighth, beamed, quarter. */
    static final Identifier[] NOTE_TEX = { Fwip.id("textures/entity/sound_tax/note_eighth.png"), Fwip.id("textures/entity/sound_tax/note_beamed.png"), Fwip.id("textures/entity/sound_tax/note_quarter.png") };
    static final Component DONG = ComicText.of("fwip.comic.dong");
    /**
     * Packed light with both the block and sky halves at their maximum, so whatever uses it
     * ignores world lighting.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    /**
     * This is the same clock the stamps use: the low 30 bits of game time plus 1, plus
     * partialTick. It is 0 with no level loaded. It is kept in double so ticks since a stamp
     * stay exact.
     */
    static double now(float partialTick) {
        // Example: game time 0x40000005 masks to 5, plus 1 gives 6, and partialTick 0.5 gives 6.5;
        // a stamp of 4 is then 2.5 ticks old.
        final ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0D : (level.getGameTime() & 0x3FFFFFFFL) + 1 + (double) partialTick;
    }

    /** Percussion cube: pops in, tumbles while airborne and squashes when struck. */
    public static final class Cube extends EntityRenderer<PercussionCube, Cube.State> {

        /**
         * Each State is refilled by extractRenderState before submit reads it; struck stays 100
         * (well past the 8-tick squash) when no strike is recorded.
         */
        public static final class State extends EntityRenderState {
            int drum = 0;
            float struck = 100F, spin, age;
        }

        public Cube(final EntityRendererProvider.Context context) {
            super(context);
            this.shadowRadius = 0.15F;
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(final PercussionCube entity, final State state, final float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            // Clamped so it is always a valid index into the three-entry CUBE_TEX.
            state.drum = Mth.clamp(entity.drum(), 0, 2);
            final int struck = entity.struckTime();
            // A stamp of 0 means no strike; a stamp taken on the now clock is at least 1.
            state.struck = struck == 0 ? 100F : (float) (now(partialTick) - struck);
            state.age = entity.tickCount + partialTick;
            // 18 degrees per tick while airborne; landing snaps the tumble back to 0 rather than
            // easing it.
            state.spin = entity.onGround() ? 0F : (entity.tickCount + partialTick) * 18F;
        }

        @Override
        public void submit(final State state, final PoseStack poses, final SubmitNodeCollector collector,
                           final CameraRenderState camera) {
            poses.pushPose();
            // Age 0 gives 0 and age 5 or more gives 1, with an overshoot in between from the
            // outBack factor.
            final float grow = Ease.outBack(Ease.clamp01(state.age / 5F), 2F); // the pop-in
            // The squash only plays for the first 8 ticks after a strike; at 4 ticks it reads
            // impactSquash(0.5).
            final float hit = state.struck < 8F ? Ease.impactSquash(state.struck / 8F) : 0F;
            poses.translate(0, 0.15F, 0);
            poses.rotate(Axis.YP.rotationDegrees(state.spin * 0.7F));
            poses.rotate(Axis.XP.rotationDegrees(state.spin));
            // At full impact (hit 1) the cube becomes 1.35 wide, 0.6 tall and 1.35 deep, times
            // grow.
            poses.scale(grow * (1 + hit * 0.35F), grow * (1 - hit * 0.4F), grow * (1 + hit * 0.35F));
            // Done after the scale, so the rotations and scale pivot around model point (0.5,
            // 0.15, 0.5), which the first translate lifted to 0.15 above the entity's feet.
            poses.translate(-0.5F, -0.15F, -0.5F);
            FwipModels.getOrMissing(CUBE, 5F).submit(poses, collector, RenderTypes.entityCutout(CUBE_TEX[state.drum]),
                    null, false, null, state.lightCoords, OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
            poses.popPose();
            // Called after popPose so the base renderer works from the entity's own pose, not the
            // tumbled one.
            super.submit(state, poses, collector, camera);
        }
    }

    /** Sound spike: pulses in length, sways while stuck, drawn full bright with an emissive layer. */
    public static final class Spike extends EntityRenderer<SoundSpike, Spike.State> {

        public static final class State extends EntityRenderState {
            float yaw, pitch, age;
            boolean stuck;
        }

        public Spike(final EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(final SoundSpike entity, final State state, final float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            state.yaw = entity.getYRot(partialTick);
            state.pitch = entity.getXRot(partialTick);
            state.stuck = entity.isStuck();
            state.age = entity.tickCount + partialTick;
        }

        @Override
        public void submit(final State state, final PoseStack poses, final SubmitNodeCollector collector,
                           final CameraRenderState camera) {
            poses.pushPose();
            poses.translate(0, 0.125F, 0);
            // A half turn on top of the interpolated yaw, then pitch about X.
            poses.rotate(Axis.YP.rotationDegrees(180 + state.yaw));
            poses.rotate(Axis.XP.rotationDegrees(state.pitch));
            if (state.stuck) { // stuck: a small sway that fades out over each 40-tick cycle
                // The cycle runs on entity age, not time since sticking: settle is 1 at age 0, 0.5
                // at age 20, near 0 just before 40, then jumps back to 1.
                final float settle = Math.max(0F, 1F - (state.age % 40F) / 40F);
                poses.rotate(Axis.YP.rotationDegrees(Mth.sin(state.age * 1.7F) * 4F * settle));
            }
            // Oscillates between 0.65 and 0.75 of the model's size.
            final float length = 0.7F + Mth.sin(state.age * 0.9F) * 0.05F;
            poses.scale(length, length, length);
            poses.translate(-0.5F, -0.5F, -0.2F);
            // FULL_BRIGHT replaces state.lightCoords, and a translucent emissive type is passed
            // where Cube passes null, so the spike draws lit regardless of surroundings.
            FwipModels.getOrMissing(SPIKE, 4F).submit(poses, collector,
                    RenderTypes.entityCutout(SPIKE_TEX), RenderTypes.entityTranslucentEmissive(SPIKE_TEX),
                    true, null, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
            poses.popPose();
            super.submit(state, poses, collector, camera);
        }
    }

    /** Floating note: a camera-facing, full-bright quad that pops in, rocks and pulses. */
    public static final class Note extends EntityRenderer<FloatingNote, Note.State> {

        public static final class State extends EntityRenderState {
            int shape;
            float age;
            float fade;
        }

        public Note(final EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(final FloatingNote entity, final State state, final float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            state.shape = Mth.clamp(entity.shape(), 0, 2);
            state.age = entity.tickCount + partialTick;
            // Always 1 here, so the note's alpha is always 255.
            state.fade = 1F;
        }

        @Override
        public void submit(final State state, final PoseStack poses, final SubmitNodeCollector collector,
                           final CameraRenderState camera) {
            poses.pushPose();
            poses.translate(0, 0.25F, 0);
            // Billboard: the following Z rock of up to 12 degrees either way happens in the
            // camera's screen plane.
            poses.rotate(camera.orientation);
            poses.rotate(Axis.ZP.rotationDegrees(Mth.sin(state.age * 0.15F) * 12F));
            final float pop = Ease.outBack(Ease.clamp01(state.age / 6F), 2.2F);
            final float bob = pop * (1 + Mth.sin(state.age * 0.35F) * 0.06F);
            // s is the half size; fully popped with no pulse the quad is 0.56 blocks across, and
            // the pulse adds or removes up to 6%.
            final float s = 0.28F * bob;
            final int color = ARGB.color((int) (255 * state.fade), 255, 255, 255);
            collector.submitCustomGeometry(poses, RenderTypes.entityTranslucentEmissive(NOTE_TEX[state.shape]),
                    (pose, buffer) -> quad(buffer, pose, s, color));
            poses.popPose();
            super.submit(state, poses, collector, camera);
        }
    }

    /**
     * Corners run counterclockwise from bottom-left; the bottom edge takes v=1 so the texture
     * reads upright, and the normal faces +Z, toward the camera after the billboard rotation.
     */
    static void quad(final VertexConsumer buffer, final PoseStack.Pose pose, final float s, final int color) {
        vertex(buffer, pose, -s, -s, 0, 1, color);
        vertex(buffer, pose, s, -s, 1, 1, color);
        vertex(buffer, pose, s, s, 1, 0, color);
        vertex(buffer, pose, -s, s, 0, 0, color);
    }

    static void vertex(final VertexConsumer buffer, final PoseStack.Pose pose, final float x, final float y,
                       final float u, final float v, final int color) {
        buffer.addVertex(pose, x, y, 0).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(pose, 0, 0, 1);
    }

    /** Ringing sphere: rolls along its path, shivers when struck and shows a rising "dong". */
    public static final class Sphere extends EntityRenderer<RingingSphere, Sphere.State> {

        /**
         * Rolling needs the previous position, which a fresh State lacks; seen stays false until
         * the first sample so the first frame does not roll from the origin.
         */
        private static final class Roll { // persistent orientation, keyed by entity id; stale rolls are pruned
            final Quaternionf q = new Quaternionf();
            double x, z;
            boolean seen;
            int lastFrame;
        }

        /**
         * Static, so all Sphere renderer instances share one map and one frame counter; frame only
         * advances in tick().
         */
        private static final Int2ObjectOpenHashMap<Roll> ROLLS = new Int2ObjectOpenHashMap<>();
        private static int frame;

        public static final class State extends EntityRenderState {
            final Quaternionf roll = new Quaternionf();
            float size;
            float age;
            float ring = 100F, fade = 1;
        }

        // reused by extraction to avoid per-frame allocation
        private final Vector3f axis = new Vector3f();
        private final Quaternionf step = new Quaternionf();

        public Sphere(final EntityRendererProvider.Context context) {
            super(context);
            this.shadowRadius = 1F;
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        /**
         * A roll stamped at frame 0 survives the check at 400 (difference exactly 400) and is
         * removed at 600.
         */
        static void tick() { // every 200 frames, drop rolls not updated for 400 frames
            frame++;
            if (frame % 200 == 0) ROLLS.int2ObjectEntrySet().removeIf(e -> frame - e.getValue().lastFrame > 400);
        }

        /**
         * Every sphere then restarts from the identity orientation with seen false.
         */
        static void clear() {
            ROLLS.clear();
        }

        @Override
        public void extractRenderState(final RingingSphere entity, final State state, final float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            state.size = entity.size();
            state.age = entity.tickCount + partialTick;
            final int ring = entity.ringTime();
            state.ring = ring == 0 ? 100F : (float) (now(partialTick) - ring);
            // total is at least 1; with total 100 at tick 90 remaining is 10 and fade is 0.5.
            final int total = Math.max(1, entity.totalLife());
            final float remaining = total - (entity.tickCount + partialTick);
            state.fade = Ease.clamp01(remaining / 20F); // fade out over the last 20 ticks of life
            // Roll along the interpolated horizontal path: turn by distance / radius about the
            // horizontal axis perpendicular to the movement.
            final Roll roll = ROLLS.computeIfAbsent(entity.getId(), k -> new Roll());
            final double x = Mth.lerp(partialTick, entity.xo, entity.getX()), z = Mth.lerp(partialTick, entity.zo, entity.getZ());
            if (roll.seen) {
                // Distance is horizontal only, between this frame's and the last sampled
                // interpolated position.
                final double dx = x - roll.x, dz = z - roll.z, distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > 1.0E-5 && distance < 4) { // skip negligible moves and teleport-sized jumps
                    final float radius = Math.max(0.1F, state.size * 0.5F);
                    // (dz, 0, -dx) is horizontal and perpendicular to the motion, so the sphere
                    // turns as if rolling forward.
                    axis.set((float) dz, 0, (float) -dx).normalize();
                    // Angle in radians is distance over radius: size 1 gives radius 0.5, so a 0.25
                    // move turns 0.5 rad; premul applies the step in world space on top of the
                    // rotation so far.
                    roll.q.premul(this.step.rotationAxis((float) (distance / radius), this.axis));
                }
            }
            // Updated even when the move was skipped, so after a large jump the next frame rolls
            // only from the new spot.
            roll.x = x;
            roll.z = z;
            roll.seen = true;
            roll.lastFrame = frame;
            state.roll.set(roll.q);
        }

        @Override
        public void submit(final State state, final PoseStack poses, final SubmitNodeCollector collector,
                           final CameraRenderState camera) {
            final float radius = state.size / 2F;
            // hit falls linearly from 1 at the strike to 0 at 14 ticks; the shiver starts at 0
            // because sin(0) is 0.
            final float hit = state.ring < 14F ? 1 - state.ring / 14F : 0F;
            final float scale = hit * Mth.sin(state.ring * 3.1F) * 0.035F; // shiver after a strike, dying out over 14 ticks
            final float pop = Ease.outBack(Ease.clamp01(state.age / 8F), 1.6F) * state.fade;
            // Returning here also skips the dong text and the base renderer's submit.
            if (pop <= 0.001F) return; // nothing visible to draw
            poses.pushPose();
            // Lifts the pivot by the radius; with the later scale and shift, model point (0.5, 1,
            // 0.5) lands on that pivot.
            poses.translate(0, radius, 0);
            poses.rotate(state.roll); // persistent rolling orientation, keyed by entity id (extractRenderState)
            poses.scale(radius * pop * (1 + scale), radius * pop * (1 + scale), radius * pop * (1 + scale));
            poses.translate(-0.5F, -1, -0.5F);
            final int alpha = (int) (255 * state.fade);
            // Translucent only while fading, with the alpha carried in the tint; cutout otherwise.
            FwipModels.getOrMissing(SPHERE, 32F).submit(poses, collector,
                    state.fade < 0.999F ? RenderTypes.entityTranslucent(SPHERE_TEX) : RenderTypes.entityCutout(SPHERE_TEX),
                    null, false, null, state.lightCoords, OverlayTexture.NO_OVERLAY, ARGB.color(alpha, 255, 255, 255), state.outlineColor);
            poses.popPose();
            // The text lasts 16 ticks, two longer than the shiver.
            if (state.ring < 16F) dong(state, poses, collector, camera);
            super.submit(state, poses, collector, camera);
        }

        private void dong(final State state, final PoseStack poses, final SubmitNodeCollector collector,
                          final CameraRenderState camera) {
            final float t = state.ring / 16F;
            // Linear fade: ring 12 gives t 0.75 and alpha 63; alpha drops to 4 or below near ring
            // 15.75.
            final int alpha = Mth.clamp((int) (255 * (1 - t)), 0, 255);
            if (alpha <= 4) return; // practically invisible: skip the text
            poses.pushPose();
            // Starts 0.3 above the sphere's top and climbs 0.5 blocks over the 16 ticks.
            poses.translate(0, state.size + 0.3F + t * 0.5F, 0); // rises above the sphere
            poses.rotate(camera.orientation);
            final float pop = 0.03F * Ease.outBack(Ease.clamp01(state.ring / 5F), 2.2F);
            // The negated Y scale flips the text so it reads upright; its size pops in over the
            // first 5 ticks.
            poses.scale(pop, -pop, pop);
            ComicText.submit(poses, collector, DONG, ARGB.color(alpha, 0xFF, 0xC8, 0x5A), FULL_BRIGHT);
            poses.popPose();
        }
    }
}
