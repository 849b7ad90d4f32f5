/*
 * Computes a per-frame target pose for a mob doing the door dash, turning synced visual values
 * into head, body and limb targets for a renderer to read. of() looks up or creates one DashPose
 * per entity id, then evaluate() decodes the mode bits and yaws and asks DashBeats for the current
 * stage, tick count and progress t. It then resets every output and runs the one shaping method
 * for that stage. Poses persist in a static cache so the whirl phase can accumulate across frames;
 * cached() reads the last result without recomputing, and clear() drops all of them.
 */
package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.behavior.absurd.motion.DashBeats;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.util.Mth;

/**
 * The door-dash routine as a <b>target pose</b>: what the dasher's limbs and head <em>should</em> be doing
 * right now, derived from the synced dash stamp plus per-entity mode flags.
 *
 * <p>Angle fields are degrees; {@link #spinOffset()} is the spin angle as an additive yaw term.
 */
final class DashPose {

    // identity / shared baseline
    DashBeats.Stage stage = DashBeats.Stage.NONE;
    /**
     * Written on each evaluate from the shared CLOCK, so stage shapes see only the current stage's
     * progress and never the time since the dash began.
     */
    float t;            // 0→1 progress within the stage
    float ticks;        // elapsed ticks within the stage
    boolean trapdoor, backpedal, sidestep, stomp, hang, player;
    /** side unit (±1) from the mode flags. */
    float side;
    /** spin direction unit (±1) from the mode flags. */
    float spin;
    float baseYaw;      // body yaw at lock
    float runYaw;       // running yaw
    float faceYaw;      // body yaw while facing the door
    /** door index (<0 none). */
    int doorId = -1;
    /** entity age (drives sway/bounce frequencies and the whirl phase). */
    float age;

    // ── target pose ──
    float bodyYaw;      // absolute body yaw
    /**
     * reset sets this to 1; dash lowers it toward 0 over its first 4 ticks, skid raises it again
     * over its first half, and out and hang set it to 0.
     */
    float hold;
    float headRoll, headPitch, headYaw;
    /**
     * True after every reset; only out() clears it.
     */
    boolean headHold;
    float lean;     // body pitch lean
    float hop;      // whole-mob rise
    float stretch;  // squash/stretch amount
    float headPop;
    float whirl, stride, armsOut; // limb drivers: swing rate, stride, arm abduction
    float shrug;
    float pump, brace;
    float diveArms, reach;
    float yank, letGo;
    float bend;
    /**
     * Effect strengths, 0 unless a stage sets them: huh fades in at the end of search and out
     * early in take, bang starts in take at t 0.40, and streaks run through dash and fade in skid.
     */
    float huh, bang, streaks;
    boolean midair;
    /** spin as an additive yaw angle. */
    private float spinYaw;
    // age from the previous evaluation, for the whirl phase accumulation.
    private float lastAge = Float.NaN;
    /** accumulated limb-whirl phase. */
    float whirlPhase;

    /**
     * Keyed by entity id; an entry is dropped only when the dash stamp reads 0 or clear() runs, so
     * a pose whose stage is NONE stays cached.
     */
    private static final Int2ObjectOpenHashMap<DashPose> CACHE = new Int2ObjectOpenHashMap<>();
    /**
     * One clock shared by all entities; evaluate copies its stage, ticks and t into the pose right
     * after DashBeats.at fills it, before any other entity reuses it.
     */
    private static final DashBeats.Clock CLOCK = new DashBeats.Clock();

    /**
     * The re-evaluated target pose for a dashing mob, or null when it isn't dashing. {@code age}/{@code pt}
     * are the entity age and partial tick; the per-entity flags decode fresh via {@link ClientState#visual}.
     */
    static DashPose of(int id, float age, float pt) {
        // A stamp of 0 means no dash, so the cached pose (and its whirl phase) is discarded and
        // the next dash starts from a fresh one.
        int start = ClientState.visual(id, "fwip:door_dash");
        if (start == 0) {
            // The isEmpty check just skips a map lookup when nothing is cached.
            if (!CACHE.isEmpty()) CACHE.remove(id);
            return null;
        }
        DashPose pose = CACHE.get(id);
        if (pose == null) {
            pose = new DashPose();
            CACHE.put(id, pose);
        }
        // Re-evaluated every call, so one call per entity per frame keeps lastAge and whirlPhase
        // in step with the entity's age.
        pose.evaluate(id, start, age, pt);
        // The pose stays cached even when it returns null here, keeping its phase for when a later
        // stage resolves.
        return pose.stage == DashBeats.Stage.NONE ? null : pose;
    }

