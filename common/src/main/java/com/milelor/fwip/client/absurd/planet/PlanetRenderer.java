package com.milelor.fwip.client.absurd.planet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetBlock;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGrid;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetProfile;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetRotations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws one personal planet. The planet is rendered in LOCAL space and then carried into world
 * space by a single pose transform: a translation to the planet centre followed by the planet's
 * interpolated orientation.
 *
 * <p>The planet entity's {@code position()} is not guaranteed to be its centre, so the centre is
 * taken from {@link PersonalPlanet#centerX()} and the exact offset of that centre from
 * {@code position()} is carried in {@code State.cx/cy/cz}. The pose translates by that offset
 * when placing the model.
 */
public final class PlanetRenderer extends EntityRenderer<PersonalPlanet, PlanetRenderer.State> {

    /** Four crack frames, drawn over the ground rim while the planet forms. */
    static final Identifier[] CRACKS = {
            Fwip.id("textures/entity/planet/crack_0.png"),
            Fwip.id("textures/entity/planet/crack_1.png"),
            Fwip.id("textures/entity/planet/crack_2.png"),
            Fwip.id("textures/entity/planet/crack_3.png"),
    };

    /** Shared sky textures. */
    static final Identifier ATMOSPHERE = Fwip.id("textures/entity/planet/atmosphere.png");
    static final Identifier CLOUD = Fwip.id("textures/entity/planet/cloud.png");
    static final Identifier MOON = Fwip.id("textures/entity/planet/moon.png");
    static final Identifier LIGHTNING = Fwip.id("textures/entity/planet/lightning.png");

    /** Cloud models, picked at random for each cloud scattered over the shell. */
    static final Identifier[] CLOUD_MODELS = {
            Fwip.id("planet/cloud_a"),
            Fwip.id("planet/cloud_b"),
            Fwip.id("planet/cloud_c"),
    };

    /** The moon model. */
    static final Identifier MOON_MODEL = Fwip.id("planet/moon_pebble");

    /** Native model sizes, used to scale the models to their configured size. */
    private static final float CLOUD_MODEL_SIZE = 0.66F;
    private static final float MOON_MODEL_SIZE = 0.3125F;

    /**
     * Block orientations index this table, so b.rot must lie in 0..23; the quaternions are built
     * once so drawing does not allocate them.
     */
    private static final Quaternionf[] ROT = new Quaternionf[PlanetRotations.COUNT];

    static {
        for (int i = 0; i < ROT.length; i++)
            ROT[i] = PlanetRotations.quaternion(i, new Quaternionf());
    }
    /**
     * Shared scratch quaternions; each use sets them fresh before reading.
     */
    private static final Quaternionf TMP = new Quaternionf();
    private static final Quaternionf TMP2 = new Quaternionf();
    /** Scratch for the flying-block math — extraction and submission both run on the render thread. */
    private static final Quaternionf FLY_START = new Quaternionf();
    private static final Quaternionf FLY_END = new Quaternionf();
    private static final Quaternionf FLY_SPIN = new Quaternionf();
    private static final Matrix3f FLY_M = new Matrix3f();
    private static final Vector3f CAM = new Vector3f();

    private static final List<BlockStateModelPart> CRACK_PARTS = new ArrayList<>();
    private static final RandomSource CRACK_RANDOM = RandomSource.create(0L);

    /** Extracted per-frame state. */
    public static final class State extends EntityRenderState {
        /** Default {@code x/y} is {@code position()}; {@code cx/cy/cz} carry the centre offset. */
        @Nullable PersonalPlanet planet;
        float partialTick;
        int light;
        double cx, cy, cz;
    }

    public PlanetRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f; // a planet does not cast a feet shadow onto the ground
    }

    @Override public State createRenderState() { return new State(); }

    /** Cull by the planet's full drawn extent rather than the entity box. */
    @Override public boolean shouldRender(PersonalPlanet planet, Frustum frustum,
                                          double camX, double camY, double camZ, float a) {
        return frustum.isVisible(PlanetClientData.of(planet).extent(planet));
    }

    @Override protected AABB getBoundingBoxForCulling(PersonalPlanet planet, float a) {
        return PlanetClientData.of(planet).extent(planet);
    }

    @Override
    public void extractRenderState(PersonalPlanet planet, State state, float a) {
        PlanetProfile.frameTotal();
        long t0 = PlanetProfile.start();
        try { extract(planet, state, a); } finally { PlanetProfile.add(PlanetProfile.Kind.CLIENT_EXTRACT, t0); }
    }

    private void extract(PersonalPlanet planet, State state, float a) {
        super.extractRenderState(planet, state, a);
        state.planet = planet;
        state.partialTick = a;

        PlanetClientData data = PlanetClientData.of(planet);
        data.refresh(planet);
        // The interpolated orientation is written into data.rot, which extractFlyers and submit
        // both read, so it has to be set before them.
        planet.rotationO(TMP).slerp(planet.rotation(TMP2), a, data.rot);

        // The planet's centre is not position(). Carry the centre's exact offset from position()
        // in the state; the pose translates by the offset to place the model around its centre.
        state.cx = Mth.lerp(a, planet.centerXO(), planet.centerX()) - state.x;
        state.cy = Mth.lerp(a, planet.centerYO(), planet.centerY()) - state.y;
        state.cz = Mth.lerp(a, planet.centerZO(), planet.centerZ()) - state.z;

        // Extraction-time light, sampled at the planet's centre rather than at its marker.
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, the light from the base extraction is kept.
        int light = level == null ? state.lightCoords
                : LightCoordsUtil.getLightCoords(level,
                BlockPos.containing(state.x + state.cx, state.y + state.cy, state.z + state.cz));

        // Fresh lightning strikes raise the light the planet is drawn with.
        if (!data.lightning.isEmpty()) {
            long now = planet.level().getGameTime();
            // A strike counts only within two ticks of its start, and only if the flash setting
            // gives some light.
            int lv = Math.round(15f * ClientPrefs.Motion.flash(0f));
            for (PlanetClientData.Bolt b : data.lightning)
                if (now - b.start() <= 2 && lv > 0)
                    light = LightCoordsUtil.max(light, LightCoordsUtil.pack(lv, lv)); // packed sky|block
        }
        state.light = light;

        // This runs last because it needs data.rot and cx/cy/cz from this frame.
        extractFlyers(planet, data, state, a);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        long t0 = PlanetProfile.start();
        try { submitPlanet(state, poseStack, collector, camera); } finally { PlanetProfile.add(PlanetProfile.Kind.CLIENT_SUBMIT, t0); }
    }

    private void submitPlanet(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        PersonalPlanet p = state.planet;
        if (p == null) return;
        PlanetClientData data = PlanetClientData.of(p);
        float pt = state.partialTick;
        int light = state.light;

        // Camera position in the planet's local, unrotated frame.
        Vector3f cam = data.rot.transformInverse(CAM.set(
                (float) (camera.pos.x - state.x - state.cx),
                (float) (camera.pos.y - state.y - state.cy),
                (float) (camera.pos.z - state.z - state.cz)));
        data.camX = cam.x;
        data.camY = cam.y;
        data.camZ = cam.z;

        PlanetGrid grid = p.grid();
        poseStack.pushPose();
        poseStack.translate(state.cx, state.cy, state.cz);
        poseStack.rotate(data.rot);
        if (!grid.isEmpty()) {
            data.cutoutGeo.light = light;
            data.translucentGeo.light = light;
            collector.submitCustomGeometry(poseStack, Sheets.cutoutBlockItemSheet(), data.cutoutGeo);
            collector.submitCustomGeometry(poseStack, Sheets.translucentBlockItemSheet(), data.translucentGeo);
            float c = (float) grid.cell;
            // The keys are copied first, since a failing renderer removes its entry from the map.
            for (int key : data.blockEntities.keySet().toIntArray()) {
                PlanetBlock b = grid.block(key);
                BlockEntity be = data.blockEntities.get(key);
                // A block entity whose block no longer occupies its cell is skipped rather than
                // drawn at a stale spot.
                if (be == null || b == null || grid.at(b.x, b.y, b.z) != b) continue;
                poseStack.pushPose();
                poseStack.translate(b.x * c, b.y * c, b.z * c);
                // Order matters: move to the cell centre, turn by the block's orientation, shrink
                // to the cell size, then shift by half a unit so the unit-sized block model is
                // centred on the cell.
                poseStack.rotate(ROT[b.rot]);
                poseStack.scale(c, c, c);
                poseStack.translate(-0.5, -0.5, -0.5);
                submitBlockEntity(data, b, be, poseStack, collector, camera, light, pt);
                poseStack.popPose();
            }
            submitTargeted(p, data, poseStack, collector);
        }
        poseStack.popPose();

        // Flyer transforms are stored relative to the entity position in world axes, so they are
        // drawn after the planet pose has been popped.
        if (data.flyCount > 0) {
            data.flyCutout.light = light;
            data.flyTranslucent.light = light;
            collector.submitCustomGeometry(poseStack, Sheets.cutoutBlockItemSheet(), data.flyCutout);
            collector.submitCustomGeometry(poseStack, Sheets.translucentBlockItemSheet(), data.flyTranslucent);
        }
        submitStreaks(p, data, state, poseStack, collector, light, pt);
        if (p.phase() == PersonalPlanet.FORMING) submitCracks(p, data, state, poseStack, collector, pt);
        float show = showAmount(p, pt);
        if (show > 0.01f) submitSky(p, data, state, poseStack, collector, show, light, camera);
        super.submit(state, poseStack, collector, camera);
    }

    /** One block entity at its cell; a renderer that throws drops the block entity from the planet. */
    private static void submitBlockEntity(PlanetClientData data, PlanetBlock b, BlockEntity be, PoseStack poseStack,
                                          SubmitNodeCollector collector, CameraRenderState camera, int light, float pt) {
        // A missing state or renderer skips the block entity quietly.
        BlockEntityRenderState st = data.beStates.get(b.index);
        Minecraft mc = Minecraft.getInstance();
        BlockEntityRenderer<BlockEntity, BlockEntityRenderState> r = mc.getBlockEntityRenderDispatcher().getRenderer(be);
        if (st == null || r == null) return;
        try {
            r.extractRenderState(be, st, pt, camera.pos, null);
            // An emitting block gets at least its own emission as block light.
            st.lightCoords = b.state.getLightEmission() > 0
                    ? LightCoordsUtil.max(light, LightCoordsUtil.pack(b.state.getLightEmission(), 0)) : light;
            r.submit(st, poseStack, collector, camera);
        } catch (RuntimeException ex) {
            // Dropping the entry stops a failing renderer from being retried every frame.
            data.blockEntities.remove(b.index);
        }
    }

    /** How far the sky is shown: fades in at the end of forming, out after it. */
    private static float showAmount(PersonalPlanet p, float pt) {
        int phase = p.phase();
        if (phase == PersonalPlanet.PLANET) return 1f;
        // While forming, the sky fades in over the last 20 ticks: with formEnd 100, age 80 gives
        // 0, age 90 gives 0.5, and age 100 gives 1.
        if (phase == PersonalPlanet.FORMING) return smooth((p.age(pt) - (p.formEnd() - 20)) / 20f);
        // After forming, the sky fades out over the first 20 ticks of the phase.
        return 1f - smooth(p.phaseAge(pt) / 20f);
    }

    static float smooth(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        // Smoothstep with zero slope at both ends: 0.25 maps to 0.15625.
        return c * c * (3f - 2f * c);
    }

    static float easeInOut(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        // Cubic ease: 0.25 maps to 0.0625 and 0.75 to 0.9375.
        return c < 0.5f ? 4f * c * c * c : 1f - (float) Math.pow(-2f * c + 2f, 3.0) / 2f;
    }

    /**
     * Resolve every flying block to a transform, once per frame, from the frame's partial tick.
     */
    private void extractFlyers(PersonalPlanet p, PlanetClientData data, State state, float a) {
        data.flyCount = 0; // cleared first so no stale flyers are drawn
        int phase = p.phase();
        if (phase == PersonalPlanet.PLANET) return; // nothing in flight

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        data.flyCamX = (float) (cam.x - state.x);
        data.flyCamY = (float) (cam.y - state.y);
        // Camera position relative to the entity position, the same origin the flyer translations
        // use.
        data.flyCamZ = (float) (cam.z - state.z);

        double c = p.grid().cell;
        // Exactly where the static planet will be drawn this frame, so a landing lands ON its cell.
        double pcx = state.x + state.cx, pcy = state.y + state.cy, pcz = state.z + state.cz;
        Quaternionf prot = data.rot;

        if (phase == PersonalPlanet.FORMING) {
            float age = p.age(a);
            int[] order = p.byPeel();
            PersonalPlanetDart dart = PersonalPlanetDart.get();
            // Blocks that peeled more than the longest flight time (plus one tick) ago must
            // already have landed, so the scan starts past them; without the settings, 64 ticks is
            // used.
            int from = lowerBound(p, order, age
                    - (dart == null ? 64 : Math.max(dart.peelFlightTicks.i(), dart.peelFlightMax.i())) - 1f);
            for (int k = from; k < order.length; k++) {
                PlanetBlock b = p.blocks.get(order[k]);
                if (b.peelTick > age) break; // ascending order: nothing later is airborne either
                if (b.failed || b.origin == null || age >= b.landTick) continue;
                // The max keeps a zero or negative flight time from dividing by zero.
                float u = (age - b.peelTick) / Math.max(1f, b.landTick - b.peelTick);
                // The target is the cell's centre in the rotated planet frame, where the static
                // planet is drawn this frame.
                double lx = b.x * c, ly = b.y * c, lz = b.z * c;
                // l is CAM itself, so its value has to be read before CAM is set again.
                Vector3f l = prot.transform(CAM.set((float) lx, (float) ly, (float) lz));
                double tx = pcx + l.x, ty = pcy + l.y, tz = pcz + l.z;
                addFlyer(p, data, state, b, u, true, tx, ty, tz, c, prot);
            }
            return;
        }

        // Returning blocks fly from their cell in the rotated planet frame back to their home.
        float t = p.phaseAge(a);
        for (PlanetBlock b : p.blocks) {
            if (b.launchTick < 0) continue;   // not launched yet — rides the static planet
            if (t < b.launchTick) continue;
            if (t >= b.arriveTick) continue;  // already arrived
            if (b.failed || b.mined) continue;
            // Placed blocks return to homePos; others return to where they came from.
            BlockPos home = b.isPlaced() ? b.homePos : b.origin;
            if (home == null) continue;
            float u = (t - b.launchTick) / Math.max(1f, b.arriveTick - b.launchTick);
            Vector3f l = prot.transform(CAM.set(
                    (float) (b.x * c), (float) (b.y * c), (float) (b.z * c)));
            addFlyer(p, data, state, b, u, false, pcx + l.x, pcy + l.y, pcz + l.z, c, prot);
        }
    }

    /**
     * Returns the first position in order whose peelTick is at least tick, or order.length if
     * there is none; this only holds if order is sorted by ascending peelTick. The unsigned shift
     * keeps lo + hi from going negative.
     */
    private static int lowerBound(PersonalPlanet p, int[] order, float tick) {
        int lo = 0, hi = order.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (p.blocks.get(order[mid]).peelTick < tick) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    /**
     * One flying block: it lifts vertically from its home column, then arcs along a quadratic
     * Bézier to its cell, shrinking to the cell size and tumbling on the way. With {@code build}
     * false the flight plays backwards, from the cell to the home column.
     */
    private void addFlyer(PersonalPlanet p, PlanetClientData data, State state, PlanetBlock b,
                          float u, boolean build, double cellX, double cellY, double cellZ,
                          double cell, Quaternionf prot) {
        BlockPos home = b.isPlaced() ? b.homePos : b.origin;
        if (home == null) return;
        PlanetMesh.BlockQuads q = data.flyQuads(b.state);
        if (q.empty) return;

        // The lift starts at the home block and ends just above the column's top.
        double gx = home.getX() + 0.5, gy = home.getY() + 0.5, gz = home.getZ() + 0.5;
        int top = p.columnTop(home.getX(), home.getZ());
        // The lift never goes downward, and it ends 1.1 above the column top, or above the home
        // block when the column reports no top.
        double sy = Math.max(gy, (top == Integer.MIN_VALUE ? home.getY() : top) + 1.1);
        float rise = 0.22f; // fraction of the flight spent on the vertical lift
        // With build false, k runs from 1 to 0, so the same path is played in reverse.
        float k = build ? u : 1f - u;
        double x, y, z; float swoop;

        if (k < rise) {            // vertical lift
            float r = easeInOut(k / rise);
            x = gx; y = Mth.lerp(r, gy, sy); z = gz; swoop = 0f;
        } else {                   // the arc from the top of the lift to the cell
            swoop = easeInOut((k - rise) / (1f - rise));
            double mx = (gx + cellX) * 0.5, mz = (gz + cellZ) * 0.5;
            double dist = Math.sqrt((gx - cellX) * (gx - cellX) + (gz - cellZ) * (gz - cellZ));
            // For example, sy 70, cellY 80 and a horizontal distance of 10 give a control height
            // of 80 + 0.6 + 1.8 = 82.4.
            double my = Math.max(sy, cellY) + 0.6 + dist * 0.18;            // higher for further legs
            x = bez(gx, mx, cellX, swoop);
            y = bez(sy, my, cellY, swoop);
            z = bez(gz, mz, cellZ, swoop);
        }
        // Scale goes geometrically from one block to the cell size during the later part of the arc.
        float shrink = smooth((swoop - 0.35f) / 0.65f);
        // This is cell raised to the power shrink: 1 block when shrink is 0, cell when it is 1;
        // with cell 0.25 and shrink 0.5 the size is 0.5. The max keeps log away from zero.
        float size = (float) Math.exp(Math.log(Math.max(1e-4, cell)) * shrink);

        Quaternionf q0 = FLY_START.identity();
        Quaternionf q1 = FLY_END.set(prot).mul(ROT[b.rot]); // exactly the landed pose
        // Starting from identity, a block leaves in world alignment and arrives in its landed
        // pose.
        Quaternionf rot = q0.slerp(q1, swoop);
        // Tumble about a per-block axis, strongest mid-flight and gone at the landing.
        // It is deterministic in (index, swoop), so it never twitches between frames.
        float spin = swoop * (float) (Math.PI * 2.0) * (1f - swoop);
        int seed = b.index * 31 + 7;
        float ax = (float) Math.sin(seed), az = (float) Math.cos(seed);
        // Because sin² + cos² = 1, len is always √1.49 ≈ 1.22, so the axis is unit length and
        // always tilts upward by the same amount.
        float len = (float) Math.sqrt(ax * ax + 0.49f + az * az);
        rot.premul(FLY_SPIN.rotationAxis(spin, ax / len, 0.7f / len, az / len));
        rot.get(FLY_M);

        int f = data.flyCount;
        data.ensureFlyers(f + 1);
        // Each flyer takes 13 floats in flyT: nine for the scaled rotation matrix, three for the
        // translation and one for the size, so flyer 2 starts at offset 26.
        int o = f * 13;
        float[] t = data.flyT;
        // The scaled rotation matrix, column by column, then the translation and the size.
        t[o] = FLY_M.m00 * size; t[o + 1] = FLY_M.m10 * size; t[o + 2] = FLY_M.m20 * size;
        t[o + 3] = FLY_M.m01 * size; t[o + 4] = FLY_M.m11 * size; t[o + 5] = FLY_M.m21 * size;
        t[o + 6] = FLY_M.m02 * size; t[o + 7] = FLY_M.m12 * size; t[o + 8] = FLY_M.m22 * size;
        // The translation is relative to the entity position, matching the pose the flyer geometry
        // is submitted with.
        t[o + 9] = (float) (x - state.x);
        t[o + 10] = (float) (y - state.y);
        t[o + 11] = (float) (z - state.z);
        t[o + 12] = size;
        data.flyQuads[f] = q;
        data.flyTints[f] = data.tintsOf(p, b);
        data.flyCount = f + 1;
    }

    /**
     * Quadratic Bézier: s 0 gives a, s 1 gives b, and m pulls the curve toward itself without
     * being reached.
     */
    private static double bez(double a, double m, double b, float s) {
        double u = 1 - s;
        return u * u * a + 2 * u * s * m + s * s * b;
    }

    /** Short-lived streaks: blocks flying from a start point to a target, shrinking as they go. */
    private void submitStreaks(PersonalPlanet p, PlanetClientData data, State state, PoseStack poseStack,
                               SubmitNodeCollector collector, int light, float a) {
        if (data.streaks.isEmpty()) return;
        long now = p.level().getGameTime();
        // Walking backwards lets remove(i) drop a finished streak without skipping the next one.
        for (int i = data.streaks.size() - 1; i >= 0; i--) {
            PlanetClientData.Streak s = data.streaks.get(i);
            // The partial tick keeps motion smooth between ticks; the max guards a zero duration.
            float u = (now - s.start() + a) / Math.max(1, s.ticks());
            if (u >= 1f) { data.streaks.remove(i); continue; }
            PlanetMesh.BlockQuads q = data.flyQuads(s.block().state);
            if (q.empty) continue;
            double x = Mth.lerp(u * u, s.fx(), s.tx()), y = Mth.lerp(u * u, s.fy(), s.ty()),
                    z = Mth.lerp(u * u, s.fz(), s.tz());
            // Size is cell raised to 1 − u²: with cell 0.25 it is 0.25 at u 0 and 1 at u 1. The u²
            // makes both position and size change slowly at first and fast at the end.
            float size = (float) Math.exp(Math.log(Math.max(1e-4, p.grid().cell)) * (1f - u * u));
            poseStack.pushPose();
            poseStack.translate(x - state.x, y - state.y, z - state.z);
            // The rotation goes from the block's pose on the planet at u 0 to identity at u 1.
            poseStack.rotate(TMP2.set(data.rot).mul(ROT[s.block().rot]).slerp(TMP.identity(), u));
            poseStack.scale(size, size, size);
            PlanetMesh.Geometry g0 = new PlanetMesh.Geometry(q.solid);
            PlanetMesh.Geometry g1 = new PlanetMesh.Geometry(q.translucent);
            g0.light = light; g1.light = light;
            if (q.solid.count > 0)
                collector.submitCustomGeometry(poseStack, Sheets.cutoutBlockItemSheet(), g0);
            if (q.translucent.count > 0)
                collector.submitCustomGeometry(poseStack, Sheets.translucentBlockItemSheet(), g1);
            poseStack.popPose();
        }
    }

    /**
     * Crack decals on the top faces of the ground rim, spreading outward from the planet centre
     * while the planet forms; a decal disappears once its block has peeled.
     */
    private void submitCracks(PersonalPlanet p, PlanetClientData data, State state, PoseStack poseStack,
                              SubmitNodeCollector collector, float a) {
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        // At least one tick, so the front computation never divides by zero.
        float crack = dart == null ? 8f : Math.max(1, dart.crackTicks.i());
        float age = p.age(a);
        for (PlanetMesh.Quads q : data.cracks) q.clear();
        // The crack front reaches the farthest rim block after the configured crack ticks.
        double hMax = 1;
        for (BlockPos o : data.rim)
            hMax = Math.max(hMax, Math.hypot(o.getX() + 0.5 - (state.x + state.cx), o.getZ() + 0.5 - (state.z + state.cz)));
        // For example, crack 8, hMax 10 and age 4 put the front at 4 / 8 × 10 + 0.5 = 5.5 blocks
        // out.
        double front = age / crack * hMax + 0.5;
        for (BlockPos o : data.rim) {
            PlanetBlock b = data.byOrigin.get(o.asLong());
            if (b == null || age >= b.peelTick) continue;
            double h = Math.hypot(o.getX() + 0.5 - (state.x + state.cx), o.getZ() + 0.5 - (state.z + state.cz));
            // Frames advance one step for every 2/3 block the front has passed the block: front
            // 5.5 and h 3 give floor(3.75) = 3. Blocks the front has not reached get no decal.
            int frame = (int) Math.floor((front - h) * 1.5);
            if (frame < 0) continue;
            addDecal(data.cracks[Math.min(3, frame)], o, state);
        }

        for (int i = 0; i < 4; i++) {
            if (data.cracks[i].count == 0) continue;
            data.crackGeo[i].light = 0xF000F0; // full bright
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(CRACKS[i]), data.crackGeo[i]);
        }
    }

    /** One unit quad just above the block's top face, relative to the entity position. */
    private static void addDecal(PlanetMesh.Quads q, BlockPos o, State state) {
        q.ensure(q.count + 1);
        int i = q.count++;
        // The small lift above the top face keeps the decal from z-fighting with it; coordinates
        // are relative to the entity position because the crack geometry is submitted without the
        // centre offset.
        float y = (float) (o.getY() + 1.0 + 0.004 - state.y);
        float x0 = (float) (o.getX() - state.x), z0 = (float) (o.getZ() - state.z);
        for (int v = 0; v < 4; v++) {
            // Corners go (0,0), (0,1), (1,1), (1,0) in x and z, and the UVs follow the same
            // corners; each quad takes 12 position floats, 8 UV floats and 3 normal floats.
            float dx = v >= 2 ? 1f : 0f, dz = (v == 1 || v == 2) ? 1f : 0f;
            q.pos[i * 12 + v * 3] = x0 + dx;
            q.pos[i * 12 + v * 3 + 1] = y;
            q.pos[i * 12 + v * 3 + 2] = z0 + dz;
            q.uv[i * 8 + v * 2] = dx;
            q.uv[i * 8 + v * 2 + 1] = dz;
        }
        q.nrm[i * 3] = 0; q.nrm[i * 3 + 1] = 1; q.nrm[i * 3 + 2] = 0;
        q.color[i] = 0xFFFFFFFF; q.emit[i] = 0; q.tint[i] = 0xFFFFFFFF;
    }

    /**
     * The cell the player is aiming at, drawn in the cell's own frame: its shape outline and the
     * vanilla breaking overlay at the current mining stage.
     */
    private static void submitTargeted(PersonalPlanet p, PlanetClientData data, PoseStack poseStack,
                                       SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        // Only the planet under the crosshair draws a target.
        if (!(mc.hitResult instanceof EntityHitResult eh)
                || eh.getEntity() != p || mc.player == null) return;
        PlanetGrid.Hit hit = PlanetMining.target(p, mc.player);
        if (hit == null) return;
        PlanetGrid grid = p.grid();
        PlanetBlock b = hit.block();
        int idx = hit.cell();
        float c = (float) grid.cell;
        poseStack.pushPose();
        poseStack.translate(grid.cx(idx), grid.cy(idx), grid.cz(idx));
        poseStack.rotate(ROT[b.rot]);
        poseStack.scale(c, c, c);
        poseStack.translate(-0.5, -0.5, -0.5);
        VoxelShape shape = b.state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (!shape.isEmpty())
            collector.submitShapeOutline(poseStack, shape, RenderTypes.linesTranslucent(),
                    ARGB.black(102), 2.5f, false);
        int stage = PlanetMining.crackStage(p, idx);
        if (stage >= 0 && !b.isFluid()) {
            CRACK_PARTS.clear();
            // A fixed seed gives the same model parts every frame.
            CRACK_RANDOM.setSeed(42L);
            mc.getModelManager().getBlockStateModelSet().get(b.state).collectParts(CRACK_RANDOM, CRACK_PARTS);
            if (!CRACK_PARTS.isEmpty())
                collector.submitBreakingBlockModel(poseStack, List.copyOf(CRACK_PARTS),
                        stage, false);
        }
        poseStack.popPose();
    }

    /**
     * The sky around the planet centre: an atmosphere dome, drifting clouds that grey with rain,
     * a tumbling moon on a tilted orbit, and forked lightning. Only the lightning is turned with
     * the planet's rotation.
     */
    private void submitSky(PersonalPlanet p, PlanetClientData data, State state, PoseStack poseStack,
                           SubmitNodeCollector collector, float show, int light, CameraRenderState camera) {
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        float c = (float) p.grid().cell;
        float r = (float) p.radius();
        float cloudH = (float) (dart == null ? 12.0 : dart.cloudHeight.d()); // cells above the surface
        double ccx = state.x + state.cx, ccy = state.y + state.cy, ccz = state.z + state.cz;

        // The atmosphere shell sits a few cells above the cloud layer.
        float shell = (r + (cloudH + 6f) * c) * show;
        double camX = camera.pos.x - ccx, camY = camera.pos.y - ccy, camZ = camera.pos.z - ccz;

        poseStack.pushPose();
        poseStack.translate(state.cx, state.cy, state.cz);

        // The atmosphere is drawn only while the camera is outside the shell.
        if (camX * camX + camY * camY + camZ * camZ > shell * shell) {
            PlanetAtmosphere.fill(data.atmosphere, shell, camX, camY, camZ);
            data.atmosphereGeo.light = 0xF000F0; // full bright
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(ATMOSPHERE),
                    data.atmosphereGeo);
        }

        double time = p.level().getGameTime() + (double) state.partialTick;
        int seed = p.seed();
        float rain = Mth.lerp(state.partialTick, data.rainO, data.rain);

        // Clouds scattered over the whole dome, each on its own tilted orbit; rain adds extra clouds.
        int clouds = dart == null ? 8 : !dart.clouds.on() ? 0
                : dart.cloudCount.i() + Math.round(dart.cloudRainExtra.i() * rain);
        int lap = dart == null ? 2400 : Math.max(1, dart.cloudLap.i());
        float cloudSize = (float) (dart == null ? 14.0 : dart.cloudSize.d()) * c;
        // Clouds darken as the rain climbs.
        int grey = (int) Mth.lerp(rain, 255f, 165f);
        int cloudColor = ARGB.color(255, grey, grey, Math.min(255, grey + 12));
        RenderType cloudType = RenderTypes.entityTranslucent(CLOUD);
        // Sky light sits at bit 20 of packed light, so 15 << 20 is full sky light with no block
        // light.
        int cloudLight = LightCoordsUtil.max(light, 15 << 20); // full sky light
        // The generator is reseeded from the planet seed every frame, and every cloud draws all
        // seven values before any skip below, so one hidden cloud never shifts the layout of the
        // clouds after it.
        RandomSource rnd = RandomSource.create(seed);
        for (int i = 0; i < clouds; i++) {
            // Seeded per planet, so the layout is the same every frame.
            float tiltA = rnd.nextFloat() * (float) Math.PI * 2f;
            float tiltB = (rnd.nextFloat() - 0.5f) * (float) Math.PI;
            float phase = rnd.nextFloat() * (float) Math.PI * 2f;
            float speed = 0.75f + rnd.nextFloat() * 0.5f;
            float scale = cloudSize * (0.75f + rnd.nextFloat() * 0.5f) / CLOUD_MODEL_SIZE;
            float heightJit = (rnd.nextFloat() - 0.5f) * 2f * c;
            int model = rnd.nextInt(CLOUD_MODELS.length);
            // Base clouds are always fully shown; the extra rain clouds fade in one after another
            // as the rain climbs.
            float alpha = i < (dart == null ? 8 : dart.cloudCount.i()) ? 1f : Mth.clamp(
                    rain * 1.5f - 0.5f * (i - (dart == null ? 8 : dart.cloudCount.i())) / Math.max(1f, dart == null ? 6f : dart.cloudRainExtra.i()),
                    0f, 1f);
            if (alpha <= 0.01f) continue;
            FwipModel fm = FwipModels.get(CLOUD_MODELS[model]);
            if (fm == null) continue;
            // lap is the number of ticks for one full turn at speed 1, so the default 2400 is one
            // turn every 2400 ticks.
            float angle = (float) (time / lap * (float) (Math.PI * 2.0) * speed) + phase;
            poseStack.pushPose();
            poseStack.rotate(TMP.rotationY(tiltA).rotateX(tiltB).rotateY(angle));
            poseStack.translate(0, 0, r + cloudH * c + heightJit);
            poseStack.rotate(TMP.rotationX((float) Math.PI / 2f)); // lie flat against the dome
            float sc = scale * show;
            poseStack.scale(sc, sc * 0.5f, sc); // flatter than wide
            poseStack.translate(-0.5, -0.5, -0.5);
            // Clouds are never drawn above 85% opacity.
            int col = ARGB.color((int) (alpha * 0.85f * 255f),
                    ARGB.red(cloudColor), ARGB.green(cloudColor), ARGB.blue(cloudColor));
            fm.submit(poseStack, collector, cloudType, null, false, null, cloudLight, OverlayTexture.NO_OVERLAY, col, 0);
            poseStack.popPose();
        }

        // The moon: on an orbit tilted by 24 degrees, tumbling as it goes.
        FwipModel moon = FwipModels.get(MOON_MODEL);
        if (moon != null && (dart == null || dart.moon.on())) {
            int moonLap = dart == null ? 200 : Math.max(1, dart.moonLap.i());
            float dist = (float) (dart == null ? 40.0 : dart.moonDistance.d()) * c;
            float size = (float) (dart == null ? 4.0 : dart.moonSize.d()) * c / MOON_MODEL_SIZE;
            float angle = (float) (time / moonLap * (float) (Math.PI * 2.0));
            poseStack.pushPose();
            // The orbit is tilted 24 degrees, and each full turn takes moonLap ticks.
            poseStack.rotate(TMP.rotationZ((float) Math.toRadians(24.0)).rotateY(angle));
            poseStack.translate(0, 0, r + dist);
            // The tumble rates are radians per tick.
            poseStack.rotate(TMP.rotationX((float) (time * 0.05)).rotateY((float) (time * 0.031))); // it tumbles
            poseStack.scale(size * show, size * show, size * show);
            poseStack.translate(-0.5, -0.5, -0.5);
            moon.submit(poseStack, collector, RenderTypes.entityCutout(MOON), null, false, null, light, OverlayTexture.NO_OVERLAY, -1, 0);
            poseStack.popPose();
        }

        // Lightning: forked strips from the cloud layer down to the surface. Brightness follows
        // Motion.flash, and reduced flashing swaps the flicker for a steady mark.
        if (!data.lightning.isEmpty()) {
            fillBolts(p, data, camera, state, cloudH, c, r);
            if (data.bolts.count > 0) {
                data.boltGeo.light = 0xF000F0; // full bright
                poseStack.pushPose();
                poseStack.rotate(data.rot); // built unrotated; the planet carries them with it
                collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(LIGHTNING), data.boltGeo);
                poseStack.popPose();
            }
        }
        poseStack.popPose();
    }

    /** Fork and flash every active strike into the bolt mesh. */
    private static void fillBolts(PersonalPlanet p, PlanetClientData data, CameraRenderState camera,
                                  State state, float cloudH, float c, float r) {
        PlanetMesh.Quads q = data.bolts;
        q.clear();
        long now = p.level().getGameTime();
        float flash = ClientPrefs.Motion.flash(0.35f);
        boolean steady = ClientPrefs.Motion.flashReduced();
        // With flashing off nothing is drawn, but strikes are still pruned after 8 ticks.
        if (flash <= 0f) { data.lightning.removeIf(b -> now - b.start() > 8); return; }
        Vector3f camL = data.rot.transformInverse(new Vector3f( // camera, rotated into local space
                (float) (camera.pos.x - state.x - state.cx),
                (float) (camera.pos.y - state.y - state.cy),
                (float) (camera.pos.z - state.z - state.cz)));
        for (int k = data.lightning.size() - 1; k >= 0; k--) {
            PlanetClientData.Bolt b = data.lightning.get(k);
            long age = now - b.start();
            // A strike is drawn for ticks 0 through 8 of its life.
            if (age > 8) { data.lightning.remove(k); continue; }
            // Reduced motion: one steady mark for the bolt's whole life (no strobing).
            if (!steady && (age == 2 || age == 5)) continue; // the brief dark of a flicker
            // Alpha stays 1 for ticks 0 to 4, then falls by 0.2 per tick, reaching 0.2 at tick 8.
            float alpha = (age < 4 ? 1f : 1f - (age - 4) / 5f) * Math.min(1f, flash);

            float ground = data.surfaceAlong(p, b.dx(), b.dy(), b.dz());
            float sky = r + cloudH * c;
            RandomSource rnd = RandomSource.create(b.seed());
            int segs = 7;
            Vector3f d = new Vector3f(b.dx(), b.dy(), b.dz());
            // Side axes to jitter the fork in; stable per bolt.
            Vector3f side = new Vector3f(d).cross(
                    Math.abs(d.y) < 0.9f ? 0f : 1f, Math.abs(d.y) < 0.9f ? 1f : 0f, 0f).normalize();
            Vector3f side2 = new Vector3f(d).cross(side).normalize();
            Vector3f prev = new Vector3f(d).mul(sky); // origin in the clouds
            for (int s = 1; s <= segs; s++) {
                float f = s / (float) segs;
                float rr = Mth.lerp(f, sky, ground);
                Vector3f next = new Vector3f(d).mul(rr);
                if (s < segs) { // fork: jitter the midsection, tapering to the ends
                    // The jitter is 1.6 cells at the midpoint and 0.8 cells at the ends; with c 1
                    // at f = 1/7 it is about 1.03.
                    float j = (1f - Math.abs(f - 0.5f) * 2f * 0.5f) * 1.6f * c;
                    next.add(new Vector3f(side).mul((rnd.nextFloat() - 0.5f) * 2f * j))
                        .add(new Vector3f(side2).mul((rnd.nextFloat() - 0.5f) * 2f * j));
                }
                strip(q, prev, next, camL, 0.8f * c, alpha);
                prev = next;
            }
        }
    }

    /** One camera-facing strip segment into the mesh. */
    private static void strip(PlanetMesh.Quads q, Vector3f a, Vector3f b,
                              Vector3f cam, float w, float alpha) {
        Vector3f along = new Vector3f(b).sub(a);
        Vector3f toCam = new Vector3f(cam).sub(a);
        Vector3f across = new Vector3f(toCam).cross(along);
        // When the camera lies on the segment's line there is no facing direction, so the strip is
        // skipped instead of normalising a zero vector.
        if (across.lengthSquared() < 1.0e-20f) return;
        across.normalize().mul(w * 0.5f);
        q.ensure(q.count + 1);
        int i = q.count++;
        float[][] p = {
            {a.x - across.x, a.y - across.y, a.z - across.z},
            {b.x - across.x, b.y - across.y, b.z - across.z},
            {b.x + across.x, b.y + across.y, b.z + across.z},
            {a.x + across.x, a.y + across.y, a.z + across.z}};
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int v = 0; v < 4; v++) {
            q.pos[i * 12 + v * 3] = p[v][0];
            q.pos[i * 12 + v * 3 + 1] = p[v][1];
            q.pos[i * 12 + v * 3 + 2] = p[v][2];
            q.uv[i * 8 + v * 2] = uv[v][0];
            q.uv[i * 8 + v * 2 + 1] = uv[v][1];
        }
        Vector3f n = new Vector3f(toCam).normalize();
        q.nrm[i * 3] = n.x; q.nrm[i * 3 + 1] = n.y; q.nrm[i * 3 + 2] = n.z;
        PlanetMesh.faceNormal(q, i);
        q.color[i] = ARGB.color((int) (alpha * 255f), 255, 255, 255);
        q.emit[i] = 15; // bolts are light
        q.tint[i] = 0xFFFFFFFF;
    }

}
