package com.milelor.fwip.client.absurd.worldseam;

import com.milelor.fwip.client.portal.FwipPortalClient;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamGeometry;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamRiftEntity;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamSkinBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamDart;
import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamEntity;
import com.milelor.fwip.portal.FwipPortal;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.ip.ClientWorldLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The per-seam simulation behind {@link WorldSeamRenderer}. Everything here runs on the client
 * tick, not in render frames.
 *
 * <p>Ticked off the view of <em>both</em> worlds joined: the host, and - since the seam can be seen
 * through a portal - the far world from where the camera is. Seams in neither are dropped, so a seam
 * out of view costs nothing.
 */
public final class WorldSeamClient {

    /**
     * Seams and rifts farther than this from the camera (or from a portal's destination point) are
     * not ticked, and portals farther than this from the camera are not looked through.
     */
    private static final double SIM_RANGE = 64.0;
    /**
     * Cloth columns per block of frame length; a 2-block frame gives ceil(2 * 8) = 16, then 17
     * column lines.
     */
    static final int PER_BLOCK = 8;
    /**
     * Points per column from the centre line to the hinge, giving 8 cells per column.
     */
    static final int ROWS = 9;

    private WorldSeamClient() {}

    /** Each seam's animated state, by entity id. Rebuilt only if the seam itself changes. */
    private static final Map<Integer, Seam> SEAMS = new HashMap<>();

    /**
     * Each rift's flaps, by entity id. Validated against the frame each tick so a rift whose frame
     * changed rebuilds instead of keeping stale positions.
     */
    private static final Map<Integer, Flaps> RIFTS = new HashMap<>();

    /**
     * The animated primitive behind seams and rifts: two {@link SeamCloth flaps}, one on each side
     * of the frame's centre line.
     */
    static final class Flaps {
        final PortalFrame frame;
        /** Direction the columns run across the frame's width: +1 or -1. */
        final int aSign;
        /** The world point the cloth coordinates are relative to. */
        final Vec3 origin;
        /** The two flaps: [0] on the frame's up side, [1] on the other. */
        final SeamCloth[] cloth = new SeamCloth[2];
        /** The block each cell shows, per flap; {@code null} where a cell has no fabric. */
        final BlockState[][] state = new BlockState[2][];
        /** Where each cell's fabric was sampled. */
        final BlockPos[][] cell = new BlockPos[2][];
        /** The packed light each cell was sampled at. */
        final int[][] light = new int[2][];
        /** The block face nearest the frame's normal. */
        Direction face = Direction.UP;
        /** The skin's version when the fabric was sampled. */
        int skinVersion = -1;

        Flaps(final PortalFrame frame, final int aSign, final Vec3 origin) {
            this.frame = frame;
            this.aSign = aSign;
            this.origin = origin;
        }

        double length() {
            return frame.halfW() * 2.0;
        }
    }

    static final class Seam {
        final SeamGeometry geometry;
        /** The seam's width as stamped on the entity - a change rebuilds the state. */
        final double width;
        /** The flaps while the seam is open, or {@code null} while sealed. */
        @Nullable Flaps flaps;

        /**
         * Tab pose and velocity; out is kept within -0.05 to 1.4 and side within -1.2 to 1.2 by
         * tickTab.
         */
        float out;
        float outV;
        float side;
        float sideV;
        /**
         * Previous tick's pose, for interpolating between ticks.
         */
        float lastOut;
        float lastSide;
        /**
         * Previous slider position and per-tick change, so tickTab can take the slider's
         * acceleration.
         */
        double lastSlider;
        double lastSliderV;
        WorldSeamEntity.Phase lastPhase;

        /** Game time the seam last finished stitching shut; far in the past until then. */
        long tabPop = -4611686018427387904L;
        /**
         * Counts WARNING ticks; every fifth one kicks the tab and flips the kick's side.
         */
        int wiggle;

        Seam(final SeamGeometry g, final double width) {
            this.geometry = g;
            this.width = width;
        }