    /** The cached target pose WITHOUT re-evaluating, or null. */
    static DashPose cached(int id) {
        // Returns the values from the last of() call; calling this before any of() call for the id
        // yields null.
        if (CACHE.isEmpty()) return null;
        DashPose pose = CACHE.get(id);
        return pose != null && pose.stage != DashBeats.Stage.NONE ? pose : null;
    }

    static void clear() {
        // Forgets every pose, so whirl phases restart from 0 on the next dash evaluation.
        CACHE.clear();
    }

    // ── the schedule ───────────────────────────────────────────────────────────

    private void evaluate(int id, int start, float age, float pt) {
        // Mode bits: 0x01 side, 0x02 spin, 0x04 backpedal, 0x08 stomp, 0x10 hang, 0x20 trapdoor,
        // 0x40 player, 0x80 sidestep; for example 0x45 gives backpedal and player, side +1 and
        // spin -1.
        int mode = ClientState.visual(id, "fwip:door_dash_mode");
        trapdoor = (mode & 0x20) != 0;
        backpedal = (mode & 0x04) != 0;
        sidestep = (mode & 0x80) != 0;
        stomp = (mode & 0x08) != 0;
        hang = (mode & 0x10) != 0;
        player = (mode & 0x40) != 0;
        // Side and spin are never 0: a clear bit gives -1, so they can scale angles directly.
        side = (mode & 0x01) != 0 ? 1f : -1f;
        spin = (mode & 0x02) != 0 ? 1f : -1f;
        // Yaws are synced as tenths of a degree, so a stored 1234 becomes 123.4 degrees.
        baseYaw = ClientState.visual(id, "fwip:door_dash_yaw") / 10f;
        runYaw = ClientState.visual(id, "fwip:door_dash_run") / 10f;
        faceYaw = ClientState.visual(id, "fwip:door_dash_face") / 10f;
        // Stored one higher than the index, so a stored 0 gives -1 (no door) and a stored 3 gives
        // door 2.
        doorId = ClientState.visual(id, "fwip:door_dash_door") - 1;

        // Resolve the current stage and its progress from the dash start stamp and the current time.
        int now = DashBeats.stamp(ClientState.now());
        DashBeats.at(CLOCK, start,
                ClientState.visual(id, "fwip:door_dash_skid"),
                ClientState.visual(id, "fwip:door_dash_out"),
                hang, stomp, now, pt);
        stage = CLOCK.stage;
        ticks = CLOCK.ticks;
        t = CLOCK.t();
        this.age = age;
        // Clearing first means each stage method writes only the fields it shapes; everything else
        // falls back to bodyYaw = baseYaw, hold 1, headHold true and zeros.
        reset();
        switch (stage) {
            case STARTLE -> startle();
            case SEARCH -> search();
            case TAKE -> take();
            case REV -> rev();
            case DASH -> dash();
            case SKID -> skid();
            case REACH -> reachPose();
            case FLING -> fling();
            case DIVE -> dive();
            case OUT -> out();
            case HANG -> hangPose();
            default -> {
            }
        }
        // Integrate the limb-whirl phase on age every evaluation, whatever the stage (step clamped to 0..2).
        if (!Float.isNaN(lastAge)) {
            // Clamping stops a negative age step from running the phase backward and a long gap
            // from jumping it: with whirl 1.7, an age step of 0.5 adds 0.85, and a step of 10 adds
            // only 3.4.
            float dt = Mth.clamp(age - lastAge, 0f, 2f);
            whirlPhase += whirl * dt;
        }
        // The first evaluation only records the age, because lastAge starts as NaN.
        lastAge = age;
    }

    private void reset() {
        bodyYaw = baseYaw;
        hold = 1f;
        headRoll = headPitch = headYaw = 0f;
        headHold = true;
        headPop = stretch = hop = lean = 0f;
        whirl = stride = 0f;
        diveArms = brace = pump = shrug = armsOut = 0f;
        bend = 0f;
        letGo = yank = reach = 0f;
        streaks = bang = huh = 0f;
        midair = false;
        spinYaw = 0f;
    }

    /** The spin's heading as an additive YAW angle. */
    float spinOffset() {
        return spinYaw;
    }

    // ── per-stage shapes ───────────────────────────────────────────────────────

