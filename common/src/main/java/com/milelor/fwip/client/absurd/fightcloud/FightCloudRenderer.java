/*
 * Draws a fight cloud as a tumbling ball of camera-facing puff sprites, with fighters' limbs
 * poking out of its surface, comic star words around it and optional debug tags. Each frame,
 * extractRenderState copies the cloud's phase, seed, radius, roll and its client-side CloudView
 * from FightCloudClient.VIEWS into a State, plus trail endpoints while the cloud is forming.
 * submit then turns the phase into a growth factor (forming) or a burst factor (bursting) and
 * passes both to submitBall, then submitPokes, then submitStars. The CloudView is shared across
 * frames: submitBall caches its PuffLayout there, and the static WORDS map caches built text
 * components.
 */
package com.milelor.fwip.client.absurd.fightcloud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.debug.DebugOverlay;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.client.text.ComicText;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloud;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudDart;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** A roiling ball of cartoon-puff clusters. */
public final class FightCloudRenderer
        extends EntityRenderer<FightCloud, FightCloudRenderer.State> {
    /** Puff textures, one geometry pass each. */
    static final Identifier[] PUFFS = new Identifier[6];
    /**
     * Star textures, indexed directly by star.shape() in submitStars, so a shape outside 0..3
     * throws.
     */
    static final Identifier[] STARS = new Identifier[4];

    static {
        for (int i = 0; i < PUFFS.length; i++) {
            PUFFS[i] = Fwip.id("textures/entity/fight_cloud/puff_" + i + ".png");
        }
        for (int i = 0; i < STARS.length; i++) {
            STARS[i] = Fwip.id("textures/entity/fight_cloud/star_" + i + ".png");
        }
    }

    /**
     * Light value used for stars, words and debug tags in place of the cloud's sampled light, so
     * they keep one brightness wherever the cloud is.
     */
    private static final int FULL_BRIGHT = 0x00F0_00F0;
    private static final int WORD_COLOR = 0xFFE2_3A22; // hero lettering, opaque

    /**
     * Lettering cache keyed by the star's word key; an entry is built once by ComicText.of, then
     * reused on every frame and never removed.
     */
    private static final Map<String, MutableComponent> WORDS = new HashMap<>();

    /**
     * Per-frame snapshot that extractRenderState fills and submit and its helpers read; it is
     * reused between frames, which is why the trail array below only ever grows.
     */
    public static final class State extends EntityRenderState {
        int cloudId;
        /**
         * 0 while forming, 1 while brawling, 2 while bursting, as the debug labels name them.
         */
        int phase;
        int seed;
        int fighters;
        float radius;
        float phaseAge;
        float partialTick;
        /**
         * Tumble angle, interpolated between ticks; rollX and rollZ are the horizontal axis it
         * turns about.
         */
        float roll;
        float rollX;
        float rollZ;
        /**
         * Game time in ticks; adding partialTick gives the smooth clock t that drives every
         * animation here.
         */
        long now;

        boolean localInside;
        /**
         * Null when the client holds no view for this cloud, in which case submit draws only the
         * base renderer's output.
         */
        FightCloudClient.@Nullable CloudView view;

        /** Trails, packed current x, y, z then start x, y, z, per fighter. */
        float[] trails = new float[0];
        /**
         * Count of filled six-float entries in trails; floats past trailCount * 6 are left over
         * from earlier frames and are not read.
         */
        int trailCount;
    }

    public FightCloudRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Base values only; getShadowRadius supplies the radius actually used for each frame.
        this.shadowRadius = 1.5F;
        this.shadowStrength = 0.6F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /** The cloud wraps the player whether or not its center is in view. */
    @Override
    public boolean shouldRender(FightCloud cloud, Frustum frustum, double camX, double camY, double camZ,
            float partialTicks) {
        // When the local player is inside, the cloud's center can be behind the camera and fail
        // the frustum test, yet the puffs still surround the view.
        if (FightCloudClient.localInside(cloud.getId())) {
            return true;
        }
        return super.shouldRender(cloud, frustum, camX, camY, camZ, partialTicks);
    }

    @Override
    protected AABB getBoundingBoxForCulling(FightCloud cloud, float partialTicks) {
        // Adds two blocks of margin on every side, so things drawn past the entity box, such as
        // fighter parts pushed out past the rim, don't vanish when the box leaves the screen.
        return super.getBoundingBoxForCulling(cloud, partialTicks).inflate(2.0);
    }

    @Override
    protected float getShadowRadius(State state) {
        /* No shadow while bursting. */
        return state.phase == 2 ? 0.0F : state.radius * 0.8F;
    }

    @Override
    public void extractRenderState(FightCloud cloud, State s, float pt) {
        // The base fill supplies x, y, z and lightCoords, which the trail offsets and every quad
        // below depend on.
        super.extractRenderState(cloud, s, pt);
        s.cloudId = cloud.getId();
        s.phase = cloud.phase();
        s.seed = cloud.seed();
        s.fighters = cloud.fighterCount();
        s.radius = cloud.radius();
        s.phaseAge = cloud.phaseAge(pt);
        s.partialTick = pt;
        s.now = cloud.level().getGameTime();
        // Interpolating between the previous and current tick keeps the tumble smooth at any frame
        // rate.
        s.roll = Mth.lerp(pt, cloud.rollO, cloud.roll);
        s.rollX = cloud.rollAxisX;
        s.rollZ = cloud.rollAxisZ;
        s.localInside = FightCloudClient.localInside(cloud.getId());
        s.view = FightCloudClient.VIEWS.get(cloud.getId());

        /* Trails only while forming. */
        s.trailCount = 0;
        // Resetting trailCount above before this return means trails disappear as soon as the
        // cloud leaves the forming phase or loses its view.
        if (s.phase != 0 || s.view == null) {
            return;
        }
        // Sized for every look, since any of them may end up with a trail; a larger array from an
        // earlier frame is kept.
        if (s.trails.length < s.view.looks.size() * 6) {
            s.trails = new float[s.view.looks.size() * 6];
        }
        for (FighterLooks.Look l : s.view.looks) {
            // A negative live id means no entity to follow, so that fighter gets no trail.
            if (l.liveId < 0) {
                continue;
            }
            Entity e = cloud.level().getEntity(l.liveId);
            if (e == null) {
                continue;
            }
            // Both endpoints are stored relative to the cloud origin, the frame the pose stack
            // uses, and lifted by half the entity's height; a 1.8-tall entity raises them 0.9 to
            // mid-body.
            Vec3 p = e.getPosition(pt);
            // Takes the slot index before incrementing, so entries stay packed with no gaps for
            // skipped looks.
            int i = s.trailCount++ * 6;
            float h = e.getBbHeight() * 0.5F;
            s.trails[i] = (float) (p.x - s.x);
            s.trails[i + 1] = (float) (p.y - s.y) + h;
            s.trails[i + 2] = (float) (p.z - s.z);
            s.trails[i + 3] = (float) (l.startX - s.x);
            s.trails[i + 4] = (float) (l.startY - s.y) + h;
            s.trails[i + 5] = (float) (l.startZ - s.z);
        }
    }

    @Override
    public void submit(State s, PoseStack ps, SubmitNodeCollector collector, CameraRenderState camera) {
        FightCloudDart cfg = FightCloudDart.get();
        FightCloudClient.CloudView view = s.view;
        // Without config or view, none of the cloud geometry can be sized.
        if (cfg == null || view == null) {
            super.submit(s, ps, collector, camera);
            return;
        }

        // Brawling keeps full size and no burst.
        float grow = 1.0F;
        float burst = 0.0F;
        if (s.phase == 0) {
            // Formation progress from 0 to 1; Math.max(1, …) stops a zero formationTicks from
            // dividing by zero.
            float k = Ease.clamp01(s.phaseAge / Math.max(1, cfg.formationTicks.i()));
            // For the first 60% the ball grows linearly from 0.05 to 0.17 of full size, then eases
            // up to full size over the last 40%; for example k = 0.3 gives 0.05 + 0.12 * 0.5 =
            // 0.11.
            grow = k < 0.6F ? 0.05F + 0.12F * (k / 0.6F)
                    : 0.17F + 0.83F * Ease.outBack((k - 0.6F) / 0.4F, 1.8F);
        } else if (s.phase == 2) {
            // Burst progress from 0 to 1 over burstTicks, guarded against zero the same way.
            burst = Ease.clamp01(s.phaseAge / Math.max(1, cfg.burstTicks.i()));
        }

        submitBall(s, ps, collector, camera, cfg, view, grow, burst);
        /* Bursting has no surface to poke through. */
        if (burst <= 0.0F) {
            submitPokes(s, ps, collector, camera, view, grow);
        }
        submitStars(s, ps, collector, camera, view);

        if (DebugOverlay.enabled()) {
            submitDebug(s, ps, collector, camera, view);
        }
        super.submit(s, ps, collector, camera);
    }

    private void submitBall(State s, PoseStack ps, SubmitNodeCollector collector, CameraRenderState camera,
            FightCloudDart cfg, FightCloudClient.CloudView view, float grow, float burst) {
        float r = s.radius;
        /* Fuller clouds read bigger: more puffs, on a seeded, stable shell. */
        float fill = (float) Mth.clamp((r - 1.5) / (4.0 - 1.5), 0.0, 1.0);
        int min = cfg.puffsMin.i();
        // Raising max to min keeps the lerp from running backwards when the config has puffsMax
        // below puffsMin.
        int max = Math.max(min, cfg.puffsMax.i());
        int count = Mth.floor(Mth.lerp(fill, min, max));
        PuffLayout layout = view.layout;
        // The layout is rebuilt only when the count changes, and it is stored on the shared view,
        // so the same seed keeps the same shell from frame to frame.
        if (layout == null || layout.count != count) {
            layout = view.layout = new PuffLayout(count, s.seed);
        }
        // Clock in ticks, including the fraction of the current tick.
        float t = s.now + s.partialTick;
        /* The ball tumbles about its roll axis and turns slowly about Y. */
        Quaternionf rot = new Quaternionf()
                .rotationAxis(s.roll, s.rollX, 0.0F, s.rollZ)
                .rotateY(t * 0.012F);

        /* Billboarded to the camera plane: the lobes always face the player. */
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera.orientation);
        // Camera right, up and forward in world axes; quads built from right and up lie in the
        // camera plane.
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera.orientation);
        Vector3f fwd = new Vector3f(0.0F, 0.0F, -1.0F).rotate(camera.orientation);
        // Camera position relative to the cloud origin, the same frame the puff positions are
        // computed in, for the inside-view culling below.
        float camX = (float) (camera.pos.x - s.x);
        float camY = (float) (camera.pos.y - s.y);
        float camZ = (float) (camera.pos.z - s.z);

        PuffLayout l = layout;
        // At full burst puffs sit 3.4 times as far out and their size reaches 0; at burst 0.5
        // spread is 2.2.
        float spread = 1.0F + burst * 2.4F;
        float shrink = burst > 0.0F ? 1.0F - Ease.inQuad(burst) : 1.0F;
        int light = s.lightCoords;
        boolean inside = s.localInside;

        // One geometry submission per puff texture; each puff is drawn only in the pass matching
        // its drawing index, so the layout is scanned six times.
        for (int d = 0; d < PUFFS.length; d++) {
            final int drawing = d;
            collector.submitCustomGeometry(ps, RenderTypes.entityCutout(PUFFS[d]), (pose, buffer) -> {
                Vector3f p = new Vector3f();
                for (int i = 0; i < l.count; i++) {
                    if (l.drawing[i] != drawing) {
                        continue;
                    }
                    // Small churn offsets nudge each puff's direction before it is normalized, so
                    // puffs drift over the shell without changing their distance.
                    float cx = l.dx[i] + Mth.sin(t * l.churnSpeed[i] + l.churnPhase[i]) * 0.09F;
                    float cy = l.dy[i] + Mth.cos(t * l.churnSpeed[i] * 1.3F + l.churnPhase[i]) * 0.07F;
                    float cz = l.dz[i] + Mth.sin(t * l.churnSpeed[i] * 0.8F + l.churnPhase[i] * 2.0F) * 0.09F;
                    float bulge = 1.0F + Mth.sin(t * l.bulgeSpeed[i] + l.bulgePhase[i]) * 0.07F;
                    // Only the direction is kept, then turned with the ball's tumble.
                    p.set(cx, cy, cz).normalize().rotate(rot);
                    float dist = r * l.depth[i] * bulge * grow * spread;
                    /* The underside sags, except while bursting. */
                    float sag = p.y < 0.0F && burst <= 0.0F ? 1.0F + 0.28F * -p.y : 1.0F;
                    float px = p.x * dist;
                    // Raises the ball center r * grow above the entity origin, so the ball sits on
                    // its base as it grows.
                    float py = r * grow + p.y * dist * sag;
                    float pz = p.z * dist;
                    float size = r * l.size[i] * grow * shrink
                            * (1.0F + Mth.sin(t * l.bulgeSpeed[i] * 1.7F + l.bulgePhase[i]) * 0.06F);
                    // Skips puffs shrunk almost to nothing, as happens near the end of a burst.
                    if (size <= 0.02F) {
                        continue;
                    }
                    if (inside) {
                        /* From inside, skip inner and nearby puffs and those straight ahead,
                         * so the view stays clear. */
                        float ex = px - camX;
                        float ey = py - camY;
                        float ez = pz - camZ;
                        float e2 = ex * ex + ey * ey + ez * ez;
                        float near = Math.max(2.2F, size * 1.1F);
                        // Inner puffs (depth under 0.6) and puffs closer than max(2.2, 1.1 × size)
                        // to the camera are dropped.
                        if (l.depth[i] < 0.6F || e2 < near * near) {
                            continue;
                        }
                        // Cosine between the camera's forward direction and the direction to the
                        // puff; above 0.72, roughly within 44 degrees of the view center, the puff
                        // is dropped.
                        float along = (ex * fwd.x + ey * fwd.y + ez * fwd.z) / Mth.sqrt(e2);
                        if (along > 0.72F) {
                            continue;
                        }
                    }
                    // One of four animation frames; the & 3 wraps the ever-growing clock into
                    // 0..3.
                    int frame = (int) (t * l.frameSpeed[i] + l.framePhase[i]) & 3;
                    // Darkens downward-facing puffs; p.y = -1 gives shade 0.78, so grey 198.
                    float shade = 1.0F - Math.max(0.0F, -p.y) * 0.22F;
                    int c = (int) (255.0F * shade);
                    quad(buffer, pose, px, py, pz, right, up, size * 0.5F, frame, l.mirror[i],
                            ARGB.color(0xFF, c, c, c), light);
                }

                /* Puff trails from each fighter's start to where it is now. */
                if (s.trailCount > 0 && drawing < 3) {
                    for (int f = 0; f < s.trailCount; f++) {
                        int b = f * 6;
                        /* Spread over the first three puff textures. */
                        for (int k = 1 + drawing; k <= 5; k += 3) {
                            // Fraction from the fighter's current position (0) toward its start
                            // (1).
                            float a = k / 6.0F;
                            float x = Mth.lerp(a, s.trails[b], s.trails[b + 3]);
                            float y = Mth.lerp(a, s.trails[b + 1], s.trails[b + 4]);
                            float z = Mth.lerp(a, s.trails[b + 2], s.trails[b + 5]);
                            // Puffs shrink toward the start, 0.56 at k = 1 down to 0.33 at k = 5,
                            // and the whole trail halves in size over the first 12 ticks of
                            // forming.
                            float sz = (0.62F - a * 0.35F)
                                    * (1.0F - Ease.clamp01(s.phaseAge / 12.0F) * 0.5F);
                            quad(buffer, pose, x, y, z, right, up, sz * 0.5F,
                                    ((int) (t * 0.3F) + k) & 3, (k & 1) == 0, 0xFFFF_FFFF, light);
                        }
                    }
                }
            });
        }
    }

    private static void quad(
            VertexConsumer b,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            Vector3f right,
            Vector3f up,
            float h,
            int frame,
            boolean mirror,
            int color,
            int light) {
        // Each frame is a quarter of the texture's width; frame 2 uses u 0.5 to 0.75, and
        // mirroring swaps the two edges.
        float u0 = frame / 4.0F;
        float u1 = (frame + 1) / 4.0F;
        if (mirror) {
            float tmp = u0;
            u0 = u1;
            u1 = tmp;
        }
        float rx = right.x * h;
        float ry = right.y * h;
        float rz = right.z * h;
        float ux = up.x * h;
        float uy = up.y * h;
        float uz = up.z * h;
        // Corners go bottom-left, bottom-right, top-right, top-left around the center, each h
        // along right and up, with v = 1 on the bottom edge.
        vertex(b, pose, x - rx - ux, y - ry - uy, z - rz - uz, u0, 1.0F, color, light);
        vertex(b, pose, x + rx - ux, y + ry - uy, z + rz - uz, u1, 1.0F, color, light);
        vertex(b, pose, x + rx + ux, y + ry + uy, z + rz + uz, u1, 0.0F, color, light);
        vertex(b, pose, x - rx + ux, y - ry + uy, z - rz + uz, u0, 0.0F, color, light);
    }

    private static void vertex(
            VertexConsumer b, PoseStack.Pose pose, float x, float y, float z, float u, float v, int color, int light) {
        // Every vertex gets a fixed up normal whichever way the quad faces.
        b.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /* --- the fighters, poking out of the skin --------------------------- */

    private void submitPokes(
            State s,
            PoseStack ps,
            SubmitNodeCollector collector,
            CameraRenderState camera,
            FightCloudClient.CloudView view,
            float grow) {
        // Nothing pokes out when the view has no pokes.
        if (view.pokes.isEmpty()) {
            return;
        }
        float r = s.radius;
        float t = s.now + s.partialTick;
        Vector3f forward = new Vector3f(0.0F, 0.0F, -1.0F).rotate(camera.orientation);
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera.orientation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera.orientation);
        /* Inside the cloud, flyby pokes skim across the view instead. */
        float camX = (float) (camera.pos.x - s.x);
        float camY = (float) (camera.pos.y - s.y);
        float camZ = (float) (camera.pos.z - s.z);
        Quaternionf q = new Quaternionf();

        for (FightCloudClient.Poke p : view.pokes) {
            FighterLooks.Look look = p.look;
            // Looks that cannot be drawn are skipped before any pose is pushed.
            if (!look.drawable()) {
                continue;
            }
            // Progress through the poke, read as 0 to 1 by emergence and animate.
            float k = p.progress(s.now, s.partialTick);
            FighterLooks.Part part = p.part;
            /* The part's reach sets how far out it pushes. */
            float len = part != null ? FighterLooks.reach(look, part) : 0.7F;
            // Copied so a flyby can overwrite its direction without changing the shared poke's
            // normal.
            Vector3f n = new Vector3f(p.normal);
            float px;
            float py;
            float pz;
            if (p.flyby) {
                // Flybys are drawn only for a viewer inside the cloud.
                if (!s.localInside) {
                    continue;
                }
                /* Across the view, in front of the camera. */
                float side = p.normal.x;
                float across = (1.8F - 3.6F * k) * side;
                px = camX + forward.x * 1.25F + right.x * across + up.x * (-0.3F + Mth.sin(k * Mth.PI) * 0.25F);
                py = camY + forward.y * 1.25F + right.y * across + up.y * (-0.3F + Mth.sin(k * Mth.PI) * 0.25F);
                pz = camZ + forward.z * 1.25F + right.z * across + up.z * (-0.3F + Mth.sin(k * Mth.PI) * 0.25F);
                /* Face the crossing direction, as if running across the frame. */
                n.set(right).mul(-side);
            } else {
                /* Out past the rim, then back in. */
                float e = emergence(k);
                float at = r * 1.04F * grow + e * len - len * 0.12F;
                px = n.x * at;
                py = r * grow + n.y * at;
                pz = n.z * at;
            }

            ps.pushPose();
            ps.translate(px, py, pz);
            /* Feet (+Y) either straight up the cloud or along the flight line. */
            ps.rotate(q.rotationTo(0.0F, 1.0F, 0.0F, n.x, n.y, n.z));
            ps.rotate(Axis.YP, p.roll);
            animate(ps, p, part, k, t, len);
            /* Hurt tint while the fighter is hurt. */
            int overlay = OverlayTexture.pack(0.0F, s.now < look.hurtUntil);
            int light = s.lightCoords;
            // Branches are tried in order; a poke with no part that is not weapon-only is moved
            // and animated but draws nothing.
            if (look.fallback()) {
                FighterLooks.submitFallback(ps, collector, look, 0.5F, light, camera);
            } else if (p.weaponOnly) {
                FighterLooks.submitWeapon(ps, collector, look, light);
            } else if (part != null) {
                FighterLooks.submitPart(ps, collector, look, part, light, overlay);
                if (part.kind == FighterLooks.Kind.ARM && !look.weapon.isEmpty()) {
                    /* Held at the end of the arm. */
                    ps.translate(0.0F, len * 0.92F, 0.0F);
                    FighterLooks.submitWeapon(ps, collector, look, light);
                }
            }
            // Each poke restores the pose, so transforms never leak into the next one.
            ps.popPose();
        }
    }

    /** -1 (inside) rising to 0 (out), held, then sinking back to -1. */
    private static float emergence(float k) {
        // The first 22% of the poke rises out with an eased overshoot.
        if (k < 0.22F) {
            return -1.0F + Ease.outBack(k / 0.22F, 1.7F);
        }
        // The last 20% sinks back in, speeding up as it goes.
        if (k > 0.8F) {
            return -Ease.inQuad((k - 0.8F) / 0.2F);
        }
        return 0.0F;
    }

    private static void animate(
            PoseStack ps, FightCloudClient.Poke p, FighterLooks.@Nullable Part part, float k, float t, float len) {
        /* Progress through the held-out part of the poke. */
        float m = Ease.clamp01((k - 0.22F) / 0.58F);
        /* Desynced per poke, so the ball never breathes in unison. */
        float wob = p.seed * 6.0F;
        if (p.weaponOnly) {
            // A lone weapon swings from -70 to 70 degrees once across the hold.
            ps.rotateDegrees(Axis.XP, Mth.lerp(Ease.inOutCubic(m), -70.0F, 70.0F));
            return;
        }
        if (part == null) {
            // With no part, the whole figure sways about its axis.
            ps.rotateDegrees(Axis.YP, Mth.sin(t * 0.3F + wob) * 25.0F);
            return;
        }
        switch (part.kind) {
            case ARM -> {
                /* A punch is one jab, otherwise a flurry of three. */
                int jabs = p.punch ? 1 : 3;
                // Only the positive half of each sine wave counts, so three jabs give three
                // forward bumps; at m = 1/6 with three jabs the arm pushes out 0.22 × reach.
                float jab = Math.max(0.0F, Mth.sin(m * Mth.PI * jabs));
                ps.translate(0.0F, len * 0.22F * jab * jab, 0.0F);
                ps.rotateDegrees(Axis.XP, Mth.sin(t * 0.9F + wob) * 8.0F);
            }
            // A leg swings through one full kick cycle during the hold.
            case LEG -> ps.rotateDegrees(Axis.XP, Mth.sin(m * Mth.TWO_PI + wob) * 42.0F);
            case HEAD -> {
                ps.rotateDegrees(Axis.YP, Mth.sin(t * 0.3F + wob) * 38.0F);
                ps.rotateDegrees(Axis.ZP, Mth.sin(t * 0.45F + wob) * 12.0F);
            }
            case TAIL -> ps.rotateDegrees(Axis.ZP, Mth.sin(t * 0.9F + wob) * 30.0F);
            case TENTACLE -> {
                ps.rotateDegrees(Axis.XP, Mth.sin(t * 1.1F + wob) * 25.0F);
                ps.rotateDegrees(Axis.ZP, Mth.cos(t * 0.8F + wob) * 15.0F);
            }
            case WING -> ps.rotateDegrees(Axis.ZP, Mth.sin(t * 1.3F + wob) * 45.0F);
            // Other part kinds are held still.
            default -> { }
        }
    }

    /* --- hero lettering -------------------------------------------------- */

    private void submitStars(
            State s,
            PoseStack ps,
            SubmitNodeCollector collector,
            CameraRenderState camera,
            FightCloudClient.CloudView view) {
        // Nothing to draw when the view has no stars.
        if (view.stars.isEmpty()) {
            return;
        }
        float t = s.now + s.partialTick;
        Font font = Minecraft.getInstance().font;
        for (FightCloudClient.Star star : view.stars) {
            float age = t - star.start();
            // Stars that haven't started yet or have outlived their life are skipped.
            if (age < 0.0F || age > star.life()) {
                continue;
            }
            // Pops in over the first 3 ticks and fades linearly over the last 4; with life 20, age
            // 18 gives 0.5.
            float pop = age < 3.0F ? Ease.outBack(age / 3.0F, 2.2F)
                    : age > star.life() - 4.0F ? Ease.clamp01((star.life() - age) / 4.0F) : 1.0F;
            float size = star.size() * 1.05F * pop;
            if (size <= 0.02F) {
                continue;
            }

            ps.pushPose();
            // Star positions are converted to cloud-relative space and drift upward 0.015 per
            // tick, 0.3 after 20 ticks.
            ps.translate((float) (star.x() - s.x), (float) (star.y() - s.y) + age * 0.015F, (float) (star.z() - s.z));
            ps.rotate(camera.orientation); // face the player, like a held prop
            // Shape 0 tilts -13.5 degrees and shape 3 tilts +13.5 degrees.
            ps.rotateDegrees(Axis.ZP, (star.shape() - 1.5F) * 9.0F); // tilt by shape
            float h = size * 0.5F;
            collector.submitCustomGeometry(ps, RenderTypes.entityCutout(STARS[star.shape()]), (pose, buffer) -> {
                // A square of side size in the camera-facing plane, white and fully lit.
                vertex(buffer, pose, -h, -h, 0.0F, 0.0F, 1.0F, 0xFFFFFFFF, FULL_BRIGHT);
                vertex(buffer, pose, h, -h, 0.0F, 1.0F, 1.0F, 0xFFFFFFFF, FULL_BRIGHT);
                vertex(buffer, pose, h, h, 0.0F, 1.0F, 0.0F, 0xFFFFFFFF, FULL_BRIGHT);
                vertex(buffer, pose, -h, h, 0.0F, 0.0F, 0.0F, 0xFFFFFFFF, FULL_BRIGHT);
            });

            /* The word, sized to sit comfortably on its star. */
            Component word = word(star.word());
            // At least 1, so a word of zero width can't divide by zero.
            int w = Math.max(1, font.width(word));
            // Scales the word so its width is 74% of the star's size.
            float scale = size * 0.74F / w;
            // Lifts the text slightly off the star's plane so the two don't overlap in depth.
            ps.translate(0.0F, 0.0F, 0.02F);
            // Negative Y flips the font's downward-growing coordinates so the word reads upright.
            ps.scale(scale, -scale, scale);
            ComicText.submit(ps, collector, word, WORD_COLOR, FULL_BRIGHT);
            ps.popPose();
        }
    }

    private static Component word(String key) {
        // Builds each word's component once and then serves it from the cache.
        return WORDS.computeIfAbsent(key, ComicText::of);
    }

    /* --- debug ------------------------------------------------------------ */

    /** Debug name tags for the cloud and its fighters. */
    private void submitDebug(
            State s,
            PoseStack ps,
            SubmitNodeCollector collector,
            CameraRenderState camera,
            FightCloudClient.CloudView view) {
        // Any phase other than 0 or 1 is labelled bursting.
        String phase = s.phase == 0
                ? "forming"
                : s.phase == 1 ? "brawling" : "bursting";
        // The ball's top is at twice the radius, so the tag sits 0.6 above it.
        Vec3 attach = new Vec3(0.0, s.radius * 2.0F + 0.6F, 0.0);
        ps.pushPose();
        collector.submitNameTag(
                ps,
                attach,
                0,
                Component.translatable(
                        "fwip.debug.overlay.fight_cloud",
                        s.cloudId,
                        s.fighters,
                        String.format(Locale.ROOT, "%.2f", s.radius),
                        Component.translatable("fwip.debug.overlay.fight_cloud." + phase)),
                true,
                FULL_BRIGHT,
                camera);
        // Spacing between tag rows; each look's translation adds to the ones before it, stacking
        // one row per fighter.
        float line = 0.25875F;
        for (FighterLooks.Look l : view.looks) {
            ps.translate(0.0F, line, 0.0F);
            // Uses the entity's display name, else its type's short name, else "?".
            Component who = l.entity != null ? l.entity.getDisplayName() : Component.literal(
                    l.data != null ? l.data.type().toShortString() : "?");
            collector.submitNameTag(
                    ps,
                    attach,
                    0,
                    Component.translatable("fwip.debug.overlay.fight_cloud.fighter", who, l.slot),
                    true,
                    FULL_BRIGHT,
                    camera);
        }
        // One pop undoes every stacked row translation.
        ps.popPose();
    }
}
