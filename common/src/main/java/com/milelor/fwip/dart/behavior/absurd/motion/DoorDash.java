package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.behavior.absurd.terrain.ComicPop;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Drives a mob or a player through the cartoon dash into a wrong door: the wind-up beats, the charge to the
 * stand spot, the skid, the fling of the door, the dive and the exit (or the mid-air hang).
 *
 * <p>Every step follows the shared {@link DashBeats} clock, so the server and the client agree on the beat.
 * A dashing mob is held by a {@link MindAi.Program} that outranks its other goals and blocks its targeting.
 */
public final class DoorDash {

    private DoorDash() {}

    // -- visuals ----------------------------------------------------------------------------------------------
    public static final String VISUAL_START = "fwip:door_dash";               // charge begins; render clock
    public static final String VISUAL_SKID = "fwip:door_dash_skid";           // skid start stamp
    public static final String VISUAL_OUT = "fwip:door_dash_out";             // exit stamp
    public static final String VISUAL_YAW = "fwip:door_dash_yaw";             // starting yaw * 10
    public static final String VISUAL_RUN = "fwip:door_dash_run";             // dash yaw * 10 (the charge)
    public static final String VISUAL_FACE = "fwip:door_dash_face";           // face yaw * 10 (the beat poses)
    public static final String VISUAL_DOOR = "fwip:door_dash_door";           // entrance door entity id + 1
    public static final String VISUAL_MODE = "fwip:door_dash_mode";           // finale bit-flags below

    public static final int MODE_LEFT_FIRST = 1;   // random side roll
    public static final int MODE_SPIN_LEFT = 2;    // random spin side
    public static final int MODE_BACKPEDAL = 4;    // backs toward the door, facing it
    public static final int MODE_STOMP = 8;        // stomp dash: feet planted, the door comes to the dasher
    public static final int MODE_HANG = 16;        // held mid-air after coming out
    public static final int MODE_TRAPDOOR = 32;    // the door is a trapdoor
    public static final int MODE_PLAYER = 64;      // the dasher is a player
    public static final int MODE_SIDESTEP = 128;   // trapdoor without backpedal or stomp: shuffles facing the door

    /** Every visual key, cleared when a dash ends. */
    private static final String[] VISUALS = {
            VISUAL_START, VISUAL_SKID, VISUAL_OUT, VISUAL_YAW, VISUAL_RUN, VISUAL_FACE, VISUAL_DOOR, VISUAL_MODE};

    /** The attribute modifier id of the speed boost given to a dashing player. */
    static final Identifier BOOST = Fwip.id("wrong_door_dash");

    // -- the active set ---------------------------------------------------------------------------------------

    /** One running dash and its mutable state. */
    static final class Dash {
        final ServerLevel level;
        final LivingEntity target;
        final DoorPair pair;
        final WrongDoorEntity door;
        final DashPath.Plan plan;
        final boolean player;

        /** The dasher's heading when the dash started. */
        final float baseYaw;
        /** The heading of the charge. */
        final float runYaw;
        final int mode;

        /** The beat clock's origin: the stamp the dash starts on. */
        final int start;
        /** The longest the charge may run, in beats. */
        final int limit;

        /**
         * 0 means the skid is not scheduled yet; a stomp dash sets it at start.
         */
        int skid;
        /**
         * 0 until the dasher comes out of the exit door.
         */
        int out;
        boolean hang;
        double vy;

        /**
         * Index of the waypoint the mob is heading to; it never moves past the last waypoint.
         */
        int next;
        /**
         * Stamp the charge began on; 0 means the DASH beat has not been seen yet.
         */
        int dashFrom;
        boolean flung;
        boolean boosted;
        boolean sliding;

        /** Where the body is held between moves, and where it is now. */
        Vec3 hold;
        Vec3 at;
        DashBeats.Stage lastStage = DashBeats.Stage.NONE;
        /**
         * Below every beat mark, so a sound placed at the very start of a stage still fires on the
         * stage's first tick.
         */
        float lastT = -1.0F;
        Vec3 slideFrom = Vec3.ZERO;
        Vec3 outDir = Vec3.ZERO;

        Dash(
                ServerLevel level,
                LivingEntity target,
                DoorPair pair,
                DashPath.Plan plan,
                float baseYaw,
                float runYaw,
                int mode,
                int start,
                int limit) {
            this.level = level;
            this.target = target;
            this.pair = pair;
            this.door = pair.entrance;
            this.plan = plan;
            this.player = target instanceof Player;
            this.baseYaw = baseYaw;
            this.runYaw = runYaw;
            this.mode = mode;
            this.start = start;
            this.limit = limit;
            this.hold = target.position();
            this.at = target.position();
        }