    private void startle() {
        // Dividing by 0.55 makes the hop a single sine arch over the first 55% of the stage; from
        // then on p is 1 and sin(PI) puts hop back at 0.
        float p = Ease.clamp01(t / 0.55f);
        hop = 0.26f * Mth.sin(Mth.PI * p); // leap up and land
        stretch = 0.18f * Ease.bump(Ease.span(t, 0f, 0.3f)) - 0.14f * Ease.bump(Ease.span(t, 0.45f, 0.8f));
        armsOut = Ease.outBack(Ease.clamp01(t / 0.25f), 2f);
        headPop = 0.28f * Ease.bump(Ease.span(t, 0.05f, 0.5f));
        headPitch = -12f * Ease.outCubic(Ease.clamp01(t / 0.2f)); // gaze snaps up
        // brief shudder at the end of the stage.
        bodyYaw = baseYaw + Mth.sin(age * 3.1f) * 1.4f * Ease.bump(Ease.span(t, 0.55f, 1f));
    }

    private void search() {
        // The first look goes against side and the second sweeps past to the other side; with side
        // +1 the head turns to -72, then to +76, then back to 0 after t 0.52.
        float toward = -side * 72f;   // first look
        float swept = side * 76f;     // look to the other side
        if (t < 0.10f) headYaw = toward * Ease.outBack(t / 0.10f, 1.6f);
        else if (t < 0.24f) headYaw = toward + Mth.sin((t - 0.10f) * 40f) * 2f;
        else if (t < 0.34f) headYaw = Mth.lerp(Ease.outBack((t - 0.24f) / 0.10f, 1.6f), toward, swept);
        else if (t < 0.46f) headYaw = swept + Mth.sin((t - 0.34f) * 40f) * 2f;
        else if (t < 0.52f) headYaw = swept * (1f - Ease.outCubic((t - 0.46f) / 0.06f));
        else headYaw = 0f;
        // Pitch wobble while holding each look.
        float groups = 3f * Mth.sin((t - 0.10f) / 0.14f * Mth.PI * 2f) * Ease.bump(Ease.span(t, 0.10f, 0.24f))
                + 3f * Mth.sin((t - 0.34f) / 0.12f * Mth.PI * 2f) * Ease.bump(Ease.span(t, 0.34f, 0.46f));
        // The base pitch eases from -12, where startle's gaze ends, to -4 over the first 12% of
        // the stage.
        headPitch = Mth.lerp(Ease.inOutCubic(Ease.span(t, 0f, 0.12f)), -12f, -4f) + groups;
        armsOut = 1f - Ease.inOutCubic(Ease.span(t, 0f, 0.18f));
        // Full body turn over .52→.78, then a small overshoot bump over .78→.86; the head counter-turns.
        if (t >= 0.52f) {
            float spunUp = Ease.span(t, 0.52f, 0.78f);
            float seized = Ease.span(t, 0.78f, 0.86f);
            // The full 360 leaves the body facing the same way once the turn ends, and the
            // 14-degree bump overshoots and returns after it.
            float deg = 360f * Ease.inOutCubic(spunUp) + 14f * Ease.bump(seized);
            spinYaw = spin * deg;
            bodyYaw = baseYaw + spinYaw;
            // spunUp is used for the sine, so the counter-turn peaks at 22 degrees halfway through
            // the turn and ends at 0.
            headYaw = -spin * 22f * Mth.sin(Mth.PI * spunUp); // head darting against the spin
            hop = 0.10f * Ease.bump(Ease.span(spunUp, 0.15f, 0.85f));
            stretch = -0.08f * Ease.bump(Ease.span(t, 0.48999998f, 0.54999995f)) + 0.06f * Ease.bump(spunUp);
            armsOut = Math.max(armsOut, 0.7f * Ease.bump(spunUp));
        }
        // Head tilt, shrug and the "huh" reveal at the end.
        if (t >= 0.86f) {
            float settle = Ease.span(t, 0.86f, 1f);
            float point = Ease.outBack(Ease.clamp01(settle / 0.5f), 1.8f);
            // Blends from the pitch already computed above toward -14, so the tilt starts from
            // wherever the wobble left the head.
            headPitch = Mth.lerp(point, headPitch, -14f);
            headRoll = side * 14f * point;
            shrug = point;
            huh = Ease.clamp01(settle / 0.4f);
        }
    }

