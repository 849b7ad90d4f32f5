package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.dart.behavior.absurd.motion.DashBeats;
import com.milelor.fwip.dart.behavior.absurd.motion.DoorDashPayload;
import com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * While the local player is being run through a wrong door, this takes over her
 * movement input and first-person camera, and hands both back on release.
 *
 * <p>The input is swapped for {@link Feet}, which is driven each tick from the
 * dash clock; the camera is shaped from the dash pose every frame.
 */
public final class DoorDashTakeover {

    private DoorDashTakeover() {
    }

    /**
     * The hold counts only while active is set and controlled is still the current local player,
     * so a replaced player object is never driven.
     */
    private static boolean active;
    private static @Nullable LocalPlayer controlled;
    /** Whatever input the player owned before; it is handed back on release. */
    private static @Nullable ClientInput saved;

    /** Input driven only by the takeover; reset clears any held state. */
    static final class Feet extends ClientInput {

        void reset() {
            this.keyPresses = Input.EMPTY;
            this.moveVector = Vec2.ZERO;
        }

        /**
         * Shift is always false, so the takeover never sneaks.
         */
        void set(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean sprint) {
            this.keyPresses = new Input(forward, backward, left, right, jump, false, sprint);
            // Opposite keys cancel: forward and backward together give 0, the same as neither.
            float f = forward == backward ? 0.0F : forward ? 1.0F : -1.0F;
            float s = left == right ? 0.0F : left ? 1.0F : -1.0F;
            // x is the strafe axis (left positive) and y the forward axis. Normalizing keeps a
            // diagonal at unit length, so forward plus left gives about (0.707, 0.707) rather than
            // (1, 1).
            this.moveVector = new Vec2(s, f).normalized();
        }

        @Override
        public void tick() {
            LocalPlayer p = controlled;
            // A Feet left installed after the hold ends, or on a different player, clears itself
            // instead of steering anyone.
            if (active && p != null && p == Minecraft.getInstance().player) {
                drive(this, p);
            } else {
                reset();
            }
        }
    }

    private static final Feet FEET = new Feet();
    /** Which entity / door / flags this hold is following. */
    private static int entityId = -1;
    private static int doorId = -1;
    private static int flags;
    private static int limit;
    /** Where in the corridor she has reached — only ever forward. */
    private static int next;
    private static Vec3 stand = Vec3.ZERO;
    private static Vec3 dive = Vec3.ZERO;
    private static float faceYaw;
    private static List<Vec3> path = List.of();
    /** Game time the hold began; the safety net against a hold that never ends. */
    private static long startedAt;
    /** Consecutive ticks {@code fwip:door_dash} has read zero. */
    private static int missing;
    /**
     * Where she was last tick, and whether she has since jumped more than three
     * blocks in a single tick, i.e. been carried through the door.
     */
    private static Vec3 lastPos = Vec3.ZERO;
    private static boolean crossed;

    /** The camera's last view, remembered so the release can bake it into the player. */
    private static float viewYaw;
    private static float viewPitch;

    private static final DashBeats.Clock CLOCK = new DashBeats.Clock();
    /** Distance from the stand at which the corridor run stops and settles. */
    private static final double BRAKE = 1.4;

    // ---- registration ---------------------------------------------------

    static void init() {
        // Handled on the client main thread, since begin and release touch the player and level.
        DoorDashPayload.clientHandler = payload -> Minecraft.getInstance().execute(() -> {
            // Kind 0 starts a hold, and any other kind is a release.
            if (payload.kind() == 0) {
                begin(payload);
            } else if (payload.entityId() == entityId) {
                release(true);
            }
            // A release for an entity we are not holding is ignored.
        });
        FwipClient.addCameraModifier(DoorDashTakeover::camera);
        FwipClient.onClientTick(DoorDashTakeover::watch);
        // Leaving the world must not leave the player claimed.
        FwipClient.onLogout(() -> release(false));
    }

    // ---- the gate vanilla reads -------------------------------------------

    /** Whether the takeover currently holds the local player. */
    public static boolean active() {
        return active && controlled != null && controlled == Minecraft.getInstance().player;
    }

    /** Whether a turn of {@code e} must be thrown away: the takeover owns its yaw. */
    public static boolean blocksTurn(Entity e) {
        return active && e == controlled;
    }

