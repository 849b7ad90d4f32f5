package com.milelor.fwip.dart.behavior.absurd.souls;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Mime Dart — the hit mob performs mime acts on a cadence: climbing <i>invisible stairs</i> (placed ahead of it, walked
 * up), standing before <i>an invisible wall</i>, sitting <i>in an invisible chair</i> (frozen), or pulling on <i>an
 * invisible rope</i> (tugging the nearest creature towards it).
 *
 * <ul>
 *   <li>The objects are real invisible blocks ({@code AbsurdSouls.MIME_BLOCK}), placed through the
 *       {@link WorldChangeLedger} under {@code fwip:mime_dart} and removed after {@code blockLife}, with a sparkle and
 *       sound as they go. Placement skips occupied, fluid, block-entity and already-recorded cells, living bodies
 *       (except the chair) and anything {@code Protection.canPlace} refuses.</li>
 *   <li>Movement and look ride on {@link MindAi} programs; standing still uses {@link MobControl} holds.</li>
 * </ul>
 */
public final class MimeDart extends DartBehavior {

    public static final String OWNER = "fwip:mime_dart";
    static final String STATE = "fwip:mime";
    /** The MindAi program id the mime's moves/look ride on. */
    static final String PROGRAM = "fwip:mime";
    /** The MobControl hold id. */
    static final String HOLD = "fwip:mime";

    /** Visual keys: the mime cue + the current act. */
    public static final String VISUAL_MIME = "fwip:mime";
    public static final String VISUAL_ACT = "fwip:mime_act";
    /** The ROPE act's tether target id+1 (0 = nothing). */
    public static final String VISUAL_ROPE = "fwip:mime_rope";
    public static final int PRIORITY = 90;

    public enum Act { STAIRS, WALL, CHAIR, ROPE }

    public final ConfigValue.Int duration = cfg.ticks("duration", 600);
    public final ConfigValue.Int interval = cfg.ticks("interval", 60);   // re-roll cadence while hit
    public final ConfigValue.Int actTime = cfg.ticks("actTime", 40);      // how long one act lasts (~2s)

    private final ConfigSpec.Builder actsCfg = cfg.section("acts");
    private final ConfigValue.Bool stairsAct = actsCfg.bool("stairsAct", true);
    private final ConfigValue.Bool wallAct = actsCfg.bool("wallAct", true);
    private final ConfigValue.Bool chairAct = actsCfg.bool("chairAct", true);
    private final ConfigValue.Bool ropeAct = actsCfg.bool("ropeAct", true);
    /** Off = pantomime only: no blocks are placed. */
    private final ConfigValue.Bool realObjects = actsCfg.bool("objectsBecomeReal", true);

    private final ConfigSpec.Builder objectsCfg = cfg.section("objects");
    /** How long a mime object exists before it vanishes. */
    public final ConfigValue.Int blockLife = objectsCfg.ticks("blockLife", 1200);
    /** Invisible stairs: number of steps. */
    public final ConfigValue.Int steps = objectsCfg.integer("stairSteps", 4, 1, 16);
    /** Stair climb speed through the program seam. */
    public final ConfigValue.Dbl climbSpeed = objectsCfg.multiplier("stairClimbSpeed", 1.0);
    /** Invisible walls. */
    public final ConfigValue.Int wallWidth = objectsCfg.integer("wallWidth", 3, 1, 9);
    public final ConfigValue.Int wallHeight = objectsCfg.integer("wallHeight", 3, 1, 9);

    private final ConfigSpec.Builder ropeCfg = cfg.section("rope");
    /** The rope snaps onto the nearest creature within this. */
    public final ConfigValue.Dbl ropeRange = ropeCfg.blocks("ropeRange", 16.0);
    /** Total tug distance (blocks) the victim is dragged over the act. */
    public final ConfigValue.Dbl ropePull = ropeCfg.blocks("ropePull", 3.0);
    /** How many discrete yanks that distance arrives in. */
    public final ConfigValue.Int ropeTugs = ropeCfg.integer("ropeTugs", 3, 1, 12);

    private final ConfigValue.Bool mimeSounds = cfg.section("feedback").bool("mimeSounds", true);

    private static @Nullable MimeDart instance;
    /** One live performance per mime (mobs only, server thread). */
    private final Map<Mob, Performance> performing = new IdentityHashMap<>();