    private void take() {
        // Trapdoor dashes keep the head straight ahead; otherwise delta is the shortest signed
        // turn, so runYaw 350 and baseYaw 10 give -20 rather than 340.
        float delta = trapdoor ? 0f : Mth.wrapDegrees(runYaw - baseYaw);
        // The head turns at most 80 degrees; for a delta of 120, the head goes to 80 while the
        // body, at t 0.62 and later, still turns the full 120.
        float want = Mth.clamp(delta, -80f, 80f);
        // k keeps every downward head pitch at 0 unless a trapdoor is involved, in which case the
        // head tips to 50 and then 68 degrees.
        float k = trapdoor ? 1f : 0f;
        float yaw, pitch;
        if (t < 0.16f) {
            float w = Ease.inOutCubic(t / 0.16f);
            yaw = want * 0.8f * w;
            pitch = Mth.lerp(w, -14f, 50f * k);
        } else if (t < 0.28f) {
            yaw = want * 0.8f;
            pitch = 50f * k;
        } else if (t < 0.40f) {
            float w = Ease.inOutCubic((t - 0.28f) / 0.120000005f);
            yaw = Mth.lerp(w, want * 0.8f, -want * 0.15f);
            pitch = Mth.lerp(w, 50f * k, -6f);
        } else if (t < 0.48f) {
            float w = Ease.outBack((t - 0.40f) / 0.07999998f, 2.6f);
            // Dips to -0.15 of the target and then snaps past it with outBack, a wind-up before
            // the look.
            yaw = Mth.lerp(w, -want * 0.15f, want);
            pitch = Mth.lerp(w, -6f, 68f * k);
        } else {
            yaw = want + Mth.sin(age * 2.9f) * 1f * (1f - Ease.span(t, 0.48f, 0.62f));
            pitch = 68f * k;
        }
        headYaw = yaw;
        headPitch = pitch;
        headRoll = side * 14f * (1f - Ease.inOutCubic(Ease.span(t, 0f, 0.16f)));
        huh = t < 0.40f ? 1f - Ease.span(t, 0.34f, 0.40f) : 0f;
        shrug = 1f - Ease.inOutCubic(Ease.span(t, 0f, 0.20f));
        if (t >= 0.40f) {
            float grip = Ease.span(t, 0.40f, 1f);
            // The max keeps bang strictly positive from t 0.40 on, even where grip is 0.
            bang = Math.max(0.001f, grip);
            headPop = 0.34f * Ease.bump(Ease.span(t, 0.40f, 0.60f));
            hop = 0.12f * Ease.bump(Ease.span(t, 0.40f, 0.56f));
            stretch = 0.12f * Ease.bump(Ease.span(t, 0.40f, 0.52f));
            armsOut = 0.6f * Ease.bump(Ease.span(t, 0.40f, 0.62f));
        }
        if (t >= 0.62f && !trapdoor) { // swing-around
            float spun = Ease.outBack(Ease.span(t, 0.62f, 1f), 1.25f);
            bodyYaw = baseYaw + delta * spun;
            // The head gives back its turn as the body comes around; clamping spun keeps outBack's
            // overshoot from pushing the head past zero.
            headYaw = want * (1f - Mth.clamp(spun, 0f, 1f));
            headPitch = pitch * (1f - Ease.span(t, 0.62f, 0.90f));
        } else if (t >= 0.62f) { // trapdoor: lean back and turn to the run yaw
            float fall = Ease.inOutCubic(Ease.span(t, 0.62f, 1f));
            headPitch = Mth.lerp(fall, 68f, 22f);
            // Ends at -8, the value rev starts from for trapdoor dashes, so lean carries over
            // between stages.
            lean = -8f * fall;
            stretch = Math.min(stretch, -0.08f * fall);
            bodyYaw = baseYaw + Mth.wrapDegrees(runYaw - baseYaw) * fall;
        }
    }

    private void rev() {
        bodyYaw = runYaw;
        float e = Ease.outCubic(Ease.clamp01(t / 0.30f));
        // The lean starts where take left it: -8 for trapdoor dashes (rising to 8) and 0 otherwise
        // (falling to -14).
        lean = trapdoor ? -8f + 16f * e : -14f * e;
        whirl = 2.6f * Ease.clamp01(t / 0.20f);
        stride = 1.35f;
        pump = 0.8f;
        // Uses ticks, not t, so the jog bounce keeps its rate whatever the stage length.
        hop = 0.035f * Math.abs(Mth.sin(ticks * 2.4f)) * Ease.bump(Ease.span(t, 0f, 1f));
        headPitch = trapdoor ? 22f : -6f * e;
        stretch = trapdoor ? -0.08f * (1f - e) : 0f;
    }