        /**
         * pt is the partial tick: 0 gives last tick's value, 1 gives this tick's.
         */
        float tabOut(final float pt) {
            return this.lastOut + (this.out - this.lastOut) * pt;
        }

        float tabSide(final float pt) {
            return this.lastSide + (this.side - this.lastSide) * pt;
        }
    }

    static @Nullable Seam get(final WorldSeamEntity entity) {
        return SEAMS.get(entity.getId());
    }

    static @Nullable Flaps rift(final SeamRiftEntity entity) {
        return RIFTS.get(entity.getId());
    }

    public static void clear() {
        SEAMS.clear();
        RIFTS.clear();
        SeamFaces.clear();
    }

    /**
     * Advance every seam's flaps and tab, and every rift's flaps, from the view of both worlds
     * joined. Runs on the client tick.
     */
    public static void tick(final Minecraft mc) {
        final ClientLevel level = mc.level;
        // While paused the state is kept as is; with no level it is all dropped.
        if (level == null || mc.isPaused()) {
            if (level == null) {
                clear();
            }
            return;
        }
        final Vec3 cam = mc.gameRenderer.mainCamera().position();

        // Ids ticked this round; everything else is forgotten below.
        final List<Integer> seen = new ArrayList<>();
        final List<Integer> seenRifts = new ArrayList<>();

        // Reality outside the portal, then reality through it - tick on the view of both.
        simulateAround(level, cam, seen, seenRifts);
        for (final FwipPortal p : FwipPortalClient.near(level, cam, SIM_RANGE)) {
            // A far world the client has not loaded is skipped. It is simulated around the
            // portal's destination, not the camera.
            final ClientLevel far = ClientWorldLoader.peekWorld(p.getDestDim());
            if (far != null) {
                simulateAround(far, p.getDestPos(), seen, seenRifts);
            }
        }

        // Forget seams and rifts neither world still showed.
        var it = SEAMS.keySet().iterator();
        // Pruning runs only after both worlds are walked, so a seam visible only through a portal
        // survives.
        while (it.hasNext()) {
            if (!seen.contains(it.next())) {
                it.remove();
            }
        }
        Iterator<Integer> riftIt = RIFTS.keySet().iterator();
        while (riftIt.hasNext()) {
            if (!seenRifts.contains(riftIt.next())) {
                riftIt.remove();
            }
        }
    }