        boolean stomp() { return plan.stomp(); }
    }

    /**
     * Keyed by identity, so one entity has at most one dash; start ends any older dash before
     * putting the new one.
     */
    private static final Map<LivingEntity, Dash> DASHES = new IdentityHashMap<>();
    /**
     * One Clock is handed to every DashBeats.at call for all dashes, so tick reads each dash's
     * clock and finishes with it before it takes the next dash's.
     */
    private static final DashBeats.Clock CLOCK = new DashBeats.Clock();

    /** How many dashes each player has been released from. */
    private static final Map<UUID, Integer> RELEASES = new HashMap<>();

    static void init() {
        DoorDashPayload.register();

        FwipServerHooks.onLevelTick(DoorDash::tick);
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l) {
                Dash d = DASHES.get(l);
                if (d != null) end(d, End.GONE);
            }
        });
        FwipServerHooks.onPlayerLeave(p -> {
            Dash d = DASHES.get(p);
            if (d != null) end(d, End.GONE);
        });
        // These maps are static and outlive a world, so they are emptied when the server stops.
        FwipServerHooks.onServerStopped(s -> {
            DASHES.clear();
            RELEASES.clear();
        });

        // A taken-over player cannot use items or interact.
        FwipServerHooks.onItemClick((p, stack, hand) -> takenOver(p) ? InteractionResult.FAIL : null);
        FwipServerHooks.onUseItemOnBlock((p, hand, hit) -> takenOver(p) ? InteractionResult.FAIL : null);
        FwipServerHooks.onInteract((p, target, hand) ->
                takenOver(p) ? InteractionResult.FAIL : InteractionResult.PASS);
        // ...nor break blocks.
        FwipServerHooks.onBreak((level, p, pos, state) -> !takenOver(p));
        FwipServerHooks.onUseStart((e, stack, hand) -> !(e instanceof Player p && takenOver(p)));

        // A taken-over player's own direct hits are cancelled.
        FwipServerHooks.onHurt((target, source, amount) -> {
            Entity attacker = source.getEntity();
            return attacker instanceof Player p && takenOver(p)
                    && source.getDirectEntity() == p ? -1.0F : amount;
        });
    }

    /** True when the dash is enabled for this entity: players only with take-overs on, mobs only with AI. */
    static boolean canDash(LivingEntity e) {
        WrongDoorDart d = WrongDoorDart.get();
        if (!d.cartoonDash.on()) return false;
        if (e instanceof Player p) return !p.isSpectator() && d.takesOverPlayers.on();
        return e instanceof Mob m && !m.isNoAi();
    }

    public static boolean takenOver(Player p) {
        return DASHES.containsKey(p);
    }

    public static boolean dashing(LivingEntity e) {
        return DASHES.containsKey(e);
    }

    /** Which beat of the dash is playing now, or NONE. */
    public static DashBeats.Stage stageOf(LivingEntity e) {
        Dash d = DASHES.get(e);
        return d == null ? DashBeats.Stage.NONE
                : clock(d, DashBeats.stamp(d.level.getGameTime())).stage;
    }

    private static DashBeats.Clock clock(Dash d, int now) {
        return DashBeats.at(CLOCK, d.start, d.skid, d.out, d.hang, d.stomp(), now, 0.0F);
    }

    /** The planned stand spot, or null when not dashing. */
    static @Nullable Vec3 standOf(LivingEntity e) {
        Dash d = DASHES.get(e);
        return d == null ? null : d.plan.stand();
    }

    static @Nullable Vec3 diveOf(LivingEntity e) {
        Dash d = DASHES.get(e);
        return d == null ? null : d.plan.dive();
    }

    /** How many dashes this player has been released from. */
    static int releases(UUID player) {
        return RELEASES.getOrDefault(player, 0);
    }

    /** True while this door must stay shut for its dasher, until the fling beat. */
    static boolean keepsShut(WrongDoorEntity door, LivingEntity e) {
        Dash d = DASHES.get(e);
        if (d == null || d.door != door || d.flung) return false;
        return clock(d, DashBeats.stamp(d.level.getGameTime())).stage.beforeFling();
    }

    // -- starting the dash ------------------------------------------------------------------------------------

    /**
     * Start one charge into the pair's entrance door. Builds the walk-up plan, rolls the finale, and returns
     * the dash's maximum length in beats (see {@link #maxLength}).
     */
    static int start(ServerLevel level, LivingEntity target, DoorPair pair, int run, RandomSource random) {
        // An older dash ends as CLEARED, which keeps the dart's effect on the entity for the new
        // dash.
        Dash old = DASHES.get(target);
        if (old != null) end(old, End.CLEARED);

        WrongDoorDart d = WrongDoorDart.get();
        if (target.isPassenger()) target.stopRiding();
        if (target.isSleeping()) target.stopSleeping();
        if (target.isUsingItem()) target.stopUsingItem();

        WrongDoorEntity door = pair.entrance;
        DoorFrame f = door.frame();
        // Plans with a reach of the wall range plus two blocks.
        DashPath.Plan plan = DashPath.plan(level, target, f, d.wallRange.d() + 2.0);

        float base = target instanceof Mob ? target.getYHeadRot() : target.getYRot();
        // An empty path charges straight at the stand spot.
        Vec3 first = plan.path().isEmpty() ? plan.stand() : plan.path().get(0);
        Vec3 toFirst = first.subtract(target.position());
        /* Run toward the first waypoint; trapdoors, and a first waypoint that is too close, use the face
           yaw instead. */
        float runYaw = f.kind().trapdoor() || toFirst.horizontalDistanceSqr() < 0.04
                ? plan.faceYaw() : DashPath.yawOf(toFirst);

        int mode = 0;
        if (random.nextBoolean()) mode |= MODE_LEFT_FIRST;
        if (random.nextBoolean()) mode |= MODE_SPIN_LEFT;
        if (plan.backpedal()) mode |= MODE_BACKPEDAL;
        if (plan.stomp()) mode |= MODE_STOMP;
        if (f.kind().trapdoor()) mode |= MODE_TRAPDOOR;
        if (f.kind().trapdoor() && !plan.backpedal() && !plan.stomp()) mode |= MODE_SIDESTEP;
        if (target instanceof Player) mode |= MODE_PLAYER;

        int now = DashBeats.stamp(level.getGameTime());
        // The wind-up starts three beats out; maxLength counts these same three beats.
        int start = now + 3;
        Dash dash = new Dash(level, target, pair, plan, base, runYaw, mode, start, run);

        // A stomp dasher skids where it stands, so its skid and fling are known up front.
        if (plan.stomp()) {
            // A stomp dasher never arrives anywhere, so tick never schedules its skid; skid and
            // fling are fixed here instead.
            dash.skid = start + DashBeats.beforeDash(true);
            door.scheduleFling(dash.skid);
        }

        DASHES.put(target, dash);

        DartDataManager.setVisual(target, VISUAL_START, start);
        DartDataManager.setVisual(target, VISUAL_SKID, dash.skid);
        DartDataManager.setVisual(target, VISUAL_OUT, 0);
        // Yaws go out as whole tenths of a degree within -180 to 180, e.g. 370.25 wraps to 10.25
        // and is sent as 103.
        DartDataManager.setVisual(target, VISUAL_YAW, Math.round(Mth.wrapDegrees(base) * 10.0F));
        DartDataManager.setVisual(target, VISUAL_RUN, Math.round(Mth.wrapDegrees(runYaw) * 10.0F));
        DartDataManager.setVisual(target, VISUAL_FACE, Math.round(Mth.wrapDegrees(plan.faceYaw()) * 10.0F));
        // Plus one, so a value of 0 reads as no door.
        DartDataManager.setVisual(target, VISUAL_DOOR, door.getId() + 1);
        DartDataManager.setVisual(target, VISUAL_MODE, mode);

        if (target instanceof Mob m) {
            MindAi.set(m, "fwip:wrong_door", new Program());
        }

        int total = maxLength(dash);
        if (target instanceof ServerPlayer sp) {
            // These are the payload's flag bits, not the MODE_ bits.
            int flags = (plan.backpedal() ? DoorDashPayload.BACKPEDAL : 0) | (plan.stomp() ? DoorDashPayload.STOMP : 0)
                    | (f.kind().trapdoor() ? DoorDashPayload.TRAPDOOR : 0);
            // At most 64 waypoints go to the client; the server still walks the full path.
            List<Vec3> path = plan.path().size() > DoorDashPayload.MAX_POINTS
                    ? plan.path().subList(0, DoorDashPayload.MAX_POINTS) : plan.path();
            FwipNetwork.INSTANCE.sendToPlayer(sp, new DoorDashPayload(
                    DoorDashPayload.START, sp.getId(), door.getId(), plan.stand(), plan.dive(),
                    plan.faceYaw(), flags, total + 40, path));
            sp.sendSystemMessage(Component.translatable("fwip.wrong_door.taken_over"), true);
        }
        return total;
    }

    /** A dash's longest possible length, in beats. */
    private static int maxLength(Dash d) {
        WrongDoorDart dart = WrongDoorDart.get();
        // Each term matches one stage of the clock; keep them in step with DashBeats or a dash can
        // end before its beats finish.
        return 3 + DashBeats.beforeDash(d.stomp())              // wind-up
                + d.limit                                       // the charge window
                + DashBeats.skidToDive(d.stomp())               // skid to dive
                + Math.max(1, dart.diveTime.i())                // the dive
                + Math.max(DashBeats.burst(), DashBeats.hang()) // the burst out or the hang
                + 4;                                            // margin
    }

    // -- the tick ---------------------------------------------------------------------------------------------

    private static void tick(ServerLevel level) {
        if (DASHES.isEmpty()) return;
        int now = DashBeats.stamp(level.getGameTime());
        // Iterates over a copy because end removes entries while the loop runs.
        for (Dash d : new ArrayList<>(DASHES.values())) {
            // Skips dashes in other levels and any dash that was ended or replaced earlier in this
            // pass.
            if (d.level != level || DASHES.get(d.target) != d) continue;
            LivingEntity e = d.target;
            if (e.isRemoved() || !e.isAlive() || e.level() != level
                    || (e instanceof Player p && p.isSpectator())) {
                end(d, End.GONE);
                continue;
            }
            if (d.pair.peeled || d.door.isRemoved()) {
                end(d, End.DOOR_GONE);
                continue;
            }

            DashBeats.Clock c = clock(d, now);
            beats(d, c);

            switch (c.stage) {
                case DASH -> {
                    if (d.dashFrom == 0) d.dashFrom = now;
                    // The charge gets limit beats from its first DASH tick before it gives up.
                    if (now - d.dashFrom > d.limit) {
                        end(d, End.GAVE_UP);                     // the charge ran too long
                        continue;
                    }
                    // skid != 0 means the skid is already set, either by an earlier arrival or by
                    // a stomp start.
                    if (d.skid == 0 && arrived(d)) scheduleSkid(d, now);
                }
                case DIVE -> {
                    // The dive begins a fixed number of beats after the skid; a dive time below 1
                    // counts as 1.
                    int diveFrom = d.skid + DashBeats.skidToDive(d.stomp());
                    if (now - diveFrom > Math.max(1, WrongDoorDart.get().diveTime.i())) {
                        end(d, End.GAVE_UP);                     // the dive took too long
                        continue;
                    }
                }
                case OUT, HANG -> {
                    if (c.ticks >= c.length) {
                        end(d, End.THROUGH);
                        continue;
                    }
                }
                default -> { /* the other beats have no timeout */ }
            }

            // Fling the door open once the skid has run its fling delay.
            if (!d.flung && d.skid != 0 && now >= d.skid + DashBeats.skidToFling(d.stomp())) {
                d.flung = true;
                d.door.flingOpen();
            }

            if (d.player) playerTick(d, c);
            else if (e instanceof Mob m) drive(d, m, c, now);
        }
    }

    /** True when the dasher has reached its stand spot and can skid. */
    private static boolean arrived(Dash d) {
        Vec3 stand = d.plan.stand();
        // A player moves itself, so its real position counts; a mob is judged from the spot this
        // class tracks.
        Vec3 p = d.player ? d.target.position() : d.at;
        double dx = stand.x - p.x;
        double dz = stand.z - p.z;
        double dy = Math.abs(stand.y - p.y);
        double h = Math.sqrt(dx * dx + dz * dz);
        if (d.player) return h < WrongDoorDart.get().arriveDistance.d() && dy < 1.5;
        // Mobs count as arrived once the rest of the path fits in three ticks of running plus the slide.
        double reach = speedOf(d) * 3.0 + slideLength(d);
        return remaining(d) <= reach && dy < 1.5;
    }

    private static double speedOf(Dash d) {
        WrongDoorDart dart = WrongDoorDart.get();
        return d.plan.backpedal() || (d.mode & MODE_SIDESTEP) != 0 ? dart.backSpeed.d() : dart.dashSpeed.d();
    }

    /** The horizontal path still ahead of the dasher, in blocks. */
    private static double remaining(Dash d) {
        double left = 0;
        Vec3 prev = d.at;
        List<Vec3> path = d.plan.path();
        // The start index is clamped so a finished path still measures to its last waypoint; an
        // empty path gives 0, so the mob counts as arrived once the height fits.
        for (int i = Math.max(0, Math.min(d.next, path.size() - 1)); i < path.size(); i++) {
            Vec3 w = path.get(i);
            left += Math.sqrt((w.x - prev.x) * (w.x - prev.x) + (w.z - prev.z) * (w.z - prev.z));
            prev = w;
        }
        return left;
    }

    private static double slideLength(Dash d) {
        return d.plan.backpedal() || (d.mode & MODE_SIDESTEP) != 0 ? 0.25 : 0.8;
    }

    private static void scheduleSkid(Dash d, int now) {
        // The skid starts two beats out, and the door's fling is timed from that same stamp with
        // the non-stomp delay.
        d.skid = now + 2;
        DartDataManager.setVisual(d.target, VISUAL_SKID, d.skid);
        d.door.scheduleFling(d.skid + DashBeats.skidToFling(false));
        if (d.player) boost(d, false);   // the boost ends at the skid
    }

    // -- the exit ---------------------------------------------------------------------------------------------

    /**
     * Called when the dasher comes out of the pair's exit door ({@code out} may be null). Sets up the exit
     * direction and the mid-air hang, or ends the dash right away after a trapdoor exit without a hang.
     */
    static void cameOut(LivingEntity e, DoorPair pair, @Nullable WrongDoorEntity out) {
        Dash d = DASHES.get(e);
        if (d == null || d.pair != pair) return;
        int now = DashBeats.stamp(e.level().getGameTime());
        d.out = now;
        // A hang needs an air exit through a door that is not a trapdoor.
        d.hang = pair.plannedExit.place() == DoorPlaces.Place.AIR
                && out != null && !out.frame().kind().trapdoor();
        d.at = e.position();
        d.hold = e.position();
        d.vy = 0;

        // With no exit door the dasher keeps its own facing; a trapdoor exit gives a zero
        // direction, so OUT adds no horizontal motion.
        Vec3 dir = out == null
                ? Vec3.directionFromRotation(0, e.getYRot())
                : out.frame().kind().trapdoor() ? Vec3.ZERO : out.frame().normal();
        d.outDir = dir;

        // Out through a trapdoor without a hang: the dash is over.
        if (out != null && out.frame().kind().trapdoor() && !d.hang) {
            end(d, End.THROUGH);
            return;
        }

        DartDataManager.setVisual(e, VISUAL_OUT, now);
        DartDataManager.setVisual(e, VISUAL_MODE, d.mode | (d.hang ? MODE_HANG : 0));

        if (d.hang) {
            DartDataManager.setVisual(e, VISUAL_MODE, d.mode | MODE_HANG);
            e.level().playSound(null, e.getX(), e.getY(), e.getZ(), MotionSounds.DOOR_GULP.get(),
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
    }

    // -- beats ------------------------------------------------------------------------------------------------

    private static void beats(Dash d, DashBeats.Clock c) {
        // Stage changes, sounds and lastT wait until the beat has really started.
        if (c.ticks < 0) return;   // the beat has not started yet
        float t = c.t();
        // A new stage resets lastT, so its beat marks can fire again from the start.
        if (c.stage != d.lastStage) {
            d.lastStage = c.stage;
            d.lastT = -1.0F;
            enter(d, c.stage);
        }
        float prev = d.lastT;
        d.lastT = t;

        if (c.stage == DashBeats.Stage.SEARCH) {
            if (crossed(prev, t, DashBeats.SEARCH_SECOND)) sound(d, MotionSounds.DASH_LOOK.get(), 0.7f, 1.05f);
            if (crossed(prev, t, DashBeats.SEARCH_BACK)) sound(d, MotionSounds.DASH_LOOK.get(), 0.45f, 0.9f);
            if (crossed(prev, t, DashBeats.SEARCH_SPIN)) sound(d, MotionSounds.DASH_LOOK.get(), 0.8f, 1.3f);
            if (crossed(prev, t, DashBeats.SEARCH_PUZZLED)) sound(d, MotionSounds.DASH_PUZZLED.get(), 0.9f, 1.0f);
        } else if (c.stage == DashBeats.Stage.TAKE && crossed(prev, t, DashBeats.TAKE_SNAP)) {
            sound(d, MotionSounds.DASH_DOUBLE_TAKE.get(), 1.0f, 1.0f);
        }
    }

    /**
     * True on the one tick where t reaches the mark, e.g. prev 0.2 and t 0.3 cross 0.24; later
     * ticks have prev past it.
     */
    private static boolean crossed(float prev, float t, float beat) {
        return prev < beat && t >= beat;
    }

    private static void enter(Dash d, DashBeats.Stage stage) {
        LivingEntity e = d.target;
        switch (stage) {
            case DASH -> {
                d.at = e.position();
                d.vy = 0;
                sound(d, MotionSounds.DASH_ZOOM.get(), 1.0f, 1.0f);
                // The zoom pop only for a straight forward charge.
                if (!d.plan.backpedal() && (d.mode & MODE_SIDESTEP) == 0) {
                    Vec3 behind = e.position()
                            .add(Vec3.directionFromRotation(0, d.runYaw).scale(-0.6))
                            .add(0, e.getBbHeight() * 0.7, 0);
                    // The colour is a packed ARGB int.
                    ComicPop.spawn(d.level, behind, "fwip.comic.zoom", 0xFFFFD84A);
                }
                if (d.player) boost(d, true);
            }
            case DIVE -> sound(d, MotionSounds.DASH_DIVE.get(), 0.9f, 1.0f);
            case STARTLE -> sound(d, MotionSounds.DASH_STARTLE.get(), 1.0f, 1.0f);
            case SEARCH -> sound(d, MotionSounds.DASH_LOOK.get(), 0.7f, 1.0f);
            case REV -> sound(d, MotionSounds.DASH_REV.get(), 0.9f, 1.0f);
            case SKID -> {
                d.slideFrom = d.player ? e.position() : d.at;
                sound(d, MotionSounds.DASH_SKID.get(), 0.9f, 1.0f);
                if (d.player) boost(d, false);
            }
            case FLING -> {
                DoorFrame f = d.door.frame();
                Vec3 at = f.kind().trapdoor() ? f.center().add(0, 0.9, 0)
                        : f.bottom().add(f.up().scale(1.6)).add(f.normal().scale(0.7)).add(f.right().scale(-0.6));
                if (!d.stomp()) ComicPop.spawn(d.level, at, "fwip.comic.bang", 0xFFFF7A3A);
            }
            default -> { /* the rest are the tick's business */ }
        }
    }

    private static void sound(Dash d, SoundEvent s, float volume, float pitch) {
        LivingEntity e = d.target;
        d.level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                s, SoundSource.NEUTRAL, volume, pitch);
    }

    // -- player speed boost -----------------------------------------------------------------------------------

    private static void playerTick(Dash d, DashBeats.Clock c) {
        // Drops the boost whatever stage follows DASH, including when the SKID entry is skipped
        // over.
        if (c.stage != DashBeats.Stage.DASH && d.boosted) boost(d, false);
    }

    private static void boost(Dash d, boolean on) {
        AttributeInstance speed = d.target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Removing first keeps at most one modifier with this id on the attribute, whether
        // switching on or off.
        speed.removeModifier(BOOST);
        d.boosted = false;
        if (on) {
            speed.addTransientModifier(new AttributeModifier(BOOST,
                    WrongDoorDart.get().playerDashBoost.d(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            d.boosted = true;
        }
    }

    // -- driving mobs -----------------------------------------------------------------------------------------

    /** Moves and turns the mob for the current beat. */
    private static void drive(Dash d, Mob m, DashBeats.Clock c, int now) {
        WrongDoorDart dart = WrongDoorDart.get();
        boolean flies = DashPath.flies(m);

        switch (c.stage) {
            case DASH -> {
                // Before the beat starts the mob is left where it is.
                if (c.ticks < 0) return;
                // Spend this tick's speed along the waypoints.
                List<Vec3> path = d.plan.path();
                double budget = speedOf(d);
                Vec3 pos = d.at;
                Vec3 step = Vec3.ZERO;
                // Spends the speed across as many waypoints as it reaches; at the last waypoint
                // the loop stops instead of going round again with budget left.
                while (budget > 1e-4 && d.next < path.size()) {
                    Vec3 w = path.get(d.next);
                    Vec3 to = new Vec3(w.x - pos.x, flies ? w.y - pos.y : 0, w.z - pos.z);
                    double len = to.length();
                    if (len <= budget) {
                        step = step.add(to);
                        pos = pos.add(to);
                        budget -= len;
                        if (d.next < path.size() - 1) d.next++;
                        else break;
                    } else {
                        Vec3 s = to.scale(budget / len);
                        step = step.add(s);
                        pos = pos.add(s);
                        budget = 0;
                    }
                }
                // Walking mobs hop up a step just ahead.
                Vec3 w = d.next < path.size() ? path.get(d.next) : d.plan.stand();
                // A hop only when the next waypoint is more than 0.55 above and within 1.6 blocks
                // horizontally.
                boolean climb = !flies && w.y > d.at.y + 0.55
                        && new Vec3(w.x - d.at.x, 0, w.z - d.at.z).length() < 1.6;
                move(d, m, step, flies, climb, true);
                boolean shuffle = d.plan.backpedal() || (d.mode & MODE_SIDESTEP) != 0;
                float yaw = shuffle ? d.plan.faceYaw()
                        : step.horizontalDistanceSqr() < 1e-6 ? m.getYRot() : DashPath.yawOf(step);
                face(m, approach(m.getYRot(), yaw, dart.turnRate.f()));
            }
            case DIVE -> {
                if (c.ticks < 0) return;
                Vec3 dive = d.plan.dive();
                Vec3 step;
                if (d.door.frame().kind().trapdoor()) {
                    if (d.stomp()) {
                        step = Vec3.ZERO;   // a stomp dasher stays planted
                    } else {
                        // 0.42 is the vanilla jump velocity, given on the dive's first tick only
                        // while on the ground.
                        if (c.ticks < 1.0F && m.onGround()) d.vy = 0.42;   // hop at the start of the dive
                        Vec3 to = new Vec3(dive.x - d.at.x, 0, dive.z - d.at.z);
                        double len = to.length();
                        // At most 0.2 blocks a tick toward the dive spot; closer than 0.05 it
                        // stops.
                        step = len < 0.05 ? Vec3.ZERO : to.scale(Math.min(len, 0.2) / len);
                    }
                } else {
                    Vec3 to = new Vec3(dive.x - d.at.x, flies ? dive.y - d.at.y : 0, dive.z - d.at.z);
                    double len = to.length();
                    step = len < 1e-4 ? Vec3.ZERO : to.scale(Math.min(len, dart.diveSpeed.d()) / len);
                }
                move(d, m, step, flies, false, false);
                // Replaces the delta that move set with this step, keeping the current vertical
                // speed.
                m.setDeltaMovement(step.x, m.getDeltaMovement().y, step.z);
                face(m, d.plan.faceYaw());
            }
            case OUT -> {
                float t = c.t();
                // Quadratic ease-out of the exit run, e.g. at t = 0.5 the speed is a quarter of
                // the dash speed.
                double sp = dart.dashSpeed.d() * (1.0F - t) * (1.0F - t);
                Vec3 step = new Vec3(d.outDir.x * sp, 0, d.outDir.z * sp);
                move(d, m, step, flies, false, true);
                if (d.outDir.horizontalDistanceSqr() > 1e-4) face(m, DashPath.yawOf(d.outDir));
            }
            case HANG -> {
                // Held still in the air.
                m.setPos(d.hold);
                m.setDeltaMovement(Vec3.ZERO);
                m.resetFallDistance();
                d.at = d.hold;
            }
            case STARTLE, SEARCH, REV, FLING, TAKE, REACH -> {
                // Posing beats: the body parks on its spot and turns to the pose's yaw.
                boolean there = (c.stage == DashBeats.Stage.REACH || c.stage == DashBeats.Stage.FLING)
                        && !d.stomp();
                Vec3 h = there ? d.plan.stand() : d.hold;
                // Walkers keep their own Y so gravity still lands them; flyers are pinned in all
                // three axes.
                m.setPos(h.x, flies ? h.y : m.getY(), h.z);
                m.setDeltaMovement(0, flies ? 0 : m.getDeltaMovement().y, 0);
                d.at = m.position();
                float yaw = switch (c.stage) {
                    case STARTLE, SEARCH -> d.baseYaw;
                    case REV -> d.runYaw;
                    // The double take turns from the starting yaw to the charge yaw at 62% of the
                    // beat.
                    case TAKE -> c.t() < DashBeats.TAKE_TURN ? d.baseYaw : d.runYaw;
                    default -> d.plan.faceYaw();
                };
                face(m, yaw);
            }
            case SKID -> {
                if (c.ticks < 0) {
                    // Before the skid starts: keep walking to the stand spot.
                    Vec3 to = d.plan.stand().subtract(d.at);
                    double len = to.horizontalDistance();
                    double sp = Math.min(len, speedOf(d));
                    Vec3 step = len < 1e-6 ? Vec3.ZERO : new Vec3(to.x / len * sp, 0, to.z / len * sp);
                    move(d, m, step, flies, false, true);
                    if (len > 1e-3 && !d.plan.backpedal() && (d.mode & MODE_SIDESTEP) == 0) {
                        face(m, approach(m.getYRot(), DashPath.yawOf(to), dart.turnRate.f()));
                    }
                    return;
                }
                // Ease out from where the skid began to the stand spot.
                float t = c.t();
                // Ease-out: at t = 0.5 the body has covered 0.75 of the slide.
                float e = 1.0F - (1.0F - t) * (1.0F - t);
                Vec3 p = d.slideFrom.lerp(d.plan.stand(), e);
                Vec3 step = new Vec3(p.x - d.at.x, flies ? p.y - d.at.y : 0, p.z - d.at.z);
                move(d, m, step, flies, false, true);
                face(m, approach(m.getYRot(), d.plan.faceYaw(), dart.turnRate.f() * 1.5F));
            }
            default -> { }
        }
    }

    /** Moves the mob by {@code step} from its tracked spot, with its own gravity and hops for walkers. */
    private static void move(Dash d, Mob m, Vec3 step, boolean flies, boolean climb, boolean bumpHop) {
        // 9.0 is three blocks squared; a larger gap means the mob was moved by something else, so
        // tracking restarts from there.
        if (m.position().distanceToSqr(d.at) > 9.0) d.at = m.position();   // someone else moved it: follow
        m.setPos(d.at);
        double vy;
        if (flies) {
            vy = step.y;
        } else {
            boolean ground = m.onGround();
            if (climb || (bumpHop && m.horizontalCollision && step.horizontalDistanceSqr() > 1e-6)) {
                // A hop starts only from the ground, so repeated bumps in the air do not stack.
                if (ground) d.vy = 0.42;
            } else if (ground && d.vy <= 0) {
                d.vy = 0;
            }
            vy = d.vy;
            // The vanilla gravity of 0.08 and drag of 0.98 per tick, e.g. a 0.42 hop becomes (0.42
            // - 0.08) × 0.98 = 0.3332 next tick.
            d.vy = (d.vy - 0.08) * 0.98;
        }
        Vec3 delta = new Vec3(step.x, vy, step.z);
        m.move(MoverType.SELF, delta);
        // Landed: drop any downward speed.
        if (m.onGround() && d.vy < 0) d.vy = 0;
        // The mob shows the motion it was driven by this tick, and its fall distance never builds
        // up during the dash.
        m.setDeltaMovement(delta);
        m.resetFallDistance();
        d.at = m.position();
    }

    private static void face(Mob m, float yaw) {
        m.setYRot(yaw);
        m.setYBodyRot(yaw);
        m.setYHeadRot(yaw);
        m.setXRot(0);
    }

    private static float approach(float from, float to, float step) {
        // Turns by at most step degrees the short way round, e.g. from 170 toward -170 with step
        // 10 gives 180.
        return from + Mth.clamp(Mth.wrapDegrees(to - from), -step, step);
    }

    // -- taken-over Program -----------------------------------------------------------------------------------

    /** Holds a dashing mob in place for its own AI and blocks all of its targeting. */
    private static final class Program implements MindAi.Program {
        @Override
        public int priority() {
            // Outranks the mob's other programs for as long as the dash holds it.
            return WrongDoorDart.PRIORITY;
        }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            return MindAi.Move.stand();
        }

        @Override
        public boolean blocksAllTargets(Mob m) {
            return true;
        }
    }

    // -- ending a dash ----------------------------------------------------------------------------------------

    enum End { THROUGH, GAVE_UP, DOOR_GONE, CLEARED, GONE }

    static void stop(LivingEntity e, End why) {
        Dash d = DASHES.get(e);
        if (d != null) end(d, why);
    }

    /** Ends every dash aimed at this pair's door. */
    static void stopFor(DoorPair pair) {
        for (Dash d : new ArrayList<>(DASHES.values())) {
            if (d.pair == pair) end(d, End.DOOR_GONE);
        }
    }

    private static void end(Dash d, End why) {
        // Only the dash currently stored for its entity can end; a second call, or a stale Dash,
        // does nothing.
        if (DASHES.get(d.target) != d) return;
        DASHES.remove(d.target);
        LivingEntity e = d.target;

        for (String v : VISUALS) DartDataManager.clearVisual(e, v);

        if (e instanceof Mob m) {
            MindAi.clear(m, "fwip:wrong_door");
            // Damp horizontal momentum, except after a hang or when the mob is gone.
            if (why != End.GONE && d.lastStage != DashBeats.Stage.HANG && !e.isRemoved()) {
                // Keeps 30% of the horizontal speed and all of the vertical.
                m.setDeltaMovement(m.getDeltaMovement().multiply(0.3, 1.0, 0.3));
            }
        }
        // A skid without a fling yet cancels the door's pending fling with 0.
        if (!d.flung && d.skid != 0) d.door.scheduleFling(0);

        if (d.player) {
            boost(d, false);
            if (e instanceof ServerPlayer sp) {
                // Counts every release, disconnects included.
                RELEASES.merge(sp.getUUID(), 1, Integer::sum);
                // No packet goes to a player that has already disconnected.
                if (!sp.hasDisconnected()) {
                    FwipNetwork.INSTANCE.sendToPlayer(sp, DoorDashPayload.release(sp.getId()));
                }
            }
        }
        WrongDoorDart dart = WrongDoorDart.get();
        // A CLEARED end comes from a new dash replacing this one, so the effect stays for that
        // dash.
        if (why != End.CLEARED && dart.effectHolder() != null && e.hasEffect(dart.effectHolder())) {
            e.removeEffect(dart.effectHolder());
        }

        // A dash that gave up or lost its dasher is reported back.
        if (why == End.GAVE_UP || why == End.GONE) dart.dashOver(e, d.pair);
    }
}