    private void dash() {
        if (backpedal || sidestep) {
            bodyYaw = faceYaw;
            // Ramps over ticks, so for backpedal or sidestep the change takes 3 ticks however long
            // the dash lasts; lean starts at 8 and ends at -12 or 0.
            float c = Ease.inOutCubic(Ease.clamp01(ticks / 3f));
            lean = Mth.lerp(c, 8f, backpedal ? -12f : 0f);
            whirl = 2.4f;
            stride = 1.2f;
            armsOut = 0.55f * c;
            pump = 0.8f * (1f - c);
            headPitch = 22f;
            return;
        }
        bodyYaw = runYaw;
        float lift = Ease.clamp01(ticks / 3f);
        // The hold falls off over the first 4 ticks.
        hold = 1f - Ease.inOutCubic(Ease.clamp01(ticks / 4f));
        float s = Ease.outBack(lift, 2f);
        // Starts at -14, where rev leaves it, and swings to a 24-degree forward lean; at ticks
        // 1.5, lift is 0.5 and pump is 0.9.
        lean = Mth.lerp(s, -14f, 24f);
        headPitch = -6f;
        whirl = 1.7f;
        stride = 1.4f;
        pump = Mth.lerp(lift, 0.8f, 1f);
        hop = bounce() * Ease.clamp01(ticks / 2f);
        stretch = 0.05f * s;
        streaks = Ease.clamp01(ticks / 2f);
    }

    /** Running-bounce height. */
    private float bounce() {
        // Driven by the entity age rather than stage time, so the bounce stays continuous from
        // dash into skid.
        return 0.05f * Math.abs(Mth.sin(age * 1.5f));
    }

    private void skid() {
        if (backpedal || sidestep) {
            bodyYaw = faceYaw;
            float r = Ease.outCubic(t);
            // Starts from dash's backpedal or sidestep lean and pitch, then settles to upright
            // with the head at 40.
            lean = Mth.lerp(r, backpedal ? -12f : 0f, 0f);
            whirl = 2.4f * (1f - r);
            stride = 1.2f * (1f - r);
            armsOut = 0.55f * (1f - r);
            headPitch = 22f + 18f * r;
            return;
        }
        float cross = Ease.clamp01(t / 0.40f);
        // Starts at dash's final 24, whips back to -22 by t 0.40, then eases to -5.
        float body = t < 0.40f
                ? Mth.lerp(Ease.outBack(cross, 1.8f), 24f, -22f)
                : Mth.lerp(Ease.inOutCubic(Ease.span(t, 0.40f, 1f)), -22f, -5f);
        lean = body;
        bodyYaw = faceYaw;
        hold = Ease.inOutCubic(Ease.clamp01(t / 0.5f));
        headPitch = Mth.lerp(Ease.inOutCubic(t), -6f, 4f);
        float e = Ease.clamp01(t / 0.3f);
        pump = 1f - e;
        // Braces quickly over the first 30% and relaxes to half strength over the last 30%.
        brace = Ease.outBack(e, 1.6f) * (1f - Ease.span(t, 0.7f, 1f) * 0.5f);
        stretch = 0.05f * (1f - Ease.clamp01(t / 0.2f)) - 0.10f * Ease.bump(Ease.span(t, 0.2f, 0.6f));
        streaks = 1f - Ease.clamp01(t / 0.5f);
        stride = 1.4f * (1f - e);
        hop = bounce() * (1f - Ease.clamp01(t / 0.2f));
    }

    private void reachPose() {
        bodyYaw = faceYaw;
        float edge = Ease.outBack(Ease.clamp01(t / 0.7f), 1.6f);
        // A small age-driven tremble is added once the reach has held past t 0.7.
        reach = edge + (t > 0.7f ? 0.02f * Mth.sin(age * 2.7f) : 0f);
        if (trapdoor) {
            // bend down toward the trapdoor
            float kneel = Ease.inOutCubic(Ease.clamp01(t / 0.6f));
            bend = kneel;
            // Ends at 50, the pitch fling's trapdoor branch starts from.
            headPitch = Mth.lerp(kneel, 40f, 50f);
        } else {
            // Ends at 7, the lean fling's non-trapdoor branch starts from.
            lean = Mth.lerp(Ease.inOutCubic(t), -5f, 7f);
            brace = 0.5f * (1f - Ease.clamp01(t / 0.4f));
            headPitch = 4f;
        }
    }