    /**
     * Drive one rift's flaps. Rebuilt only when its frame changes; the fabric is the rift's own
     * block, lit from just in front of the frame's centre.
     */
    private static void tickRift(final ClientLevel level, final SeamRiftEntity rift) {
        final long time = level.getGameTime();
        final PortalFrame frame = rift.frame();
        Flaps flaps = RIFTS.get(rift.getId());
        boolean fresh = false;
        // Frames are compared with equals, so any change to the frame rebuilds the flaps from
        // rest.
        if (flaps == null || !flaps.frame.equals(frame)) {
            // Hinged at the frame's +width end, columns running back across it.
            flaps = build(frame, -1, frame.fromLocal(frame.halfW(), 0.0, 0.0));
            RIFTS.put(rift.getId(), flaps);
            fresh = true;
        }
        final BlockState fabric = rift.fabric();
        for (int s = 0; s < 2; s++) {
            final int cells = (flaps.cloth[s].cols - 1) * (flaps.cloth[s].rows - 1);
            if (flaps.state[s] == null || flaps.state[s].length != cells) {
                flaps.state[s] = new BlockState[cells];
                flaps.cell[s] = new BlockPos[cells];
                flaps.light[s] = new int[cells];
            }
            // Every cell of a rift shares one light sample, taken 0.6 in front of the frame's
            // centre.
            final BlockPos at = BlockPos.containing(frame.center().add(frame.normal().scale(0.6)));
            final int light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, at),
                    level.getBrightness(LightLayer.SKY, at));
            Arrays.fill(flaps.state[s], fabric);
            Arrays.fill(flaps.cell[s], at);
            Arrays.fill(flaps.light[s], light);
        }
        // restore only on the tick the flaps were built and the rift is almost fully open, so a
        // rift met already open drapes at once. A negative slider disables the unzip kick.
        stepFlaps(level, flaps, rift.riftBounds(), rift.open() * flaps.length(),
                false, fresh && rift.open() > 0.99F, time, -1.0, null);
    }

    /** Advance every seam and rift in {@code level} that is near {@code at}. */
    private static void simulateAround(final ClientLevel level, final Vec3 at,
            final List<Integer> seen, final List<Integer> seenRifts) {
        for (final Entity e : level.entitiesForRendering()) {
            // Squared distances avoid a square root per entity.
            if (e.position().distanceToSqr(at) > SIM_RANGE * SIM_RANGE || !e.isAlive()) {
                continue;
            }
            if (e instanceof WorldSeamEntity seamE) {
                // A seam visible in both worlds is ticked once per client tick.
                if (seen.contains(seamE.getId())) {
                    continue;
                }
                seen.add(seamE.getId());

                Seam seam = SEAMS.get(seamE.getId());
                final SeamGeometry g = seamE.geometry();
                // Width is compared exactly; any change rebuilds the tab and flaps from scratch.
                if (seam == null || !seam.geometry.equals(g) || seam.width != seamE.width()) {
                    seam = new Seam(g, seamE.width());
                    SEAMS.put(seamE.getId(), seam);
                }
                tickSeam(level, seamE, seam);
            } else if (e instanceof SeamRiftEntity rift) {
                // A rift seen from both worlds is ticked only once.
                if (!seenRifts.contains(rift.getId())) {
                    seenRifts.add(rift.getId());
                    tickRift(level, rift);
                }
            }
        }
    }

    private static void tickSeam(final ClientLevel level, final WorldSeamEntity e, final Seam seam) {
        final long time = level.getGameTime();
        final WorldSeamEntity.Phase phase = e.phase();
        final SeamGeometry g = seam.geometry;

        if (phase != seam.lastPhase) {
            // Only the STITCHING to CLOSED change counts as finishing a stitch.
            if (phase == WorldSeamEntity.Phase.CLOSED
                    && seam.lastPhase == WorldSeamEntity.Phase.STITCHING) {
                seam.tabPop = time;
            }
            if (phase == WorldSeamEntity.Phase.UNZIPPING || phase == WorldSeamEntity.Phase.ZIPPING
                    || phase == WorldSeamEntity.Phase.SEEKING) {
                // Each start of slider motion gives the tab an outward kick.
                seam.outV += 0.35F;
            }
            seam.lastPhase = phase;
        }

        // The slider drives the tab and, while unzipping, the flaps.
        final double slider = e.drawn() ? e.sliderAlong(time, 0.0F) : 0.0;
        tickTab(level, e, seam, slider);

        if (!e.drawn() || !phase.open()) {
            // Sealed: no flaps.
            seam.flaps = null;
            return;
        }

        Flaps f = seam.flaps;
        boolean fresh = false;
        if (f == null) {
            f = seam.flaps = build(g.frame(seam.width), 1, g.stopA());
            fresh = true;
        }
        // Seams resample their fabric every tick, as the blocks behind them can change.
        refreshFabric(level, f, g, seam.width);

        final double openTo = e.openTo(time, 0.0F);
        final boolean closing = phase == WorldSeamEntity.Phase.ZIPPING;
        // A seam first seen already OPEN or WARNING skips the unfolding.
        final boolean restore = fresh
                && (phase == WorldSeamEntity.Phase.OPEN || phase == WorldSeamEntity.Phase.WARNING);
        stepFlaps(level, f, e.seamBounds(), openTo, closing, restore, time,
                (phase == WorldSeamEntity.Phase.UNZIPPING) ? slider : -1.0, g);
    }

    /**
     * Build both flaps over {@code frame}: a rest grid lying on the frame, and a folded-open target
     * for each point. Each flap's width follows an ellipse along the frame's length.
     */
    static Flaps build(final PortalFrame frame, final int aSign, final Vec3 origin) {
        final Flaps f = new Flaps(frame, aSign, origin);
        final double l = frame.halfW() * 2.0;
        final double hw = frame.halfH();
        // At least 4 columns, which keeps the divide by cols - 1 below nonzero; a 0.25-long frame
        // gives max(3, 2) + 1 = 4.
        final int cols = Math.max(3, (int) Math.ceil(l * PER_BLOCK)) + 1;
        final int rows = ROWS;
        for (int s = 0; s < 2; s++) {
            final double sign = s == 0 ? 1.0 : -1.0;
            // Flat xyz triples, point (i, j) at (i * rows + j) * 3.
            final float[] rest = new float[cols * rows * 3];
            final float[] target = new float[cols * rows * 3];
            final float[] along = new float[cols];
            final Vec3 outward = frame.up().scale(sign);
            for (int i = 0; i < cols; i++) {
                final double u = (double) i / (cols - 1);
                // aSign = -1 mirrors the columns so column 0 starts at the +width end.
                final double x = aSign * (-l * 0.5 + u * l);
                // Elliptical half-width: full hw at the middle, 0 at both ends; at x = l / 4 it is
                // sqrt(0.75) * hw, about 0.87 hw. The max guards rounding just past the ends.
                final double w = hw * Math.sqrt(Math.max(0.0, 1.0 - 2.0 * x / l * (2.0 * x / l)));
                along[i] = (float) (u * l);
                final Vec3 hinge = frame.fromLocal(x, sign * w, 0.003);
                for (int j = 0; j < rows; j++) {
                    final double v = (double) j / (rows - 1);
                    // j = 0 lies on the centre line and j = rows - 1 on the hinge.
                    final Vec3 p = frame.fromLocal(x, sign * v * w, 0.003).subtract(origin);
                    final int k = (i * rows + j) * 3;
                    rest[k] = (float) p.x;
                    rest[k + 1] = (float) p.y;
                    rest[k + 2] = (float) p.z;
                    // Folded open: each point swings back over its hinge, the far edge furthest.
                    final double d = (1.0 - v) * w;
                    // rel is the distance from the hinge as a share of hw, 0 to 1; a near-zero hw
                    // would divide by zero.
                    final double rel = hw <= 1e-06 ? 0.0 : d / hw;
                    // Opening angle runs from 35 degrees at the hinge to 140 at the centre line;
                    // rel = 0.5 gives 35 + 105 * 0.574, about 95 degrees.
                    final double angle = Math.toRadians(35.0 + 105.0 * Math.pow(rel, 0.8));
                    // Past 90 degrees the cosine turns negative, so the point swings outward
                    // beyond its hinge; 0.04 * rel squared lifts the far edge a little more.
                    final Vec3 t = hinge.add(outward.scale(-Math.cos(angle) * d))
                            .add(frame.normal().scale(Math.sin(angle) * d + 0.04 * rel * rel)).subtract(origin);
                    target[k] = (float) t.x;
                    target[k + 1] = (float) t.y;
                    target[k + 2] = (float) t.z;
                }
            }
            f.cloth[s] = new SeamCloth(cols, rows, s, rest, target, along);
        }
        final Vec3 n = frame.normal();
        f.face = Direction.getApproximateNearest(n.x, n.y, n.z);
        return f;
    }

    /**
     * Sample the block under each cell of both flaps, and its light. Points touching no fabric are
     * marked bare.
     */
    private static void refreshFabric(final ClientLevel level, final Flaps f, final SeamGeometry g,
            final double width) {
        final Vec3 n = f.frame.normal();
        for (int s = 0; s < 2; s++) {
            final SeamCloth c = f.cloth[s];
            final int cells = (c.cols - 1) * (c.rows - 1);
            if (f.state[s] == null || f.state[s].length != cells) {
                f.state[s] = new BlockState[cells];
                f.cell[s] = new BlockPos[cells];
                f.light[s] = new int[cells];
            }
            // Per point, not per cell: a point is fabric if any cell touching it is.
            final boolean[] fabric = new boolean[c.cols * c.rows];
            for (int i = 0; i + 1 < c.cols; i++) {
                for (int j = 0; j + 1 < c.rows; j++) {
                    final int k00 = c.idx(i, j);
                    final int k11 = c.idx(i + 1, j + 1);
                    // A cell's centre is the midpoint of its diagonal corners on the rest grid.
                    final Vec3 mid = new Vec3((c.rx[k00] + c.rx[k11]) * 0.5, (c.ry[k00] + c.ry[k11]) * 0.5,
                            (c.rz[k00] + c.rz[k11]) * 0.5).add(f.origin);
                    // Sampled 0.05 behind the face so the block behind the cloth is read, not the
                    // air in front.
                    final BlockPos pos = BlockPos.containing(mid.subtract(n.scale(0.05)));
                    final BlockState st = SeamSkinBlockEntity.originalAt(level, pos);
                    // Cells are laid out rows - 1 per column.
                    final int ci = i * (c.rows - 1) + j;
                    f.state[s][ci] = st != null && !st.isAir() ? st : null;
                    f.cell[s][ci] = pos;
                    final BlockPos lightAt = BlockPos.containing(mid.add(n.scale(0.6)));
                    // The brighter of the light in front and at the cell, so a cell sampled inside
                    // a block is not darker than the air before it.
                    f.light[s][ci] = Math.max(light(level, lightAt), light(level, pos));
                    if (f.state[s][ci] != null) {
                        fabric[k00] = true;
                        fabric[c.idx(i + 1, j)] = true;
                        fabric[c.idx(i, j + 1)] = true;
                        fabric[k11] = true;
                    }
                }
            }
            for (int k = 0; k < fabric.length; k++) {
                c.bare[k] = !fabric[k];
            }
        }
    }

    private static int light(final ClientLevel level, final BlockPos p) {
        return LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, p), level.getBrightness(LightLayer.SKY, p));
    }

    /**
     * Advance both of {@code f}'s flaps by one tick: pin them to {@code openTo}, then step them
     * under wind, gravity and collision. Shared by seams and rifts. {@code slider} is the zipper's
     * position while unzipping, or negative; {@code g} is {@code null} for a rift.
     */
    private static void stepFlaps(final ClientLevel level, final Flaps f, final AABB bounds,
            final double openTo, final boolean closing, final boolean restore, final long time,
            final double slider, @Nullable final SeamGeometry g) {
        // flaps are thin sheets - one wind, one collision query, shared by both halves
        Vec3 wind = wind(level, f.origin, time);
        float flutter = level.isRainingAt(BlockPos.containing(f.origin).above())
                ? 0.004F
                : 0.0015F;

        boolean raining = level.isRainingAt(BlockPos.containing(f.origin).above(2));
        List<AABB> bodies = bodies(level, bounds);
        // What the cloth can't pass through: a solid voxel of a seam skin, or a full collision block.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // One mutable position is reused by every call of this check.
        SeamCloth.SeamAvoid avoid = (wx, wy, wz) -> {
            m.set(Math.floor(wx), Math.floor(wy), Math.floor(wz));
            BlockState st = level.getBlockState(m);
            if (st.is(WorldSeamDart.SKIN.get())) {
                return level.getBlockEntity(m) instanceof SeamSkinBlockEntity be
                        && be.solidVoxel(vox(wx - m.getX()), vox(wy - m.getY()), vox(wz - m.getZ()));
            }
            return st.isCollisionShapeFullBlock(level, m);
        };
        final Vec3 gravity = new Vec3(0, -1, 0);

        for (int s = 0; s < 2; s++) {
            SeamCloth c = f.cloth[s];
            // Pins must be set to the open pose before presettle, and the regular update below
            // then applies closing.
            if (restore) {
                // Built while already open - settle into the draped pose at once instead of
                // easing in from flat.
                c.updatePins(openTo, false);
                c.presettle(level, f.origin, gravity, time, avoid);
            }
            // Counted before the pin update so newly freed columns can be detected.
            int freeBefore = countFree(c);
            c.updatePins(openTo, closing);
            // When unzipping frees more columns, nudge the few just behind the slider off the face.
            if (slider >= 0.0 && countFree(c) > freeBefore) {
                // The slider as a column; a slider at 1.0 on a 2-long frame with 17 columns gives
                // column 8, and columns 5 to 8 are kicked.
                int col = (int) Math.floor(slider / f.length() * (c.cols - 1));
                c.kick(col - 3, col, f.frame.normal().scale(0.05));
            }
            c.step(level, f.origin, wind, gravity, flutter, raining, time, bodies, avoid);
        }
    }

    /** The voxel (0-7) a 0-1 in-block offset falls in, for a skin of 8 voxels per block. */
    private static int vox(final double frac) {
        // The clamp keeps an offset of exactly 1.0, or a rounding slip, inside 0-7.
        return Math.max(0, Math.min(7, (int) Math.floor(frac * 8.0)));
    }

    private static int countFree(final SeamCloth c) {
        int n = 0;
        for (byte p : c.pin) {
            // A pin value of 0 marks a free point.
            if (p == 0) {
                n++;
            }
        }
        return n;
    }

    /** A slow, shifting drift - direction wanders, strength swells. Gravity stays the dominant
     *  force. */
    static Vec3 wind(final ClientLevel level, final Vec3 at, final long time) {
        // Offsetting time by position keeps nearby seams from swaying in step.
        double t = time + (at.x * 0.37 + at.z * 0.23);
        double angle = Math.sin(t * 0.0021) * 2.4 + Math.sin(t * 0.0007) * 1.3;
        // Base strength runs from 0.0012 to 0.0027; rain doubles it and thunder doubles it again.
        double strength = 0.0012
                + 0.0009 * Math.max(0.0, Math.sin(t * 0.045))
                + 0.0006 * Math.max(0.0, Math.sin(t * 0.13 + 1.7));
        if (level.isRaining()) {
            strength *= 2.0;
        }
        if (level.isThundering()) {
            strength *= 2.0;
        }
        // Stronger higher up, to at most two and a half times.
        double h = Math.max(0.0, Math.min(1.5, (at.y - 62.0) / 64.0));
        strength *= 1.0 + h;
        return new Vec3(Math.cos(angle) * strength, 0.0, Math.sin(angle) * strength);
    }

    private static List<AABB> bodies(final ClientLevel level, final AABB around) {
        List<AABB> out = new ArrayList<>();
        for (Entity o : level.getEntities((Entity) null, around.inflate(1.0),
                x -> (x instanceof LivingEntity || x instanceof ItemEntity) && !x.isSpectator())) {
            // The small margin keeps cloth points from grazing a body's surface.
            out.add(o.getBoundingBox().inflate(0.06));
        }
        return out;
    }

    /**
     * Which way the tab hangs: straight down, projected into the seam's plane. If the seam lies
     * flat, the normal when it faces down, otherwise back along the seam.
     */
    static Vec3 tabDown(final SeamGeometry g) {
        Vec3 n = g.normal();
        Vec3 down = new Vec3(0, -1, 0);
        Vec3 along = down.subtract(n.scale(down.dot(n)));
        // 0.09 is a length of 0.3 squared; below it the seam lies too flat for down to project
        // usefully.
        if (along.lengthSqr() > 0.09) {
            return along.normalize();
        }
        if (n.y < 0.0) {
            return n;
        }
        return g.seamDir().scale(-1);
    }

    /**
     * Which way the tab sticks out: along the normal, or along the seam when {@link #tabDown}
     * already hangs along the normal.
     */
    static Vec3 tabOutDir(final SeamGeometry g) {
        Vec3 down = tabDown(g);
        Vec3 n = g.normal();
        // Keeps the out direction off the down direction, so the cross product in tickTab stays
        // non-zero.
        if (Math.abs(down.dot(n)) > 0.9) {
            return g.seamDir();
        }
        return n;
    }

    // ── the tab - one breathing nub riding the slider ─────────────────────

    private static void tickTab(final ClientLevel level, final WorldSeamEntity e, final Seam seam,
            final double slider) {
        // Saved before any change so tabOut and tabSide interpolate from last tick.
        seam.lastOut = seam.out;
        seam.lastSide = seam.side;

        SeamGeometry g = seam.geometry;
        Vec3 outDir = tabOutDir(g);
        Vec3 down = tabDown(g);
        Vec3 tangent = outDir.cross(down).normalize();   // along the seam
        // The tab rests 0.1 off the seam's face and 0.2 below the slider.
        Vec3 tab = g.seamPoint(slider).add(g.normal().scale(0.1)).add(down.scale(0.2));

        for (Entity o : level.getEntities(e, new AABB(tab, tab)
                .inflate(1.8, 1.2, 1.8),
                x -> x instanceof LivingEntity && !x.isSpectator())) {
            Vec3 v = o.getDeltaMovement();
            if (o == Minecraft.getInstance().player) {
                // The local player uses its actual position change since last tick.
                v = o.position().subtract(o.xo, o.yo, o.zo);
            }
            double d = Math.max(0.3, o.position().distanceTo(tab));
            // Influence falls linearly to 0 at 1.8 blocks and is capped at d = 0.3; at 0.9 blocks
            // it is 0.5.
            double fall = Math.max(0.0, 1.0 - d / 1.8);
            // Nearby movers push the tab: motion along the seam sways it, any motion lifts it out.
            seam.sideV += (float) (v.dot(tangent) * 0.9 * fall);
            seam.outV += (float) ((Math.abs(v.dot(outDir)) * 0.5
                    + Math.abs(v.dot(tangent)) * 0.25) * fall);
        }

        // Zipper motion shakes the tab loose along the seam.
        double sv = slider - seam.lastSlider;
        // Acceleration, not speed, shakes the tab, so a slider at steady speed leaves it alone.
        double sa = sv - seam.lastSliderV;
        seam.lastSlider = slider;
        seam.lastSliderV = sv;
        seam.sideV -= (float) (sa * 3.0 * g.seamDir().dot(tangent));
        seam.outV += (float) (Math.abs(sa) * 2.0 * Math.abs(g.seamDir().dot(outDir))
                + Math.abs(sa) * 0.5);

        if (e.phase() == WorldSeamEntity.Phase.WARNING && ++seam.wiggle % 5 == 0) {
            // wiggle 5 gives -0.24 and wiggle 10 gives +0.24, alternating sides every five ticks.
            seam.sideV += (seam.wiggle / 5 % 2 == 0 ? 0.24F : -0.24F);
            seam.outV += 0.06F;
        }

        // Restoring springs toward (0,0) + damping on velocity: the resting pose sags back, and
        // after a push it overshoots on the restoring swing and settles - never a jerk.
        seam.outV += (float) (-0.11 * Math.sin(seam.out) - 0.09 * seam.outV);
        seam.sideV += (float) (-0.11 * Math.sin(seam.side) - 0.09 * seam.sideV);
        seam.out += seam.outV;
        seam.side += seam.sideV;

        // The outward angle cannot sink below -0.05; hitting it reverses 30% of the velocity.
        if (seam.out < -0.05F) {
            seam.out = -0.05F;
            seam.outV = -seam.outV * 0.3F;   // lands: a small reluctant bounce
        }
        seam.out = Math.min(seam.out, 1.4F);
        seam.side = Math.max(-1.2F, Math.min(1.2F, seam.side));
    }
}