    /** Whether the player's own actions are blocked while held. */
    public static boolean blocksActions() {
        return active();
    }

    // ---- begin / release ---------------------------------------------------

    private static void begin(DoorDashPayload p) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (me == null || me.getId() != p.entityId() || mc.level == null) {
            return;
        }
        // A new hold replaces a running one, and the old input is restored first so it is not
        // lost.
        if (active) {
            release(false);
        }
        controlled = me;
        // Feet itself is never saved, because restoring it would leave her without real input.
        // With nothing saved, release builds a fresh KeyboardInput.
        saved = me.input instanceof Feet ? null : me.input;
        me.input = FEET;
        FEET.reset();

        entityId = p.entityId();
        doorId = p.doorId();
        stand = p.stand();
        dive = p.dive();
        faceYaw = p.faceYaw();
        flags = p.flags();
        // At least one tick: the bound doubles as the release deadline.
        limit = Math.max(1, p.limit());
        // An empty path becomes the stand alone, so path.get always has an element.
        path = p.path().isEmpty() ? List.of(p.stand()) : p.path();
        next = 0;
        startedAt = mc.level.getGameTime();
        missing = 0;
        crossed = false;
        // Seeds the carried-through check in drive with where the hold began.
        lastPos = me.position();
        viewYaw = me.getYRot();
        viewPitch = me.getXRot();

