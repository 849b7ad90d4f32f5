package com.milelor.fwip.dart.behavior.mind;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.registry.FwipSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Hitchhiker Dart</b> — marks the struck mob for the shooter, who can then <em>ride</em> it.
 * Active rides are tracked in {@link #RIDES}.
 *
 * <h3>The ride contract</h3>
 * <ul>
 *   <li>The rider is put on a {@link MobControl#hold FROZEN} hold for the duration of the
 *       ride and released when it ends.</li>
 *   <li>The target is kept streamed to the rider via {@link #keepStreamed}.</li>
 * </ul>
 *
 * Hooks: {@code onUseStart} (sneak + right-click with a blowgun starts the ride on the nearest
 * marked mob in range), {@code onDamaged} (rider hurt), and {@code onServerTick} (safety checks —
 * mob death or removal, range, dimension change — and duration). Rides are runtime only; nothing
 * persists.
 */
public final class HitchhikerDart extends DartBehavior {

    public static final Identifier FX_MARK = Fwip.id("hitchhike_mark");
    public static final Identifier FX_START = Fwip.id("hitchhike_start");
    public static final Identifier FX_END = Fwip.id("hitchhike_end");

    /** DartDataManager visual key for marked mobs. */
    public static final String VISUAL_MARK = "fwip:hitchhiker_mark";

    private static final String STATE = "fwip:mind/hitchhiker";
    private static final String HOLD = "fwip:hitchhiking";

    /** One live mark on a mob: which shooter and when it lapses. */
    public record Mark(UUID shooter, long until) {
        static final Codec<Mark> CODEC = RecordCodecBuilder.create(i -> i.group(
                MindUtil.UUID_CODEC.fieldOf("shooter").forGetter(Mark::shooter),
                Codec.LONG.fieldOf("until").forGetter(Mark::until)).apply(i, Mark::new));
    }

    /** Per-mob state: one mark per shooter — re-darting the same shooter refreshes, never duplicates. */
    public record State(List<Mark> marks) implements DartState {
        public static final MapCodec<State> CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Mark.CODEC.listOf().fieldOf("marks").forGetter(State::marks))
                        .apply(i, State::new));

        @Override
        public String stateId() {
            return STATE;
        }
    }

    /** One active ride, stored in {@link #RIDES}; fully cleaned up on any end path. */
    public static final class Ride {

        final ServerPlayer rider;
        final LivingEntity target;
        int ticksLeft;

        /**
         * Sneak must be observed <b>up</b> once before it can end the ride, so a sneak already held
         * when the ride starts is not taken as a command to dismount. Initialised in
         * {@link #startRide} from the rider's current sneak state.
         */
        boolean sneakReleased;

        Ride(ServerPlayer rider, LivingEntity target, int ticks) {
            this.rider = rider;
            this.target = target;
            this.ticksLeft = ticks;
        }

        public LivingEntity target() {
            return target;
        }

        public int ticksLeft() {
            return ticksLeft;
        }
    }

    /** Active rides by rider. Server-thread only. Cleaned in {@link #endRide} on all end paths. */
    private static final Map<ServerPlayer, Ride> RIDES = new IdentityHashMap<>();

    /** target → riders kept streamed to indirectly via {@link #keepStreamed}. */
    private static final Map<Entity, Set<ServerPlayer>> STREAMED = new IdentityHashMap<>();

    // --- config ---
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int window = onMob.ticks("window", 8 * 50);
    private final ConfigValue.Int rideTicks = onMob.ticks("rideDuration", 4 * 50);
    private final ConfigValue.Dbl maxDistance = onMob.blocks("maxDistance", 128.0);
    private final ConfigSpec.Builder ride = cfg.section("ride");
    private final ConfigValue.Bool damageEnds = ride.bool("damageEndsRide", true);
    private final ConfigValue.Bool sneakEnds = ride.bool("sneakEndsRide", true);
    private final ConfigValue.Bool sounds = cfg.section("feedback").bool("rideSounds", true);
    private final ConfigValue.Bool players = cfg.section("players").bool("playersCanBeRidden", true);

    public HitchhikerDart() {
        super(DartTypes.HITCHHIKER);
        registerEffect(MobEffectCategory.NEUTRAL, 0x2A8F7F);
        DartStates.register(STATE, State.CODEC);
        INSTANCE = this;

        // Sneak + right-click with a blowgun starts the ride on the nearest live mob this
        // player marked. Otherwise the hook yields and the use continues normally.
        FwipServerHooks.onUseStart((entity, stack, hand) -> {
            // Returning true lets the use continue normally.
            if (!(entity instanceof ServerPlayer p)) return true;
            if (!(stack.getItem() instanceof BlowgunItem) || !p.isShiftKeyDown()) return true;
            LivingEntity t = markedFor(p);
            if (t == null) return true;
            startRide(p, t);
            return false; // consume the use; the player is mounting, not firing
        });

        FwipServerHooks.onDamaged((target, source, dealt) -> {
            if (target instanceof ServerPlayer p
                    && RIDES.containsKey(p) && damageEnds.on()) endRide(p, true);
        });

        FwipServerHooks.onServerTick(s -> tickRides());

        // Leaving players end their ride silently; endRide ignores players who aren't riding.
        FwipServerHooks.onPlayerLeave(p -> endRide(p, false));
        FwipServerHooks.onEntityLeave((e, l) -> {
            if (e instanceof ServerPlayer p && RIDES.containsKey(p)) endRide(p, false);
        });
        // The maps are static and would otherwise keep entity references into the next server
        // started in the same JVM.
        FwipServerHooks.onServerStopped(s -> { RIDES.clear(); STREAMED.clear(); });
    }

    @Nullable private static HitchhikerDart INSTANCE;

    public static @Nullable HitchhikerDart get() {
        return INSTANCE;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Dead targets, non-player shooters and self-hits leave no mark.
        if (!t.isAlive() || !(hit.shooter() instanceof ServerPlayer shooter) || shooter == t) return;
        if (t instanceof Player && !players.on()) return;
        mark(t, shooter, hit.duration(window.i()));
    }

    /** Refreshes {@code shooter}'s mark on {@code t}, ensures the effect, tags the visual. */
    public void mark(LivingEntity t, ServerPlayer shooter, int ticks) {
        // Absolute game time, compared against getGameTime() in markedFor and effectTick.
        long until = t.level().getGameTime() + ticks;
        State st = DartDataManager.state(t, STATE, State.class);
        List<Mark> marks = new ArrayList<>(st == null ? List.of() : st.marks());
        // Drop this shooter's old mark before adding the new one, so each shooter has at most one
        // mark and re-darting only moves its expiry.
        marks.removeIf(m -> m.shooter().equals(shooter.getUUID()));
        marks.add(new Mark(shooter.getUUID(), until));
        DartDataManager.putState(t, new State(List.copyOf(marks)));
        MobEffectInstance cur = t.getEffect(effectHolder());
        // Remaining ticks of the longest live mark across all shooters, at least 1 so a mark
        // expiring this tick still gives a valid duration. With game time 1000 and marks until
        // 1400 and 1200, longest is 400. The list always holds the mark just added, so orElse is
        // never reached.
        int longest = marks.stream().mapToInt(m -> (int) Math.max(1, m.until() - t.level().getGameTime()))
                .max().orElse(ticks);
        // Only lengthens the effect, never shortens it, so a short re-dart by one shooter can't
        // cut off another shooter's longer mark.
        if (cur == null || cur.getDuration() < longest)
            t.addEffect(new MobEffectInstance(effectHolder(), longest, 0, false, true, true), shooter);
        DartDataManager.setVisual(t, VISUAL_MARK, 1);
        MindUtil.fxTo(shooter, FX_MARK, t.getId(), -1, t.position(), Vec3.ZERO, ticks);
    }

    /**
     * The nearest live mob {@code p} holds an unexpired mark on within {@code maxDistance},
     * or {@code null} if there is none.
     *
     * <p>This is a linear scan over {@link DartDataManager#tracked tracked} mobs of {@code p}'s level.
     */
    public @Nullable LivingEntity markedFor(ServerPlayer p) {
        ServerLevel level = p.level();
        double max = maxDistance.d();
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : DartDataManager.tracked(level)) {
            State st = DartDataManager.state(e, STATE, State.class);
            if (st == null || !e.isAlive() || e == p) continue;
            for (Mark m : st.marks()) {
                // Strict greater-than: a mark is still usable on the tick equal to its until.
                if (!m.shooter().equals(p.getUUID()) || level.getGameTime() > m.until()) continue;
                double d = e.distanceToSqr(p);
                // Squared distances avoid a square root; the >= keeps the first mob found when two
                // are equally near.
                if (d > max * max || d >= bestD) continue;
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** Starts {@code rider} riding {@code target}. Returns {@code false} if it could not start. */
    public boolean startRide(ServerPlayer rider, LivingEntity target) {
        // A rider already riding is refused, so one ride per rider; targets in another dimension
        // are refused too.
        if (RIDES.containsKey(rider) || !target.isAlive()
                || target.level() != rider.level()) return false;
        // Range is rechecked here because trigger and handleRequest reach this without the check
        // in markedFor having run for that exact call.
        if (target.distanceToSqr(rider) > maxDistance.d() * maxDistance.d()) return false;
        Ride ride = new Ride(rider, target, rideTicks.i());
        // A sneak held at boarding leaves the ride unarmed until tickRides sees sneak released.
        ride.sneakReleased = !rider.isShiftKeyDown();
        RIDES.put(rider, ride);
        STREAMED.computeIfAbsent(target, k -> Collections.newSetFromMap(new IdentityHashMap<>()))
                .add(rider);
        // The rider is frozen, not possessed, for the length of the ride.
        MobControl.hold(rider, HOLD, MobControl.Hold.FROZEN);
        rider.stopUsingItem(); // drop any in-progress item use so it can't fire post-mount
        MindUtil.fxTo(rider, FX_START, target.getId(), rider.getId(), target.position(), Vec3.ZERO, ride.ticksLeft);
        if (sounds.on())
            rider.level().playSound(null, rider.getX(), rider.getY(), rider.getZ(),
                    FwipSounds.HITCHHIKER_ENTER.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
        return true;
    }

    /** Ends {@code rider}'s ride and cleans up all state. Safe to call when not riding. */
    public static void endRide(ServerPlayer rider, boolean sound) {
        // Removing first makes repeat calls return here, so overlapping end paths (damage, leave,
        // tick, effect end) clean up only once.
        Ride ride = RIDES.remove(rider);
        if (ride == null) return;
        Set<ServerPlayer> s = STREAMED.get(ride.target);
        // Drop emptied sets so STREAMED holds no stale targets and the isEmpty fast path in
        // keepStreamed stays true when no ride is active.
        if (s != null) { s.remove(rider); if (s.isEmpty()) STREAMED.remove(ride.target); }
        MobControl.release(rider, HOLD);
        MindUtil.fxTo(rider, FX_END, ride.target.getId(), rider.getId(), rider.position(), Vec3.ZERO, 0);
        // With no instance the config can't be read, so the exit sound plays by default.
        if (sound && (INSTANCE == null || INSTANCE.sounds.on()))
            rider.level().playSound(null, rider.getX(), rider.getY(), rider.getZ(),
                    FwipSounds.HITCHHIKER_EXIT.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
    }

    private void tickRides() {
        if (RIDES.isEmpty()) return;
        double max = maxDistance.d();
        // Iterate a copy: endRide removes from RIDES, which would break iteration over the live
        // map.
        for (Ride r : new ArrayList<>(RIDES.values())) {
            ServerPlayer p = r.rider;
            LivingEntity t = r.target;
            // Pre-decrement, so a ride started with N ticks ends on the Nth server tick after
            // boarding; N of 0 or less ends on the first tick.
            boolean end = --r.ticksLeft <= 0 // duration
                    || !p.isAlive() || p.isRemoved() // rider or session gone
                    || !t.isAlive() || t.isRemoved() // despawn, death, chunk unload
                    || t.level() != p.level() // dimension change
                    || t.distanceToSqr(p) > max * max; // moved out of range / mob teleported away
            // Sneak arms then ends: a sneak held since boarding must be released first; a fresh
            // press while riding ends the ride.
            if (!r.sneakReleased) {
                if (!p.isShiftKeyDown()) r.sneakReleased = true;
            } else if (p.isShiftKeyDown() && sneakEnds.on()) end = true;
            if (end) endRide(p, true);
        }
    }

    public static @Nullable Ride rideOf(ServerPlayer p) {
        return RIDES.get(p);
    }

    /** Whether any active ride needs {@code entity} streamed to {@code player}. */
    public static boolean keepStreamed(Entity entity, ServerPlayer player) {
        // Cheap exit for the common case of no active rides.
        if (STREAMED.isEmpty()) return false;
        Set<ServerPlayer> s = STREAMED.get(entity);
        return s != null && s.contains(player);
    }

    /**
     * Client→server "I am boarding this mob now". The client's target id is only a hint: the
     * server independently resolves which live mob that player marked ({@link #markedFor}, which
     * checks the marker and the distance) and boards it only if the ids match — so a spoofed id
     * can never ride a mob the shooter did not dart.
     */
    public static void handleRequest(HitchhikeRequestPayload payload, ServerPlayer player) {
        HitchhikerDart h = INSTANCE;
        if (h == null || !player.isShiftKeyDown() || !MindUtil.holdsBlowgun(player)) return;
        LivingEntity t = h.markedFor(player);
        // The id is only honoured as a consistency check: the authoritative target is the
        // server's own pick, and a mismatch boards nothing at all.
        if (t != null && t.getId() == payload.target()) h.startRide(player, t);
    }

    // --- effect hooks ---

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Runs effectTick every 10th tick.
        return tickCount % 10 == 0; // cheap GC of expired marks; effectEnded is the authority
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        State st = DartDataManager.state(e, STATE, State.class);
        if (st == null) return;
        long now = level.getGameTime();
        List<Mark> live = new ArrayList<>(st.marks());
        // removeIf is true only if something expired, so state is rewritten only when it changed;
        // the last mark gone removes the state outright.
        if (live.removeIf(m -> now > m.until())) {
            if (live.isEmpty()) DartDataManager.removeState(e, STATE);
            else DartDataManager.putState(e, new State(List.copyOf(live)));
        }
        // Re-sets the visual on every run while the effect lasts.
        DartDataManager.setVisual(e, VISUAL_MARK, 1);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Drops every mark, expired or not, and ends rides on this mob once the effect is gone.
        DartDataManager.removeState(e, STATE);
        DartDataManager.clearVisual(e, VISUAL_MARK);
        endRidesOn(e);
    }

    private static void endRidesOn(LivingEntity target) {
        // Iterate a copy because endRide mutates RIDES.
        for (Ride r : new ArrayList<>(RIDES.values()))
            if (r.target == target) endRide(r.rider, true);
    }

    /** Lifts every mark and ends every ride on the host. */
    @Override
    public void cancel(LivingEntity host) {
        clearEffect(host);
        DartDataManager.removeState(host, STATE);
        endRidesOn(host);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MindParticles.HITCHHIKER_EYE.get();
    }

    @Override
    public int defaultDuration() {
        return window.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Without a player shooter, or when a player targets themselves, only the bare effect is
        // applied; no mark is stored, so nothing can ride this mob.
        if (shooter instanceof ServerPlayer p && p != target) mark(target, p, ticks);
        else target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    @Override
    public boolean trigger(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return false;
        State st = DartDataManager.state(target, STATE, State.class);
        if (st == null) return false;
        for (Mark m : st.marks()) {
            ServerPlayer p = MindUtil.player(level, m.shooter());
            // Marks are tried in list order; re-marking moves a shooter to the end. The first
            // online shooter whose ride starts wins.
            if (p != null && startRide(p, target)) return true;
        }
        return false;
    }
}