    private void fling() {
        bodyYaw = faceYaw;
        if (stomp) {
            float hit = Ease.outBack(Ease.clamp01(t / 0.40f), 1.6f);
            // Starts at 22, the pitch a backpedal or sidestep dash ends on, and stamps down to 60.
            headPitch = Mth.lerp(hit, 22f, 60f);
            headPop = 0.25f * Ease.bump(Ease.span(t, 0.35f, 0.80f));
            whirl = 2.4f * Ease.span(t, 0.30f, 1f);
            stride = 1.2f * Ease.span(t, 0.30f, 0.6f);
            armsOut = Ease.span(t, 0.50f, 1f);
            lean = -8f * (1f - Ease.span(t, 0f, 0.4f));
            stretch = -0.08f * (1f - Ease.span(t, 0f, 0.4f));
            return;
        }
        // The reach stays at full while the yank and the release play out.
        reach = 1f;
        // Yank over the first 35%, then let go.
        yank = Ease.clamp01(t / 0.35f);
        letGo = Ease.outBack(Ease.span(t, 0.35f, 1f), 1.7f);
        if (trapdoor) {
            float roll = 1f - Ease.inOutCubic(Ease.span(t, 0.20f, 0.80f));
            bend = roll;
            headPitch = Mth.lerp(Ease.inOutCubic(Ease.span(t, 0.20f, 0.80f)), 50f, 30f);
        } else {
            // Starts at 7, dips while the yank pulls back, then settles 3 lower by the end.
            lean = 7f - 17f * Ease.bump(Ease.span(t, 0f, 0.6f)) * (1f - Ease.span(t, 0.3f, 0.6f)) - 3f * Ease.span(t, 0.6f, 1f);
            headPitch = 4f;
        }
        hop = 0.05f * Ease.bump(Ease.span(t, 0.10f, 0.45f));
    }

    private void dive() {
        bodyYaw = faceYaw;
        float go = Ease.outBack(Ease.clamp01(ticks / 3f), 1.6f);
        // Over 3 ticks settle goes from 1 to 0, easing out the reach and letGo that fling leaves
        // raised.
        float settle = 1f - Ease.clamp01(ticks / 3f);
        letGo = settle;
        reach = settle;
        if (stomp) {
            headPitch = 60f;
            whirl = 2.4f;
            stride = 1.2f;
            armsOut = 1f;
            // Stomp dives keep running in the air with arms out and skip the dive poses below.
            midair = true;
            return;
        }
        if (trapdoor) {
            // Trapdoor dives start from the 30-degree pitch fling ends on.
            headPitch = Mth.lerp(go, 30f, 45f);
            lean = 20f * go;
            diveArms = 0.6f * go;
            stretch = -0.1f * go;
            whirl = 1.2f;
            stride = 0.8f * go;
        } else {
            headPitch = Mth.lerp(go, 4f, 12f);
            lean = Mth.lerp(go, 4f, 32f);
            stretch = 0.15f * go;
            diveArms = go;
            whirl = 1.2f;
            stride = 1f * go;
            streaks = 0.6f * go;
        }
    }

    private void out() {
        hold = 0f;
        headHold = false;
        // lean, whirl, pump and streaks all scale by slow, while stride keeps a floor of 1 as the
        // others decay.
        float slow = 1f - Ease.outCubic(t);
        lean = 28f * slow;
        whirl = 1.4f * slow;
        stride = 1f + 0.3f * slow;
        pump = slow;
        streaks = slow;
    }

    private void hangPose() {
        hold = 0f;
        midair = true;
        // Falls from 2.2 to 0.33 (15%) across t 0.3 to 0.7.
        whirl = 2.2f * (1f - Ease.span(t, 0.3f, 0.7f) * 0.85f); // flail, then settle
        stride = 1.2f;
        float gaze = Ease.outBack(Ease.span(t, 0.30f, 0.55f), 1.6f);
        headPitch = 55f * gaze;
        headPop = 0.22f * Ease.bump(Ease.span(t, 0.55f, 0.8f));
        // The arms hold at 0.3 and open to 0.8 over the last 20% of the stage.
        armsOut = 0.3f + 0.5f * Ease.span(t, 0.8f, 1f);
        stretch = 0.1f * Ease.span(t, 0.85f, 1f);
    }
}