        // Stop any item use and sprinting before taking over.
        if (me.isUsingItem()) {
            me.stopUsingItem();
        }
        me.setSprinting(false);
        active = true;
    }

    /**
     * Hand her back. Called from the release packet, from the tick that finds the
     * hold over or invalid, and on logout.
     */
    static void release(boolean bakeCamera) {
        // Repeated calls do nothing, so the packet, the watch and logout may all release the same
        // hold.
        if (!active) {
            return;
        }
        active = false;
        LocalPlayer me = controlled;
        Minecraft mc = Minecraft.getInstance();
        if (me != null && me == mc.player) {
            // The input is only put back if the takeover still owns the slot. An input installed
            // by something else in the meantime is left alone.
            if (me.input == FEET) {
                me.input = saved != null ? saved : new KeyboardInput(mc.options);
            }
            if (bakeCamera && mc.options.getCameraType().isFirstPerson()) {
                // Make the exit invisible: put the player's own rotation where the
                // held view already is rather than easing to it.
                me.setYRot(viewYaw);
                me.setXRot(Mth.clamp(viewPitch, -90.0F, 90.0F));
                // The old rotations match the new ones, so the frame does not interpolate from the
                // previous rotation.
                me.yRotO = me.getYRot();
                me.xRotO = me.getXRot();
                me.setYHeadRot(me.getYRot());
            }
            me.setSprinting(false);
        }
        // The id goes back to -1, so a later release packet matches no hold.
        controlled = null;
        saved = null;
        entityId = -1;
        FEET.reset();
    }

    // ---- the safety nets ---------------------------------------------------

    /** Release as soon as the hold is no longer valid, without waiting for the payload. */
    private static void watch(Minecraft mc) {
        if (!active) {
            return;
        }
        LocalPlayer me = mc.player;
        if (me == null || me != controlled || me.isRemoved() || mc.level == null
                || me.isDeadOrDying() || me.isSpectator()) {
            release(false);
            return;
        }
        // The visual going dark for more than ten ticks ends the hold, so a short
        // gap in the visual does not hand the body back.
        int start = ClientState.visual(me, "fwip:door_dash");
        if (start == 0) {
            // Eleven consecutive zero reads release the hold.
            if (++missing > 10) {
                release(true);
            }
        } else {
            missing = 0;
        }
        // Once the elapsed game time passes limit, the hold is released. With limit 1 it ends once
        // two ticks have passed.
        if (mc.level.getGameTime() - startedAt > limit) {
            release(true);
        }
    }

    private static DashBeats.Clock clock(LocalPlayer p, float pt) {
        int start = ClientState.visual(p, "fwip:door_dash");
        int mode = ClientState.visual(p, "fwip:door_dash_mode");
        boolean stomp = (flags & DoorDashPayload.STOMP) != 0;
        boolean hang = (mode & 0x10) != 0;
        int now = DashBeats.stamp(ClientState.now());
        return DashBeats.at(CLOCK, start, ClientState.visual(p, "fwip:door_dash_skid"),
                ClientState.visual(p, "fwip:door_dash_out"), hang, stomp, now, pt);
    }

    // ---- driving her feet ---------------------------------------------------

    private static void drive(Feet feet, LocalPlayer p) {
        // Moving more than three blocks in one tick (9 when squared) counts as being carried
        // through the door. The flag stays set for the rest of the hold.
        if (p.position().distanceToSqr(lastPos) > 3.0 * 3.0) {
            crossed = true;
        }
        lastPos = p.position();
        DashBeats.Clock now = clock(p, 0.0F);
        DashPose pose = DashPose.of(p.getId(), p.tickCount, 0.0F);
        boolean impassable = (flags & DoorDashPayload.BACKPEDAL) != 0;
        boolean trapdoor = (flags & DoorDashPayload.TRAPDOOR) != 0;
        // A trapdoor that is also impassable is handled as an impassable door, not stood on.
        boolean onTrapdoor = trapdoor && !impassable;
        // Once she has been carried through, only the OUT and HANG stages still
        // drive her feet.
        DashBeats.Stage stage = now.stage;
        if (crossed && stage != DashBeats.Stage.OUT && stage != DashBeats.Stage.HANG) {
            stage = DashBeats.Stage.NONE;
        }
        switch (stage) {
            case DASH:
                // Before the dash clock starts (negative ticks), she waits in place.
                if (now.ticks < 0.0F) {
                    feet.set(false, false, false, false, false, false);
                    break;
                }
                dash(feet, p, impassable, onTrapdoor);
                gentlePitch(p, pose);
                break;
            case DIVE:
                // A trapdoor dive with the stomp flag keeps her feet still.
                if (trapdoor && (flags & DoorDashPayload.STOMP) != 0) {
                    feet.set(false, false, false, false, false, false);
                    break;
                }
                Vec3 toDive = dive.subtract(p.position());
                double approach = toDive.horizontalDistance();
                if (trapdoor) {
                    // Set her down on the hatch instead of walking onto it.
                    feet.set(false, false, false, false, false, false);
                    settleOn(p, dive, 2.0, 0.25);
                    turnTo(p, faceYaw, 30.0F);
                    break;
                }
                // Walk on toward the dive point.
                feet.set(true, false, false, false, false, false);
                // Within 0.05 of the dive point the direction is unreliable, so she faces faceYaw
                // instead.
                turnTo(p, approach > 0.05 ? yawTo(toDive) : faceYaw, 30.0F);
                break;
            case TAKE:
            case STARTLE:
            case SEARCH:
            case REV:
            case REACH:
            case FLING:
            case SKID:
                feet.set(false, false, false, false, false, false);
                // At the door she is settled onto her stand and faces it; otherwise
                // she only turns with the pose.
                boolean set = stage == DashBeats.Stage.FLING || stage == DashBeats.Stage.REACH
                        || stage == DashBeats.Stage.SKID;
                if (set) {
                    // She is only pulled onto the stand when within 1.6 of it.
                    settle(p, 1.6);
                }
                if (pose != null) {
                    turnTo(p, set ? faceYaw : steadyYaw(pose), 30.0F);
                }
                gentlePitch(p, pose);
                break;
            case OUT:
                // Out the far side: forward for a while, sprinting at first.
                feet.set(now.t() < 0.8F, false, false, false, false, now.t() < 0.5F);
                break;
            case HANG:
                // Held in place; only the camera moves.
                feet.set(false, false, false, false, false, false);
                p.setDeltaMovement(Vec3.ZERO);
                // Fall distance is cleared every tick she hangs, so the hang builds none up.
                p.resetFallDistance();
                break;
            default:
                feet.set(false, false, false, false, false, false);
                break;
        }
    }

    private static void dash(Feet feet, LocalPlayer p, boolean impassable, boolean onTrapdoor) {
        Vec3 at = p.position();
        if (impassable || onTrapdoor) {
            // Facing fixed on faceYaw; step toward the stand relative to that facing,
            // backwards or sideways as needed.
            turnTo(p, faceYaw, 30.0F);
            Vec3 want = stand.subtract(at);
            Vec3 fwd = Vec3.directionFromRotation(0.0F, faceYaw);
            // This is perpendicular to fwd on the horizontal and points to her left (facing +z it
            // is +x). That is why a positive dot presses left.
            Vec3 rgt = new Vec3(fwd.z, 0.0, -fwd.x);
            double ahead = want.dot(fwd);
            double sideways = want.dot(rgt);
            // Each axis has a 0.1 dead zone. Within 0.12 of the stand all keys are released so she
            // does not jitter around it.
            boolean close = want.horizontalDistance() <= 0.12;
            feet.set(!close && ahead > 0.1, !close && ahead < -0.1,
                    !close && sideways > 0.1, !close && sideways < -0.1, false, false);
            return;
        }
        // Follow the corridor waypoints, advancing past each one she gets near.
        while (next < path.size() - 1 && horizontal(at, path.get(next)) < 0.7) {
            next++;
        }
        Vec3 ahead = path.get(Math.min(next, path.size() - 1));
        // Braking applies only once the last waypoint is the target, so a corridor that passes
        // near the stand is still followed.
        boolean towards = next >= path.size() - 1;
        double left = horizontal(at, stand);
        if (towards && left < BRAKE) {
            feet.set(false, false, false, false, false, false);
            settle(p, BRAKE);
            turnTo(p, faceYaw, 25.0F);
            return;
        }
        turnTo(p, yawTo(ahead.subtract(at)), 40.0F);
        // A waypoint more than 0.55 above her feet and within 1.4 counts as a step up. She jumps
        // for it, or when blocked, but only from the ground.
        boolean step = ahead.y > at.y + 0.55 && horizontal(at, ahead) < 1.4;
        boolean jump = p.onGround() && (step || p.horizontalCollision);
        feet.set(true, false, false, false, jump, true);
    }

    /** Pull her horizontally onto her stand when she is within reach of it. */
    private static void settle(LocalPlayer p, double withinReach) {
        settleOn(p, stand, withinReach, 0.45);
    }

    /** {@link #settle} against an arbitrary mark. */
    private static void settleOn(LocalPlayer p, Vec3 at, double withinReach, double rate) {
        Vec3 pos = p.position();
        double toX = at.x - pos.x;
        double toZ = at.z - pos.z;
        double reach = Math.sqrt(toX * toX + toZ * toZ);
        if (reach > withinReach) {
            return;
        }
        // Keep her current horizontal speed, bounded by a share of the remaining
        // distance, and point it at the mark.
        Vec3 vel = p.getDeltaMovement();
        // Speed is clamped between 66% and 100% of reach*rate. With reach 1.0 and rate 0.45, a
        // speed of 0.2 becomes 0.297 and 0.6 becomes 0.45. Vertical speed is kept.
        double stride = Math.min(Math.max(Math.sqrt(vel.x * vel.x + vel.z * vel.z),
                reach * rate * 0.66), reach * rate);
        // Practically on the mark, so she stops horizontally rather than dividing by a near-zero
        // distance.
        if (reach < 1e-3) {
            p.setDeltaMovement(0.0, vel.y, 0.0);
            return;
        }
        p.setDeltaMovement(toX / reach * stride, vel.y, toZ / reach * stride);
    }

    /** The pose's body yaw without its spin offset. */
    private static float steadyYaw(DashPose pose) {
        return pose.bodyYaw - pose.spinOffset();
    }

    /** Ease her pitch toward a damped version of the pose's head pitch, a few degrees per tick. */
    private static void gentlePitch(LocalPlayer p, @Nullable DashPose pose) {
        float target = pose == null ? 10.0F
                : Mth.clamp(pose.headPitch * 0.5F + 8.0F, -20.0F, 40.0F);
        // For example, a head pitch of 20 gives a target of 18, reached from 0 at 6 degrees per
        // tick.
        p.setXRot(p.getXRot() + Mth.clamp(target - p.getXRot(), -6.0F, 6.0F));
    }

    private static void turnTo(LocalPlayer p, float yaw, float cap) {
        // wrapDegrees takes the short way round: from 170 toward -170 the step is +20, not -340.
        // The step is then capped at cap per tick.
        float step = Mth.clamp(Mth.wrapDegrees(yaw - p.getYRot()), -cap, cap);
        float now = p.getYRot() + step;
        p.setYRot(now);
        p.setYHeadRot(now);
    }

    private static float yawTo(Vec3 d) {
        // Minecraft yaw 0 faces +z and 90 faces -x, hence atan2(-x, z). The constant converts
        // radians to degrees.
        return (float) (Mth.atan2(-d.x, d.z) * 57.2957763671875);
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- the looking ----------------------------------------------------------

    /**
     * Shape the first-person camera from the dash pose while the hold owns her.
     * Outside first person only the current view is remembered.
     */
    private static void camera(FwipClient.CameraAngles out, float pt) {
        if (!active()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = controlled;
        if (me == null || !mc.options.getCameraType().isFirstPerson()) {
            if (me != null) {
                // Remember where she pointed, for the release to land on.
                viewYaw = me.getViewYRot(pt);
                viewPitch = me.getViewXRot(pt);
            }
            return;
        }
        DashPose pose = DashPose.of(me.getId(), me.tickCount + pt, pt);
        if (pose == null) {
            return;
        }
        // Reduced camera motion scales the head movement down and skips the bob.
        boolean gentle = ClientValues.Accessibility.REDUCE_CAMERA_MOTION.on();
        float s = gentle ? 0.35F : 1.0F;
        float baseYaw = me.getViewYRot(pt);
        float held = pose.bodyYaw;
        if (gentle) {
            held -= pose.spinOffset();
            // Reduced motion removes the spin. Late in TAKE (t from 0.62 to 1), the held yaw
            // instead eases from baseYaw to runYaw.
            if (pose.stage == DashBeats.Stage.TAKE && pose.t >= 0.62F) {
                float p_ = Ease.inOutCubic(Ease.span(pose.t, 0.62F, 1.0F));
                held = pose.baseYaw + Mth.wrapDegrees(pose.runYaw - pose.baseYaw) * p_;
            }
        }
        // hold 0 keeps her own view yaw and hold 1 uses the pose yaw, blended the short way round.
        float yaw = pose.hold > 0.0F ? Mth.rotLerp(pose.hold, baseYaw, held) : baseYaw;
        yaw += pose.headHold ? pose.headYaw * s : 0.0F;
        float pitch = pose.headHold ? pose.headPitch * s : me.getViewXRot(pt);
        float roll = pose.headRoll * 0.45F * s;

        DashBeats.Stage stage = pose.stage;
        if (!gentle) {
            if (stage == DashBeats.Stage.DASH && !pose.backpedal && !pose.sidestep) {
                pitch += 2.2F * Mth.sin(pose.age * 1.5F) + pose.lean * 0.25F;
            }
            if (stage == DashBeats.Stage.SKID) {
                pitch += pose.lean * 0.3F;
            }
            if (stage == DashBeats.Stage.STARTLE) {
                pitch -= 18.0F * pose.hop;
            }
        }
        // At the door: look at the knob, then on toward the dive point.
        WrongDoorEntity door = mc.level != null && mc.level.getEntity(doorId) instanceof WrongDoorEntity d ? d : null;
        if (door != null && (stage == DashBeats.Stage.REACH || stage == DashBeats.Stage.FLING
                || stage == DashBeats.Stage.DIVE)) {
            Vec3 eyes = me.getEyePosition(pt);
            Vec3 knob = DoorDashPoses.knobOf(door, WrongDoorRenderer.angle(door, pt));
            // REACH turns toward the knob over the first half of its t. FLING turns away as letGo
            // grows, keeping 20% at letGo 1.
            float held2 = stage == DashBeats.Stage.REACH ? Ease.inOutCubic(Ease.clamp01(pose.t / 0.5F))
                    : stage == DashBeats.Stage.FLING ? 1.0F - 0.8F * pose.letGo : 0.0F;
            Vec3 imminentDoor = stage == DashBeats.Stage.DIVE || stage == DashBeats.Stage.FLING
                    ? dive.add(0.0, door.frame().kind().trapdoor() ? 0.0 : 0.9, 0.0) : knob;
            // In DIVE the pull toward the dive point falls from 1 to 0.7 over the first four
            // ticks.
            float chase = stage == DashBeats.Stage.DIVE ? 1.0F - Ease.clamp01(pose.ticks / 4.0F) * 0.3F
                    : stage == DashBeats.Stage.FLING ? pose.letGo : 0.0F;
            yaw = lookBlend(yaw, eyes, knob, held2);
            pitch = lookBlendPitch(pitch, eyes, knob, held2);
            if (chase > 0.0F) {
                yaw = lookBlend(yaw, eyes, imminentDoor, chase);
                pitch = lookBlendPitch(pitch, eyes, imminentDoor, chase);
            }
        }
        if (stage == DashBeats.Stage.HANG) {
            // While hanging, blend from her own pitch toward the pose's head pitch.
            pitch = Mth.lerp(s, me.getViewXRot(pt), pose.headPitch);
        }
        out.yaw = yaw;
        out.pitch = Mth.clamp(pitch, -90.0F, 90.0F);
        // Roll is added to, not replaced, so roll from other camera modifiers is kept.
        out.roll += roll;
        // Stored so release can bake this view into the player.
        viewYaw = out.yaw;
        viewPitch = out.pitch;
    }

    /** Blend toward looking at {@code at} from {@code eyes}, by the shortest way round. */
    private static float lookBlend(float from, Vec3 eyes, Vec3 at, float w) {
        if (w <= 0.0F) {
            return from;
        }
        Vec3 d = at.subtract(eyes);
        // A target straight above or below has no horizontal direction, so the yaw is kept.
        if (d.horizontalDistanceSqr() < 1.0E-6) {
            return from;
        }
        return Mth.rotLerp(Math.min(1.0F, w), from, yawTo(d));
    }

    private static float lookBlendPitch(float from, Vec3 eyes, Vec3 at, float w) {
        if (w <= 0.0F) {
            return from;
        }
        Vec3 d = at.subtract(eyes);
        // Minecraft pitch is positive downward, so a target above gives a negative pitch.
        float aim = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * 57.2957763671875);
        return Mth.lerp(Math.min(1.0F, w), from, aim);
    }

    // ---- her hands ------------------------------------------------------------

    /**
     * Pose the first-person main hand for the reach, the yank, the let-go and the
     * dive. Only the main hand moves.
     */
    public static void firstPersonHand(InteractionHand hand, float partialTick, PoseStack m) {
        if (!active() || hand != InteractionHand.MAIN_HAND) {
            return;
        }
        LocalPlayer me = controlled;
        if (me == null) {
            return;
        }
        DashPose pose = DashPose.cached(me.getId());
        if (pose == null) {
            return;
        }
        float yaw = Mth.clamp(pose.reach, 0.0F, 1.2F);
        float yank = pose.yank;
        float flip = Mth.clamp(pose.letGo, 0.0F, 1.2F);
        float arms = pose.diveArms;
        // There is nothing to pose while reach, let-go and dive arms are all near zero.
        if (yaw <= 1.0E-3F && flip <= 1.0E-3F && arms <= 1.0E-3F) {
            return;
        }
        boolean trapdoor = (flags & DoorDashPayload.TRAPDOOR) != 0;

        // Reach and yank both fade out as she lets go.
        float pose_ = yaw * (1.0F - Math.min(1.0F, flip));
        float rip = yank * (1.0F - Math.min(1.0F, flip));
        // Reach: the arm goes out toward the door.
        m.rotateDegrees(Axis.YP, 24.0F * pose_);
        m.rotateDegrees(Axis.XP, 16.0F * pose_);
        m.translate(0.0F, 0.0F, -0.14F * pose_);
        // Yank: a trapdoor pulls the arm up, a door pulls it to the side.
        if (trapdoor) {
            m.rotateDegrees(Axis.XP, 34.0F * rip);
        } else {
            m.rotateDegrees(Axis.YP, 26.0F * rip);
            m.translate(0.0F, 0.0F, 0.12F * rip);
        }
        // Let go.
        if (flip > 0.0F) {
            // The let-go swing fades out as the dive arms come in.
            m.rotateDegrees(Axis.XP, -38.0F * Math.min(1.2F, flip) * (1.0F - arms));
        }
        // Into the dive.
        if (arms > 0.0F) {
            m.rotateDegrees(Axis.YP, 12.0F * arms);
            m.rotateDegrees(Axis.XP, 8.0F * arms);
            m.translate(0.0F, 0.0F, -0.22F * arms);
        }
    }
}
