package com.milelor.fwip.client.absurd.planet;

import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetBlock;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetClientBridge;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGrid;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetWalker;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side control of the local player around a personal planet.
 * <p>
 * CAPTURING eases the player from where they stand onto the planet surface
 * in the planet's local frame. RIDING walks the player on the planet with
 * up and camera following the surface under them. RELEASING blends the
 * frame back to the world up. SETTING lifts the player out of a landed
 * planet's crater and lets them walk in the world frame.
 * <p>
 * {@link #releasedFrom} suppresses re-capture by the planet that was just
 * left until the player is out of its gravity zone.
 */
public final class PlanetController {

    private PlanetController() {
    }

    private static final int NONE = 0, CAPTURING = 1, RIDING = 2, RELEASING = 3;
    /** setting down into the crater of a landed planet */
    private static final int SETTING = 4;

    /**
     * A single walker holds all movement state for the local player.
     */
    private static final PlanetWalker WALKER = new com.milelor.fwip.dart.behavior.absurd.planet.PlanetWalker();

    private static int phase = NONE;
    private static int phaseTicks;
    private static @Nullable PersonalPlanet planet;
    private static @Nullable LocalPlayer controlled;
    /** id of the planet just left; it may not capture again until the player is out of its zone */
    private static int releasedFrom = -1;
    // capture ease start and landing point, in planet-local coords:
    private static double startX, startY, startZ, landX, landY, landZ;
    // last known planet centre (world coords), kept after the planet is gone:
    private static double lastCx, lastCy, lastCz;
    // previous/current orientation frame of the player
    private static final Quaternionf FRAME = new Quaternionf();
    private static final Quaternionf FRAME_O = new Quaternionf();
    // damped copy of FRAME that the camera reads:
    private static final Quaternionf CAM_FRAME = new Quaternionf();
    private static final Quaternionf CAM_FRAME_O = new Quaternionf();
    // view angles relative to FRAME
    private static float localYaw, localPitch;
    private static boolean jumpRequested;
    private static double stepDistance;
    private static float lastYaw;
    private static boolean wasInWater;
    // the rotation we last wrote to the player; a difference means real input:
    private static float setYaw, setPitch;
    private static final Quaternionf TMP_Q = new Quaternionf();
    private static final Quaternionf TMP_Q2 = new Quaternionf();
    private static final Vector3f TMP_V = new Vector3f();
    private static final Vector3f TMP_V2 = new Vector3f();
    private static final Vector3f TMP_V3 = new Vector3f();
    private static boolean velocityHanded;
    private static double handedVx, handedVy, handedVz;

    static void init() {
        PlanetClientBridge.travelHandler = PlanetController::travel;
        PlanetClientBridge.turnHandler = PlanetController::turn;
        PlanetClientBridge.jumpHandler = PlanetController::jump;
        FwipClient.addCameraModifier(PlanetController::camera);
        FwipClient.onClientTick(PlanetController::tick);
        FwipClient.onLogout(PlanetController::reset);
    }

    static void reset() {
        phase = NONE;
        planet = null;
        controlled = null;
        releasedFrom = -1;
        WALKER.hollowAs = null;
        PlanetClientBridge.controlling = false;
        PlanetGravity.clientAnyTilted = PlanetRemote.anyTilted();
    }

    /**
     * SETTING walks in the world frame, so view, turning and camera stay vanilla there.
     */
    public static boolean active() {
        return phase != NONE && phase != SETTING;
    }

    public static boolean riding() {
        return phase == RIDING;
    }

    public static @Nullable Vec3 up() {
        return active() ? new Vec3(WALKER.upX, WALKER.upY, WALKER.upZ) : null;
    }

    public static @Nullable PersonalPlanet planet() {
        // Released and setting planets are not reported.
        return phase == CAPTURING || phase == RIDING ? planet : null;
    }

    /** frame-local heading */
    public static float localYaw() {
        return localYaw;
    }

    public static float localPitch() {
        return localPitch;
    }

    /** @return interpolated frame orientation */
    public static Quaternionf frame(float partialTick, Quaternionf dest) {
        return FRAME_O.slerp(FRAME, partialTick, dest);
    }

    /**
     * @return the nearest pulling planet whose centre is within the gravity
     * zone of the player's body, or null
     */
    private static @Nullable PersonalPlanet pulling(LocalPlayer p) {
        var dart = PersonalPlanetDart.get();
        if (dart == null || !dart.pullsPlayers.on() || !PlanetGravity.eligible(p) || p.level() == null) {
            return null;
        }
        double zone = zone();
        Vec3 body = p.position().add(0, p.getBbHeight() * 0.5, 0);
        PersonalPlanet best = null;
        double bestD = Double.MAX_VALUE;
        for (var e : ((ClientLevel) p.level()).entitiesForRendering()) {
            // Only pulling planets (phase 1) with a shape and a non-empty grid can capture.
            if (e instanceof PersonalPlanet pl && !pl.isRemoved() && pl.phase() == PersonalPlanet.PLANET
                    && pl.hasShape() && !pl.grid().isEmpty()) {
                if (pl.getId() == releasedFrom) {
                    continue;
                }
                // bring centre and transform up to date before measuring
                pl.clientRefresh();
                double d = body.distanceTo(pl.center());
                if (d <= zone && d < bestD) {
                    bestD = d;
                    best = pl;
                }
            }
        }
        return best;
    }

    /**
     * @return a landed planet whose crater column the player is below the top of
     * (within 64 blocks), or null
     */
    private static @Nullable PersonalPlanet homingCrater(LocalPlayer p) {
        for (var e : ((ClientLevel) p.level()).entitiesForRendering()) {
            if (e instanceof PersonalPlanet pl && !pl.isRemoved() && pl.phase() == PersonalPlanet.HOMECOMING) {
                int top = pl.columnTop(Mth.floor(p.getX()), Mth.floor(p.getZ()));
                // A match requires the player to be below the column top plus one, but no more
                // than 64 blocks under it.
                if (top != Integer.MIN_VALUE && p.getY() < top + 1.0 && p.getY() > top - 64) {
                    return pl;
                }
            }
        }
        return null;
    }

    private static double zone() {
        var d = PersonalPlanetDart.get();
        return d == null ? 6.0 : d.gravityRadius.d();
    }

    private static int easeTicks() {
        var d = PersonalPlanetDart.get();
        // The tick count is kept at 1 or more, since the blend step divides by it.
        return d == null ? 10 : Math.max(1, d.easeTicks.i());
    }

    private static int shrinkTicks() {
        var d = PersonalPlanetDart.get();
        return d == null ? 20 : Math.max(1, d.shrinkTicks.i());
    }

    private static boolean travel(Player player) {
        var mc = Minecraft.getInstance();
        if (player != mc.player || !(player instanceof LocalPlayer lp)) {
            return false;
        }
        // A different local player object (for example after a respawn) drops all state.
        if (controlled != null && controlled != lp) {
            reset();
        }
        // drop the re-capture exclusion once the player has left that planet's zone
        if (releasedFrom >= 0 && (phase == NONE || phase == RELEASING || phase == SETTING)) {
            if (!(lp.level().getEntity(releasedFrom) instanceof PersonalPlanet fp) || fp.isRemoved()
                    || lp.position().add(0, lp.getBbHeight() * 0.5, 0).distanceTo(fp.center()) > zone()) {
                releasedFrom = -1;
            }
        }
        if (phase == NONE || phase == RELEASING || phase == SETTING) {
            // While setting into a crater, no planet may capture.
            PersonalPlanet pull = phase == SETTING ? null : pulling(lp);
            if (pull != null) {
                capture(lp, pull);
            } else if (phase == NONE) {
                PersonalPlanet homing = homingCrater(lp);
                if (homing == null) {
                    return false;
                }
                setDown(lp, homing);
            }
        }
        if (phase != CAPTURING) {
            WALKER.x = lp.getX();
            WALKER.y = lp.getY();
            WALKER.z = lp.getZ();
            // if vanilla only handed back our own velocity (possibly with tiny
            // components cut to zero), keep the full value we handed it
            Vec3 v = lp.getDeltaMovement();
            // Vanilla may hand back our own velocity with tiny components cut to zero; in that
            // case the full-precision value handed last tick is kept, so slow drift across the
            // surface is not lost.
            if (velocityHanded && lastCutOff(v)) {
                WALKER.vx = handedVx;
                WALKER.vy = handedVy;
                WALKER.vz = handedVz;
            } else {
                WALKER.vx = v.x;
                WALKER.vy = v.y;
                WALKER.vz = v.z;
            }
        }
        // only real input moves the frame-local view (see setYaw)
        if (phase != SETTING
                && (Math.abs(Mth.wrapDegrees(lp.getYRot() - setYaw)) > 0.01f
                || Math.abs(lp.getXRot() - setPitch) > 0.01f)) {
            lookFromWorld(lp);
        }
        PersonalPlanet p = planet;
        if (p != null && p.isRemoved()) {
            p = null;
        }
        if (p != null) {
            p.clientRefresh();
            lastCx = p.centerX();
            lastCy = p.centerY();
            lastCz = p.centerZ();
        }
        phaseTicks++;
        if (phase == SETTING) {
            return setDownStep(lp, p);
        }
        // release when the planet is gone or no longer pulling, when the rider
        // leaves the release radius, or when the player is no longer eligible
        if (phase == CAPTURING || phase == RIDING) {
            // Phase 1 is the pulling phase; any other phase or an empty grid ends the ride.
            boolean ended = p == null || p.phase() != PersonalPlanet.PLANET || p.grid().isEmpty();
            boolean out;
            if (ended) {
                out = true;
            } else if (phase == CAPTURING) {
                // held while the capture ease plays
                out = false;
            } else {
                // Release is measured from the feet against the release radius, while pulling is
                // measured from the body centre against the gravity zone.
                out = new Vec3(lp.getX(), lp.getY(), lp.getZ()).distanceTo(p.center())
                        > PlanetGravity.releaseRadius(p, zone());
            }
            if (out || !PlanetGravity.eligible(lp)) {
                release(p);
                if (p == null || p.isRemoved()) {
                    p = null;
                }
            }
        }
        // blend toward the planet frame while captured/riding, back otherwise
        double step = 1.0 / easeTicks();
        // The blend moves 1/easeTicks per tick. For example, easeTicks 10 moves it 0.1 per tick,
        // so it takes 10 ticks from world up to full planet up or back.
        WALKER.blend = Mth.clamp(WALKER.blend + (phase == CAPTURING || phase == RIDING ? step : -step), 0.0, 1.0);
        // Releasing ends only once the blend is fully back at world up.
        if (phase == RELEASING && WALKER.blend <= 0.0) {
            // Phase 2 is landed.
            if (p != null && !p.isRemoved() && p.phase() == PersonalPlanet.HOMECOMING) {
                // the planet landed meanwhile: set down into its crater
                setDown(lp, p);
                return setDownStep(lp, p);
            }
            deactivate(lp);
            return false;
        }
        // Previous frames are saved before this tick changes them, so frame() and camera() can
        // interpolate between ticks.
        FRAME_O.set(FRAME);
        CAM_FRAME_O.set(CAM_FRAME);
        if (phase == CAPTURING && p != null) {
            pullIn(lp, p);
        } else if (p != null && WALKER.onPlanet) {
            // standing on the planet: carry along with its movement and rotation
            WALKER.carry(p);
            // The planet's rotation since last tick is rotation times the conjugate of rotationO
            // (the conjugate is the inverse for a unit quaternion). Premultiplying turns the
            // player's frame in world space along with the planet.
            p.rotation(TMP_Q).mul(p.rotationO(TMP_Q2).conjugate());
            TMP_Q.mul(FRAME, FRAME);
        }
        double oldUx = WALKER.upX, oldUy = WALKER.upY, oldUz = WALKER.upZ;
        if (p != null) {
            WALKER.computeUp(p);
        } else {
            computeUpToward(lastCx, lastCy, lastCz);
        }
        transportFrame(FRAME, oldUx, oldUy, oldUz);
        // the camera frame chases FRAME with a capped angle per tick,
        // slower when reduced camera motion is preferred
        boolean gentle = ClientPrefs.Motion.cameraReduced();
        // The absolute value is taken because q and -q describe the same rotation; the angle
        // between frames is 2·acos(dot).
        float dot = Math.abs(CAM_FRAME.x * FRAME.x + CAM_FRAME.y * FRAME.y
                + CAM_FRAME.z * FRAME.z + CAM_FRAME.w * FRAME.w);
        float angle = 2f * (float) Math.acos(Math.min(1f, dot));
        float cap = (gentle ? BLEND_CAM_CAP * REDUCED : BLEND_CAM_CAP) * Mth.DEG_TO_RAD;
        // The slerp fraction is limited so the camera turns at most 12 degrees per tick (6 with
        // reduced motion, and never more than 35% of the gap). For example, a 30 degree gap gives
        // t = 0.4, or 0.2 when reduced. A near-zero gap snaps directly to avoid dividing by it.
        float t = angle <= 1e-5f ? 1f : Math.min(gentle ? BLEND_CAM_T : 1f, cap / angle);
        if (t >= 1f) {
            CAM_FRAME.set(FRAME);
        } else {
            CAM_FRAME.slerp(FRAME, t);
        }
        // While releasing from a landed planet, the player is lifted out of the crater instead of
        // walking.
        if (phase == RELEASING && p != null && p.phase() == PersonalPlanet.HOMECOMING) {
            liftToGround(p);
        } else if (phase != CAPTURING) { // the capture ease moves the player itself
            walk(lp, p);
        }
        // The walker's result is written back. Fall distance is cleared so vanilla does not turn
        // planet falls into damage.
        lp.setPos(WALKER.x, WALKER.y, WALKER.z);
        hand(lp);
        lp.setOnGround(WALKER.onGround);
        lp.horizontalCollision = WALKER.horizontalCollision;
        lp.verticalCollision = WALKER.verticalCollision;
        lp.resetFallDistance();
        applyView(lp);
        return true;
    }

    /** one walker step from the player's input in the local frame */
    private static void walk(LocalPlayer lp, @Nullable PersonalPlanet p) {
        var mc = Minecraft.getInstance();
        // movement input by frame-local yaw, rotated into the frame
        float yr = localYaw * Mth.DEG_TO_RAD;
        float sin = Mth.sin(yr), cos = Mth.cos(yr);
        float ix = lp.xxa, iz = lp.zza;
        // Input is rotated by the frame-local yaw. For example, yaw 90 with forward input gives
        // (-1, 0, 0), the same as fwd.
        double lx = ix * cos - iz * sin, lz = iz * cos + ix * sin;
        Vector3f m = FRAME.transform(TMP_V.set((float) lx, 0f, (float) lz));
        Vector3f fwd = FRAME.transform(TMP_V2.set(-sin, 0f, cos));
        float pr = localPitch * Mth.DEG_TO_RAD;
        Vector3f look = FRAME.transform(TMP_V3.set(-sin * Mth.cos(pr), -Mth.sin(pr), cos * Mth.cos(pr)));
        // physics scales with the player's shrink
        double s = PlanetGravity.shrinkOf(lp);
        double ground = lp.getSpeed() * s;
        // air control as in vanilla
        double air = (lp.isSprinting() ? 0.026 : 0.02) * s;
        // jump strength scaled by the block underneath, plus jump boost per level
        PlanetBlock under = WALKER.blockUnder(p);
        float jumpFactor = under != null ? under.state.getBlock().getJumpFactor() : 1f;
        double jumpPower =
                (lp.getAttributeValue(Attributes.JUMP_STRENGTH)
                        * jumpFactor
                        + (lp.hasEffect(MobEffects.JUMP_BOOST)
                        ? 0.1 * (lp.getEffect(MobEffects.JUMP_BOOST).getAmplifier() + 1) : 0))
                        * s;
        // planet gravity scaled by the player's own gravity attribute
        var dart = PersonalPlanetDart.get();
        // g is the planet gravity times the player's gravity relative to the default 0.08, times
        // the shrink. For example, gravity 0.08 and shrink 0.1 give 0.1 times the planet gravity.
        double g = (dart == null ? 0.08 : dart.playerGravity.d())
                * (lp.getGravity() / 0.08 * s);
        // slow falling caps gravity while moving toward the planet
        double vIn = -(WALKER.vx * WALKER.upX + WALKER.vy * WALKER.upY
                + WALKER.vz * WALKER.upZ);
        // vIn is the speed against up, so slow falling caps gravity only while moving toward the
        // planet.
        if (lp.hasEffect(MobEffects.SLOW_FALLING) && vIn >= 0) {
            g = Math.min(g, 0.01 * s);
        }
        WALKER.gravity = g;
        WALKER.drag = dart == null ? 0.98 : dart.playerDrag.d();
        WALKER.stepHeight = lp.maxUpStep() * s;
        WALKER.scale = s;
        WALKER.radius = lp.getBbWidth() * 0.5;
        WALKER.height = lp.getBbHeight();
        WALKER.eyeHeight = lp.getEyeHeight();
        WALKER.world = phase != RIDING;
        WALKER.hollowAs = null;
        double beforeX = WALKER.x, beforeY = WALKER.y, beforeZ = WALKER.z;
        // Collisions use the planet only while it is pulling (phase 1).
        PersonalPlanet collide = p != null && p.phase() == PersonalPlanet.PLANET ? p : null;
        boolean swimUp = mc.options.keyJump.isDown();
        WALKER.step(lp.level(), collide, jumpRequested && phase == RIDING,
                lp.isShiftKeyDown(), lp.isSprinting(), m.x, m.y, m.z,
                ground, air, jumpPower, fwd.x, fwd.y, fwd.z, swimUp && phase == RIDING, look.x, look.y, look.z);
        jumpRequested = false;
        // entering the planet's water: splash sound and particles
        if (WALKER.inWater != wasInWater && collide != null) {
            if (WALKER.inWater) {
                lp.level().playLocalSound(WALKER.x, WALKER.y, WALKER.z,
                        SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS,
                        0.15f, 1.6f, false);
                PlanetParticles.splash(collide, new Vec3(WALKER.x, WALKER.y, WALKER.z), false);
            }
            wasInWater = WALKER.inWater;
        }
        // footstep sounds by distance walked on the ground
        if (WALKER.onGround && under != null && !WALKER.inWater) {
            double moved = Math.sqrt(sq(WALKER.x - beforeX) + sq(WALKER.y - beforeY)
                    + sq(WALKER.z - beforeZ));
            stepDistance += moved;
            // A footstep plays every 1.7 blocks, scaled by the shrink. For example, shrink 0.1
            // means a step every 0.17 blocks.
            if (stepDistance >= 1.7 * s && !lp.isShiftKeyDown()) {
                stepDistance = 0;
                SoundType st = under.state.getSoundType();
                lp.level().playLocalSound(WALKER.x, WALKER.y, WALKER.z, st.getStepSound(),
                        SoundSource.PLAYERS, st.getVolume() * 0.15f,
                        st.getPitch(), false);
            }
        }
    }

    /** camera chase speed, degrees per tick */
    private static final float BLEND_CAM_CAP = 12f;
    private static final float BLEND_CAM_T = 0.35f; // slerp fraction cap with reduced camera motion
    /** factor on the chase speed with reduced camera motion ({@link ClientPrefs.Motion#cameraReduced()}) */
    private static final float REDUCED = 0.5f;

    /**
     * CAPTURING: eases the player from the start point to the landing point in
     * planet-local coords, then switches to RIDING once the ease is done and
     * the player has shrunk to about a cell (or after a 20 tick grace).
     */
    private static void pullIn(LocalPlayer lp, PersonalPlanet p) {
        int ticks = shrinkTicks();
        double t = Math.min(1, phaseTicks / (double) ticks);
        double e = PlanetWalker.ease(t);
        Vec3 at = p.toWorld(Mth.lerp(e, startX, landX), Mth.lerp(e, startY, landY), Mth.lerp(e, startZ, landZ));
        WALKER.x = at.x;
        WALKER.y = at.y;
        WALKER.z = at.z;
        WALKER.vx = WALKER.vy = WALKER.vz = 0;
        WALKER.onGround = false;
        WALKER.onPlanet = false;
        jumpRequested = false;
        double size = PlanetGravity.shrinkOf(lp);
        // RIDING starts only after the ease ends, and once the player has shrunk to within 3% of a
        // cell or 20 ticks have passed beyond the shrink time. For example, with shrinkTicks 20,
        // RIDING begins no later than phaseTicks 41.
        if (t >= 1
                && (size <= p.cellSize() * 1.03 || phaseTicks > ticks + 20)) {
            phase = RIDING;
            phaseTicks = 0;
        }
    }

    private static void capture(LocalPlayer lp, PersonalPlanet p) {
        // Only a capture from NONE or SETTING resets the frame and view. A re-capture while
        // RELEASING keeps the current frame and blend, so the view does not jump.
        boolean fresh = phase == NONE || phase == SETTING;
        phase = CAPTURING;
        phaseTicks = 0;
        planet = p;
        controlled = lp;
        WALKER.hollowAs = null;
        if (fresh) {
            WALKER.blend = 0;
            WALKER.upX = 0;
            WALKER.upY = 1;
            WALKER.upZ = 0;
            FRAME.identity();
            FRAME_O.identity();
            CAM_FRAME.identity();
            CAM_FRAME_O.identity();
            localYaw = lp.getYRot();
            localPitch = lp.getXRot();
            lastYaw = lp.getYRot();
            setYaw = lp.getYRot();
            setPitch = lp.getXRot();
        }
        WALKER.x = lp.getX();
        WALKER.y = lp.getY();
        WALKER.z = lp.getZ();
        WALKER.vx = WALKER.vy = WALKER.vz = 0;
        WALKER.onGround = false;
        WALKER.onPlanet = false;
        p.clientRefresh();
        // start in planet-local coords; landing on the surface along the line
        // from the centre through the player
        Vec3 local = p.toLocal(lp.getX(), lp.getY(), lp.getZ());
        startX = local.x;
        startY = local.y;
        startZ = local.z;
        double len = local.length();
        // A player exactly at the centre has no direction, so the landing point is placed straight
        // up.
        Vec3 u = len < 1e-9 ? new Vec3(0, 1, 0) : local.scale(1 / len);
        double r = p.boxHalf();
        // A ray is cast from the box surface along the centre-to-player line toward the centre;
        // the first hit is taken as the planet surface there.
        PlanetGrid.Hit hit = p.grid().clip(u.x * r, u.y * r, u.z * r, 0, 0, 0, true);
        // nothing hit down to the centre: fall back to the planet radius
        double surface = hit != null ? Math.sqrt(hit.x() * hit.x() + hit.y() * hit.y() + hit.z() * hit.z())
                : p.radius();
        // Landing sits 2% of a cell above the contact.
        double hair = p.cellSize() * 0.02; // land slightly above the contact
        landX = u.x * (surface + hair);
        landY = u.y * (surface + hair);
        landZ = u.z * (surface + hair);
        PlanetClientBridge.controlling = true;
        PlanetGravity.clientAnyTilted = true;
    }

    /** starts RELEASING and excludes the planet from re-capture */
    private static void release(@Nullable PersonalPlanet p) {
        phase = RELEASING;
        phaseTicks = 0;
        if (p != null) {
            releasedFrom = p.getId();
        }
    }

    /** raises the player toward the top of the crater column below them, never lowers */
    private static void liftToGround(PersonalPlanet p) {
        int top = p.columnTop(Mth.floor(WALKER.x), Mth.floor(WALKER.z));
        WALKER.vx = WALKER.vy = WALKER.vz = 0;
        WALKER.onGround = false;
        WALKER.onPlanet = false;
        if (top == Integer.MIN_VALUE) {
            return;
        }
        double floor = top + 1.0;
        if (WALKER.y < floor) {
            // Each tick closes 30% of the gap, at least 0.02, and never overshoots the floor. For
            // example, a gap of 1 rises by 0.3.
            WALKER.y = Math.min(floor, WALKER.y + Math.max(0.02,
                    (floor - WALKER.y) * 0.3));
        }
    }

    /** starts SETTING into the crater of a landed planet */
    private static void setDown(LocalPlayer lp, PersonalPlanet p) {
        phase = SETTING;
        phaseTicks = 0;
        planet = p;
        controlled = lp;
        // Also excluded from capture; travel lifts the exclusion once the player is out of the
        // zone.
        releasedFrom = p.getId();
        WALKER.blend = 0;
        WALKER.upX = 0;
        WALKER.upY = 1;
        WALKER.upZ = 0;
        FRAME.identity();
        FRAME_O.identity();
        CAM_FRAME.identity();
        CAM_FRAME_O.identity();
        PlanetClientData data = PlanetClientData.of(p);
        // The walker sees the landed planet's crater as its origin blocks, or as blocks placed
        // back there.
        WALKER.hollowAs = pos -> craterAs(p, data, pos);
        PlanetClientBridge.controlling = true;
        PlanetGravity.clientAnyTilted = PlanetRemote.anyTilted();
    }

    /**
     * @return the state the crater shows at the given origin position: the
     * original block if not mined, else a placed block standing there, else null
     */
    private static @Nullable BlockState craterAs(PersonalPlanet p, PlanetClientData data, long pos) {
        PlanetBlock b = data.byOrigin.get(pos);
        if (b == null) {
            return null;
        }
        if (!b.mined) {
            return b.state;
        }
        // The mined origin is filled only by a placed block whose home is this position and that
        // is not gone.
        for (PlanetBlock o : p.blocks) {
            if (o.isPlaced() && o.homePos != null && o.homePos.asLong() == pos && !o.gone) {
                return o.state;
            }
        }
        return null;
    }

    /**
     * SETTING: lift the player up to the crater column top first, then walk
     * in the world frame.
     *
     * @return false when the planet is gone or no longer landed
     */
    private static boolean setDownStep(LocalPlayer lp, @Nullable PersonalPlanet p) {
        if (p == null || p.isRemoved() || p.phase() != PersonalPlanet.HOMECOMING) {
            deactivate(lp);
            return false;
        }
        FRAME_O.set(FRAME);
        CAM_FRAME_O.set(CAM_FRAME);
        int top = p.columnTop(Mth.floor(WALKER.x), Mth.floor(WALKER.z));
        double floor = top == Integer.MIN_VALUE ? Double.NEGATIVE_INFINITY : top + 1.0;
        // The 1e-3 tolerance ends the lift before it creeps; each step closes 35% of the gap, at
        // least 0.05, and the player counts as on ground only once at the floor.
        if (WALKER.y < floor - 1e-3) {
            WALKER.y = Math.min(floor, WALKER.y + Math.max(0.05,
                    (floor - WALKER.y) * 0.35));
            WALKER.vx = WALKER.vy = WALKER.vz = 0;
            WALKER.onGround = WALKER.y >= floor;
        } else {
            float yr = lp.getYRot() * Mth.DEG_TO_RAD;
            float sin = Mth.sin(yr), cos = Mth.cos(yr);
            double lx = lp.xxa * cos - lp.zza * sin, lz = lp.zza * cos + lp.xxa * sin;
            double s = PlanetGravity.shrinkOf(lp);
            WALKER.gravity = 0.08 * lp.getGravity() / 0.08;
            WALKER.drag = 0.98;
            WALKER.stepHeight = lp.maxUpStep();
            WALKER.scale = Math.max(s, 1e-3);
            WALKER.radius = lp.getBbWidth() * 0.5;
            WALKER.height = lp.getBbHeight();
            WALKER.eyeHeight = lp.getEyeHeight();
            WALKER.world = true;
            WALKER.step(lp.level(), null, jumpRequested, lp.isShiftKeyDown(), lp.isSprinting(), lx, 0, lz,
                    lp.getSpeed(), lp.isSprinting() ? 0.026 : 0.02,
                    lp.getAttributeValue(Attributes.JUMP_STRENGTH),
                    -sin, 0, cos);
            jumpRequested = false;
        }
        lp.setPos(WALKER.x, WALKER.y, WALKER.z);
        hand(lp);
        lp.setOnGround(WALKER.onGround);
        lp.horizontalCollision = WALKER.horizontalCollision;
        lp.verticalCollision = WALKER.verticalCollision;
        lp.resetFallDistance();
        return true;
    }

    /** hands the walker's velocity to the player and remembers it */
    private static void hand(LocalPlayer lp) {
        lp.setDeltaMovement(WALKER.vx, WALKER.vy, WALKER.vz);
        handedVx = WALKER.vx;
        handedVy = WALKER.vy;
        handedVz = WALKER.vz;
        velocityHanded = true;
    }

    /**
     * Did vanilla only hand our velocity back, either unchanged or with the
     * small horizontal or vertical components cut to zero?
     */
    private static boolean lastCutOff(Vec3 v) {
        double cx = handedVx, cy = handedVy, cz = handedVz;
        // 9e-6 is 0.003 squared: a handed horizontal speed under 0.003, or a vertical one under
        // 0.003, also counts as matching a zero. For example, handed (0.002, 0.001, 0.001) matches
        // a returned (0, 0, 0).
        if (cx * cx + cz * cz < 9e-6) {
            cx = 0;
            cz = 0;
        }
        if (Math.abs(cy) < 3e-3) {
            cy = 0;
        }
        return same(v.x, cx) && same(v.y, cy) && same(v.z, cz)
                || same(v.x, handedVx) && same(v.y, handedVy) && same(v.z, handedVz);
    }

    private static boolean same(double a, double b) {
        return Math.abs(a - b) <= 1e-12;
    }

    private static void deactivate(LocalPlayer lp) {
        phase = NONE;
        planet = null;
        controlled = null;
        WALKER.hollowAs = null;
        PlanetClientBridge.controlling = false;
        PlanetGravity.clientAnyTilted = PlanetRemote.anyTilted();
        // The final walker velocity is handed over without marking it, so the next travel reads
        // vanilla's velocity as is.
        lp.setDeltaMovement(WALKER.vx, WALKER.vy, WALKER.vz);
        lp.setPos(WALKER.x, WALKER.y, WALKER.z);
        velocityHanded = false;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** up blended between world up and the direction away from the given centre */
    private static void computeUpToward(double cx, double cy, double cz) {
        double e = PlanetWalker.ease(WALKER.blend);
        double dx = WALKER.x - cx, dy = WALKER.y - cy, dz = WALKER.z - cz;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // At the centre, radial falls back to world up.
        double rx = len > 1e-9 ? dx / len : 0;
        double ry = len > 1e-9 ? dy / len : 1;
        double rz = len > 1e-9 ? dz / len : 0;
        // lerp(world up, radial, e)
        double ux = rx * e;
        double uy = (1 - e) + ry * e;
        double uz = rz * e;
        double l = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // Up vanishes when world up and radial are opposite at half blend. For example, directly
        // below the centre with e = 0.5 gives uy = 1 - 2·0.5 = 0, so the x axis is used instead.
        if (l < 1e-9) {
            ux = 1;
            uy = 0;
            uz = 0;
            l = 1;
        }
        WALKER.upX = ux / l;
        WALKER.upY = uy / l;
        WALKER.upZ = uz / l;
    }

    /** rotates the frame by the shortest arc so its up matches the walker's up */
    private static void transportFrame(Quaternionf frame, double ox, double oy, double oz) {
        Vector3f cur = frame.transform(TMP_V3.set(0, 1, 0));
        // This is the shortest-arc rotation from the frame's current up to the walker's up,
        // applied in world space. Normalizing keeps float error from accumulating over ticks.
        TMP_Q.rotationTo(cur.x, cur.y, cur.z, (float) WALKER.upX, (float) WALKER.upY, (float) WALKER.upZ);
        TMP_Q.mul(frame, frame);
        frame.normalize();
    }

    /** the view orientation a frame plus frame-local yaw/pitch describe */
    static Quaternionf view(Quaternionf frame, float yaw, float pitch, Quaternionf dest) {
        // In the frame, forward is -Z while yaw 0 faces +Z, hence PI minus yaw. Positive pitch
        // looks down, hence the negated pitch.
        return dest.set(frame).rotateYXZ(Mth.PI - yaw * Mth.DEG_TO_RAD, -pitch * Mth.DEG_TO_RAD, 0f);
    }

    private static void applyView(LocalPlayer lp) {
        view(FRAME, localYaw, localPitch, TMP_Q);
        float[] ypr = decompose(TMP_Q, lastYaw);
        lastYaw = ypr[0];
        lp.setYRot(ypr[0]);
        lp.setXRot(Mth.clamp(ypr[1], -90f, 90f));
        // Previous rotations are set equal so vanilla does not interpolate from a stale angle.
        lp.yRotO = lp.getYRot();
        lp.xRotO = lp.getXRot();
        lp.setYHeadRot(ypr[0]);
        setYaw = lp.getYRot();
        setPitch = lp.getXRot();
    }

    /** takes the player's world yaw/pitch into frame-local angles */
    private static void lookFromWorld(LocalPlayer lp) {
        float yr = lp.getYRot() * Mth.DEG_TO_RAD, pr = lp.getXRot() * Mth.DEG_TO_RAD;
        Vector3f f = FRAME.transformInverse(TMP_V.set(-Mth.sin(yr) * Mth.cos(pr), -Mth.sin(pr), Mth.cos(yr) * Mth.cos(pr)));
        localPitch = Mth.clamp((float) Math.toDegrees(Math.asin(Mth.clamp(-f.y, -1f, 1f))), -90f, 90f);
        if (f.x * f.x + f.z * f.z > 1e-8f) {
            localYaw = (float) Math.toDegrees(Math.atan2(-f.x, f.z));
        }
        // else: looking straight up/down - yaw is degenerate, previous value kept
        lastYaw = lp.getYRot();
    }

    private static boolean turn(Entity entity, double dx, double dy) {
        var mc = Minecraft.getInstance();
        if (!active() || entity != mc.player) {
            return false;
        }
        // The same 0.15 factor per mouse unit that vanilla entity turning uses.
        localYaw += (float) dx * 0.15f;
        localPitch = Mth.clamp(localPitch + (float) dy * 0.15f, -90f, 90f);
        applyView(mc.player);
        return true;
    }

    private static boolean jump(LivingEntity e) {
        // Unlike turn, jumps are also taken while SETTING.
        if (phase == NONE || e != Minecraft.getInstance().player) {
            return false;
        }
        jumpRequested = true; // consumed by the next walker step
        return true;
    }

    /** orientation -> yaw, pitch and roll in degrees; yaw kept continuous with previousYaw */
    private static final Vector3f DEC_F = new Vector3f(), DEC_U = new Vector3f();
    private static final float[] DEC_OUT = new float[3];

    static float[] decompose(Quaternionf q, float previousYaw) {
        Vector3f f = q.transform(DEC_F.set(0, 0, -1));
        Vector3f u = q.transform(DEC_U.set(0, 1, 0));
        double pitch = Math.toDegrees(Math.asin(Mth.clamp(-f.y, -1f, 1f)));
        double horiz = Math.sqrt(f.x * f.x + f.z * f.z);
        double yaw = horiz > 1e-4 ? Math.toDegrees(Math.atan2(-f.x, f.z)) : previousYaw;
        // Yaw is unwrapped to stay within 180 degrees of previousYaw. For example, previous 350
        // and raw -5 give 355, not -5, so interpolated yaw never spins the long way.
        yaw = previousYaw + Mth.wrapDegrees((float) (yaw - previousYaw));
        // roll-free up and right for this yaw/pitch
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        double u0x = -Math.sin(pr) * Math.sin(yr), u0y = Math.cos(pr), u0z = Math.sin(pr) * Math.cos(yr);
        double r0x = -Math.cos(yr), r0y = 0, r0z = -Math.sin(yr);
        // Roll is the angle of the actual up within the plane of the roll-free up and right
        // vectors for this yaw and pitch.
        double roll = Math.toDegrees(Math.atan2(u.x * r0x + u.y * r0y + u.z * r0z, u.x * u0x + u.y * u0y + u.z * u0z));
        DEC_OUT[0] = (float) yaw;
        DEC_OUT[1] = (float) pitch;
        DEC_OUT[2] = (float) roll;
        return DEC_OUT;
    }

    /** camera angles from the damped camera frame */
    private static void camera(FwipClient.CameraAngles angles, float partialTick) {
        if (!active()) {
            return;
        }
        var mc = Minecraft.getInstance();
        // Other camera entities are left alone.
        if (mc.getCameraEntity() != mc.player) {
            return; // other camera entities are left alone
        }
        CAM_FRAME_O.slerp(CAM_FRAME, partialTick, TMP_Q2);
        view(TMP_Q2, localYaw, localPitch, TMP_Q);
        float[] ypr = decompose(TMP_Q, angles.yaw);
        angles.yaw = ypr[0];
        angles.pitch = ypr[1];
        angles.roll = ypr[2];
    }

    /** debug line with the controller state; positions in planet cells */
    static String debugState() {
        PersonalPlanet p = planet;
        String where = "";
        if (p != null && !p.isRemoved()) {
            Vec3 l = p.toLocal(WALKER.x, WALKER.y, WALKER.z);
            double c = p.cellSize();
            where = String.format(Locale.ROOT, " cells=(%.2f,%.2f,%.2f) depth=%.4f cells hc=%s vc=%s",
                    l.x / c, l.y / c, l.z / c, WALKER.depthIn(Minecraft.getInstance().level, p) / c,
                    WALKER.horizontalCollision, WALKER.verticalCollision);
        }
        return String.format(Locale.ROOT,
                "phase=%d up=(%.2f,%.2f,%.2f) ground=%s onPlanet=%s water=%s/%s blend=%.2f local=%.1f/%.1f v=(%.5f,%.5f,%.5f)%s",
                phase, WALKER.upX, WALKER.upY, WALKER.upZ, WALKER.onGround, WALKER.onPlanet,
                WALKER.inWater, WALKER.eyeInWater, WALKER.blend, localYaw, localPitch,
                WALKER.vx, WALKER.vy, WALKER.vz, where);
    }

    /** standing on the planet surface */
    static boolean standing() {
        return WALKER.onGround && WALKER.onPlanet;
    }

    private static void tick(Minecraft mc) {
        // Control is dropped when the player leaves, dies into removal, turns spectator, or is
        // replaced.
        if (phase != NONE && (mc.player == null || mc.player.isRemoved() || mc.player.isSpectator()
                || (controlled != null && mc.player != controlled))) {
            reset();
        }
    }
}