    public MimeDart() {
        super(DartTypes.MIME);
        registerEffect(MobEffectCategory.HARMFUL, 0xF4F4F4);
        instance = this;
        DartStates.register(STATE, MimeState.CODEC);
        // Performances are keyed by mob identity. Dropping them when a mob leaves the level, and
        // clearing all on server stop, keeps dead or unloaded mobs out of the map.
        FwipServerHooks.onEntityLeave((e, lv) -> { if (e instanceof Mob m) performing.remove(m); });
        FwipServerHooks.onServerStopped(s -> performing.clear());
    }

    /** The live instance, falling back to the registry. */
    public static MimeDart get() {
        // The fallback cast assumes the registry holds a MimeDart under DartTypes.MIME.
        return instance != null ? instance : (MimeDart) DartBehaviors.get(DartTypes.MIME);
    }

    /** The mime state: the shooter and the count of acts performed so far. */
    public record MimeState(Optional<UUID> shooter, int acts) implements DartState {
        static final MapCodec<MimeState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(MimeState::shooter),
                Codec.INT.optionalFieldOf("acts", 0).forGetter(MimeState::acts)).apply(i, MimeState::new));
        @Override public String stateId() { return STATE; }
    }

    /** One mime act in flight. */
    static final class Performance {
        final Act act;
        final long start;
        final Direction facing;
        /** The invisible blocks THIS act placed (every one a ledger entry of the mime's). */
        final List<BlockPos> placed = new ArrayList<>();
        /** The entity on the other end of the invisible rope (ROPE act), if any. */
        @Nullable Entity ropeTarget;
        /** Where the STAIRS act walks its mob to (the top step's top surface). */
        @Nullable Vec3 climbTo;
        /** Tugs dealt so far. */
        int tugs;

        Performance(Act act, long start, Direction facing) {
            this.act = act;
            this.start = start;
            this.facing = facing;
        }
    }

    @Override
    public void onHitEntity(DartHit hit) {
        if (SoulsUtil.playerImmune(this, hit)) return;
        if (!(hit.target() instanceof Mob mob) || !mob.isAlive()) return; // performs on mobs only
        start(mob, hit.shooter(), hit.duration(duration.i()));
    }

    /** Apply the mime effect to {@code mob}. */
    public void start(Mob mob, @Nullable Entity shooter, int ticks) {
        MimeState old = DartDataManager.state(mob, STATE, MimeState.class);
        // A re-hit without a shooter keeps the previously recorded shooter. The act count is
        // always carried over.
        Optional<UUID> who = shooter != null ? Optional.of(shooter.getUUID())
                : (old != null ? old.shooter() : Optional.empty());
        DartDataManager.putState(mob, new MimeState(who, old != null ? old.acts() : 0));
        // Strip first so the effect restarts with a fresh instance.
        mob.removeEffect(effectHolder());
        // The instance is non-ambient, with particles and an icon shown.
        mob.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, /*visible=*/true, true), shooter);
    }

    // --- the effect ---------------------------------------------------------------------------------------------

    @Override protected @Nullable ParticleOptions immuneParticle() { return SoulsParticles.MIME_SPARKLE.get(); }

    /** No generic end puff; {@link #effectEnded} sends its own burst. */
    @Override public boolean endPuff() { return false; }

    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target instanceof Mob mob) start(mob, shooter, ticks);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        if (target instanceof Mob mob) {
            Performance p = performing.get(mob);
            if (p != null) finish(mob, p);
        }
    }

    @Override
    public boolean trigger(LivingEntity target) {
        // Force a performance now instead of waiting for the re-roll cadence.
        if (!(target instanceof Mob mob) || !(target.level() instanceof ServerLevel level)) return false;
        // Only a mob that currently has the effect can be forced to act.
        if (!target.hasEffect(effectHolder())) return false;
        begin(level, mob);
        return true;
    }

    @Override public void effectAdded(LivingEntity e, int amplifier) { DartDataManager.setVisual(e, VISUAL_MIME, 1); }
    @Override public void effectResumed(LivingEntity e, int amplifier) { DartDataManager.setVisual(e, VISUAL_MIME, 1); }
    @Override public boolean effectTicksEvery(int tickCount, int amplifier) { return true; }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (!(e instanceof Mob mob)) return;
        MobEffectInstance inst = mob.getEffect(effectHolder());
        if (inst == null) return;
        // Advance a running performance first.
        Performance live = performing.get(mob);
        if (live != null && !perform(level, mob, live)) finish(mob, live);
        // Start a new act on the cadence when the mob is idle.
        int every = Math.max(1, interval.i());
        // The cadence keys off the effect's remaining ticks: with interval 60, an idle mob starts
        // an act whenever the remaining time is a multiple of 60. perform() runs first, so an act
        // that ends this tick can be followed by a new one on the same tick.
        if (inst.getDuration() % every == 0 && performing.get(mob) == null) begin(level, mob);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        if (e instanceof Mob mob) {
            Performance p = performing.get(mob);
            if (p != null) finish(mob, p);
        }
        DartDataManager.clearVisual(e, VISUAL_MIME);
        // Removing the state also resets the act serial, so the next hit starts counting from 1
        // again.
        DartDataManager.removeState(e, STATE);
        // A parting burst of sparkles around the body.
        Vec3 c = e.getBoundingBox().getCenter();
        level.sendParticles(SoulsParticles.MIME_SPARKLE.get(), c.x, c.y + e.getBbHeight() * 0.3, c.z,
                8, e.getBbWidth() * 0.4, 0.2, e.getBbWidth() * 0.4, 0.02);
    }

    // --- the acts -----------------------------------------------------------------------------------------------

    private void begin(ServerLevel level, Mob mob) {
        List<Act> acts = new ArrayList<>(4);
        for (Act a : Act.values()) if (actOn(a)) acts.add(a);
        // When every act is disabled, nothing starts, and the cadence simply tries again at the
        // next multiple.
        if (acts.isEmpty()) return;
        begin(level, mob, acts.get(FwipRandom.get(level).nextInt(acts.size())));
    }

    /** Whether {@code act} is enabled in the config. */
    public boolean actOn(Act act) {
        return switch (act) {
            case STAIRS -> stairsAct.on();
            case WALL -> wallAct.on();
            case CHAIR -> chairAct.on();
            case ROPE -> ropeAct.on();
        };
    }

    /** Begin {@code act} NOW against {@code mob} (a re-roll may pick a different one later). */
    public void begin(ServerLevel level, Mob mob, Act act) {
        // The old act must be removed and finished before the new one is put in, because finish()
        // removes the map entry for this mob and would otherwise drop the new performance.
        Performance old = performing.remove(mob);
        if (old != null) finish(mob, old);
        // Facing is taken once from the mob's yaw. The chair act later restores it and the other
        // acts orient their blocks by it.
        Direction facing = Direction.fromYRot(mob.getYRot());
        Performance p = new Performance(act, level.getGameTime(), facing);
        performing.put(mob, p);
        // Bump the act serial; it goes into the visual so that consecutive acts always give a different value.
        MimeState st = DartDataManager.state(mob, STATE, MimeState.class);
        int serial = st != null ? st.acts() + 1 : 1;
        DartDataManager.putState(mob, new MimeState(st != null ? st.shooter() : Optional.empty(), serial));
        // Low three bits carry the act as ordinal + 1 (1 to 4, never 0); the serial sits above
        // them, masked to 16 bits. For example, WALL on serial 3 gives 2 + 8·3 = 26. The serial
        // wraps after 65536 acts.
        DartDataManager.setVisual(mob, VISUAL_ACT, act.ordinal() + 1 + 8 * (serial & 0xffff));
        if (mimeSounds.on()) SoulsUtil.sound(level, mob.position(), SoulsSounds.MIME_ACT.get(), mob.getSoundSource(), 0.6f, 1.0f);

        // The shooter is resolved from the stored UUID. It is null when there is no UUID or no
        // such entity is loaded in this level, and then place() passes null to
        // Protection.canPlace.
        Entity shooter = st == null ? null : st.shooter().map(level::getEntity).orElse(null);
        BlockPos base = mob.blockPosition(); // the mime's feet

        switch (act) {
            case STAIRS -> {
                // Invisible stairs rising AHEAD: the first step at foot level, then climbing in the facing direction.
                int n = steps.i();
                for (int i = 1; i <= n; i++) {
                    // Step i sits i blocks ahead and i − 1 up. With 4 steps: (1,0), (2,1), (3,2),
                    // (4,3), as (ahead, up).
                    place(level, base.relative(facing, i).above(i - 1), mimeState(), shooter, p);
                }
                // This is set however many steps were actually placed, including none.
                p.climbTo = Vec3.atBottomCenterOf(base.relative(facing, n).above(n)); // the top step's top surface
                // Walk the mob up the steps.
                MindAi.set(mob, PROGRAM, new Climb(p));
            }
            case WALL -> {
                // An invisible wall one block ahead; the mob stays rooted, looking at it.
                BlockPos centre = base.relative(facing, 1);
                Direction side = facing.getClockWise();
                int half = wallWidth.i() / 2;
                for (int dy = 0; dy < wallHeight.i(); dy++) {
                    // s runs from −half to width − half − 1. Width 3 gives −1..1. Width 4 gives
                    // −2..1, so an even width has its extra block on the counter-clockwise side.
                    for (int s = -half; s < wallWidth.i() - half; s++) {
                        place(level, centre.relative(side, s).above(dy), mimeState(), shooter, p);
                    }
                }
                MobControl.hold(mob, PROGRAM, MobControl.Hold.ROOTED);
                MindAi.set(mob, PROGRAM, new LookAt(Vec3.atCenterOf(centre)));
            }
            case CHAIR -> {
                // An invisible chair in the mob's own cell; if placed, the mob is set onto it. Either way it is frozen.
                BlockState chair = AbsurdSouls.MIME_BLOCK.get().chair(facing.getOpposite());
                if (place(level, base, chair, shooter, p)) {
                    // Puts the mob at the cell centre, half a block up, and zeroes its motion so
                    // it settles onto the chair.
                    mob.setPos(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 0.5);
                    mob.setDeltaMovement(Vec3.ZERO);
                }
                MobControl.hold(mob, PROGRAM, MobControl.Hold.FROZEN);
            }
            case ROPE -> {
                // The invisible rope catches the nearest creature in range that is more than 1.5 blocks away, so the
                // pull has somewhere to go. No catch: the mob still stands rooted.
                LivingEntity target = SoulsUtil.nearest(level, LivingEntity.class, mob, ropeRange.d(),
                        o -> o != mob && SoulsUtil.isCreature(o) && o.distanceToSqr(mob) > 1.5 * 1.5);
                p.ropeTarget = target;
                MobControl.hold(mob, PROGRAM, MobControl.Hold.ROOTED);
                // Tell the client where to draw the rope (the entity's id + 1; 0 = none in range).
                if (target != null) {
                    // id + 1 so that 0 stays free to mean "no rope target".
                    DartDataManager.setVisual(mob, VISUAL_ROPE, target.getId() + 1);
                    MindAi.set(mob, PROGRAM, new LookAtEntity(target)); // look at the rope's other end
                }
            }
        }
    }

    /**
     * Advance the act; {@code false} = it's over. Rope tugs happen here; the climb itself is walked by the program, this
     * only decides when it's done.
     */
    private boolean perform(ServerLevel level, Mob mob, Performance p) {
        // t counts ticks since begin(); actTime is floored at 1.
        long t = level.getGameTime() - p.start;
        int time = Math.max(1, actTime.i());
        switch (p.act) {
            case STAIRS -> {
                // A squared distance of 0.3 means within about 0.55 blocks of the top surface.
                if (p.climbTo != null && mob.position().distanceToSqr(p.climbTo) < 0.3) {
                    // Once the mob has arrived, the act runs on until half its time has passed. If
                    // it arrives later than that, the act ends at once. Until arrival, the
                    // full-time rule below applies.
                    return t < time / 2; // arrived: the act ends once half its time has passed
                }
            }
            case CHAIR -> {
                // Keep the sitter facing the way it sat and stop it from rising.
                float yaw = p.facing.toYRot();
                mob.setYRot(yaw);
                mob.setYBodyRot(yaw);
                // Downward motion is kept so the sitter can still fall; any upward motion is
                // cancelled.
                mob.setDeltaMovement(0.0, Math.min(0.0, mob.getDeltaMovement().y), 0.0);
            }
            case ROPE -> {
                Entity target = p.ropeTarget;
                // ropeTugs is floored at 1, so the pull below never divides by zero.
                int tugs = Math.max(1, ropeTugs.i());
                // Tugs are spread evenly inside the act. With actTime 40 and 3 tugs, every = 40 /
                // 4 = 10, so yanks land at t = 10, 20 and 30, each pulling ropePull / 3 = 1 block.
                // The t > 0 check skips the start tick.
                long every = Math.max(1, time / (tugs + 1));
                if (target != null && target.isAlive() && p.tugs < tugs && t > 0 && t % every == 0) {
                    tug(level, mob, target, ropePull.d() / tugs);
                    p.tugs++;
                }
            }
        }
        return t < time;
    }

    /** Drag {@code target} towards the mime by {@code blocks} (horizontal), resisted by its own drag. */
    private void tug(ServerLevel level, Mob mob, Entity target, double blocks) {
        Vec3 d = mob.position().subtract(target.position());
        d = new Vec3(d.x, 0.0, d.z);
        double dist = d.length();
        // Under 1.2 blocks, go would be at most 0.2, so the tug is skipped entirely.
        if (dist < 1.2) return; // don't yank someone into your face — the rope goes slack
        // Never pulls the target closer than 1 block of horizontal distance. For example, at dist
        // 2.5 with blocks 3, go is 1.5.
        double go = Math.min(blocks, dist - 1.0);
        // Ground drag decays velocity by ~0.546/tick; right after a tug the remaining speed should be `go` — so the
        // added velocity is go·(1 − drag). Other axes untouched (gravity keeps working).
        double keep = target.onGround() ? 0.546 : 0.91;
        // Worked number: go = 1 on the ground gives 0.454 blocks/tick. That decays by 0.546 each
        // tick and sums to 0.454 / (1 − 0.546) = 1 block. In the air, 0.91 gives only 0.09
        // blocks/tick.
        Vec3 v = d.normalize().scale(go * (1.0 - keep));
        // Only horizontal velocity is replaced; vertical velocity is carried over.
        target.setDeltaMovement(v.x, target.getDeltaMovement().y, v.z);
        target.needsSync = true; // force the velocity onto the client
        if (mimeSounds.on()) {
            SoulsUtil.sound(level, target.position(), SoulsSounds.MIME_ROPE.get(), SoundSource.NEUTRAL,
                    0.5f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
    }

    /** End whatever the mime was doing: clear program + holds + visuals (the placed blocks dissolve on their ledger keys). */
    private void finish(Mob mob, Performance p) {
        performing.remove(mob);
        MindAi.clear(mob, PROGRAM);
        MobControl.release(mob, PROGRAM);
        DartDataManager.clearVisual(mob, VISUAL_ACT);
        DartDataManager.clearVisual(mob, VISUAL_ROPE);
    }

    // --- the invisible material ----------------------------------------------------------------------------------

    private BlockState mimeState() { return AbsurdSouls.MIME_BLOCK.get().defaultBlockState(); }

    /**
     * Place one invisible block (server thread) through the ledger if every gate allows it; returns whether it was
     * placed.
     */
    boolean place(ServerLevel level, BlockPos pos, BlockState state, @Nullable Entity shooter, Performance p) {
        if (!realObjects.on()) return false; // pantomime mode: no blocks
        BlockState now = level.getBlockState(pos);
        // The cell must be air or replaceable and must hold no fluid.
        if (!(now.isAir() || now.canBeReplaced()) || !now.getFluidState().isEmpty()) return false;
        if (level.getBlockEntity(pos) != null) return false;
        // Cells already under any ledger entry are left alone, so one cell never carries two
        // entries.
        if (WorldChangeLedger.isRecorded(level, pos)) return false; // one ledger entry per cell
        // Never place into a living body — except the chair, which goes under its sitter.
        if (p.act != Act.CHAIR && !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos),
                e -> e.isAlive() && !e.isSpectator()).isEmpty()) return false;
        if (!Protection.canPlace(level, pos, state, shooter, null)) return false;
        // blockLife is floored at 1, so the Later delay below is never negative.
        int life = Math.max(1, blockLife.i());
        if (!WorldChangeLedger.place(level, pos, state, OWNER, life, null, /*NOTIFY|SEND*/ 3)) return false;
        // Stored immutable so the list does not follow later changes to a mutable pos.
        p.placed.add(pos.immutable());
        sparkle(level, pos);
        if (mimeSounds.on()) {
            SoulsUtil.sound(level, Vec3.atCenterOf(pos), SoulsSounds.MIME_APPEAR.get(), SoundSource.BLOCKS,
                    0.5f, 1.4f + FwipRandom.get(level).nextFloat() * 0.3f);
        }
        // The departure flourish: sound + sparkle on the tick before the block's life runs out, only if the cell still
        // holds a recorded mime block.
        BlockPos at = pos.immutable();
        // The flourish fires one tick before the ledger's life runs out. It is skipped if the cell
        // has since been changed or the ledger entry is gone.
        Later.run(level, life - 1, () -> {
            if (level.getBlockState(at).is(AbsurdSouls.MIME_BLOCK.get())
                    && WorldChangeLedger.isRecorded(level, at)) {
                sparkle(level, at);
                if (mimeSounds.on()) {
                    SoulsUtil.sound(level, Vec3.atCenterOf(at), SoulsSounds.MIME_VANISH.get(), SoundSource.BLOCKS, 0.5f, 1.2f);
                }
            }
        });
        return true;
    }

    /** A few sparkles on one cell's corners and top. */
    static void sparkle(ServerLevel level, BlockPos pos) {
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the x edge and bit 1 the z edge, giving the four corners, each
            // inset by 0.02.
            double x = pos.getX() + ((i & 1) == 0 ? 0.02 : 0.98);
            double z = pos.getZ() + ((i & 2) == 0 ? 0.02 : 0.98);
            level.sendParticles(SoulsParticles.MIME_SPARKLE.get(), x, pos.getY() + 0.5, z, 1, 0.0, 0.4, 0.0, 0.0);
        }
        level.sendParticles(SoulsParticles.MIME_SPARKLE.get(), pos.getX() + 0.5, pos.getY() + 0.98, pos.getZ() + 0.5,
                2, 0.4, 0.0, 0.4, 0.0);
    }

    // --- the mind-AI programs the acts hang on ----------------------------------------------------------------

    /** The invisible-staircase walk: one straight line to the top step, looking where it goes, with all targeting blocked. */
    private final class Climb implements MindAi.Program {
        private final Performance p;

        Climb(Performance p) { this.p = p; }

        @Override public int priority() { return PRIORITY; }
        @Override public MindAi.@Nullable Move move(Mob m) {
            // Before climbTo is set, the program just holds the mob still.
            return p.climbTo == null ? MindAi.Move.stand() : MindAi.Move.direct(p.climbTo, climbSpeed.d());
        }
        @Override public @Nullable Vec3 look(Mob m) {
            // Looks at eye height above the landing point, so the head stays level with the climb.
            return p.climbTo == null ? null : p.climbTo.add(0.0, m.getEyeHeight(), 0.0);
        }
        /**
         * While a mime program runs, the mob targets nothing.
         */
        @Override public boolean blocksAllTargets(Mob m) { return true; }
    }

    private record LookAt(Vec3 at) implements MindAi.Program {
        @Override public int priority() { return MimeDart.PRIORITY; }
        @Override public MindAi.@Nullable Move move(Mob m) { return MindAi.Move.stand(); }
        @Override public @Nullable Vec3 look(Mob m) { return at; }
        @Override public boolean blocksAllTargets(Mob m) { return true; }
    }

    private record LookAtEntity(Entity at) implements MindAi.Program {
        @Override public int priority() { return MimeDart.PRIORITY; }
        @Override public MindAi.@Nullable Move move(Mob m) { return MindAi.Move.stand(); }
        @Override public @Nullable Vec3 look(Mob m) { return at.getEyePosition(); }
        @Override public boolean blocksAllTargets(Mob m) { return true; }
    }

    // --- test seams ---------------------------------------------------------------------------------------------

    /** The act {@code mob} is performing, or {@code null}. */
    public @Nullable Act acting(Mob mob) {
        Performance p = performing.get(mob);
        return p == null ? null : p.act;
    }

    /** Every invisible block {@code mob}'s current act has placed. */
    public List<BlockPos> placedBy(Mob mob) {
        Performance p = performing.get(mob);
        // Returns a copy, so callers cannot change the live list.
        return p == null ? List.of() : List.copyOf(p.placed);
    }

    /** The entity on the ROPE's other end, if the mime is pulling one. */
    public @Nullable Entity ropeTarget(Mob mob) {
        Performance p = performing.get(mob);
        return p == null ? null : p.ropeTarget;
    }

    /**
     * Wrapped into [−180, 180).
     */
    static float yawOf(Direction d) { return Mth.wrapDegrees(d.toYRot()); }
}
