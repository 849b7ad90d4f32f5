package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side registry of perspective-dart grabs: the grab entry points, the
 * per-tick anchoring of held mobs, and the release paths.
 */
public final class PerspectiveGrabs {
    private PerspectiveGrabs() {}

    /** Key under which a held mob is frozen and marked. */
    static final String HOLD = "fwip:perspective_held";

    /**
     * One per grabbing player, shared by both maps; the final fields are taken at grab time.
     */
    static final class Grab {
        final ServerPlayer player;
        final Mob mob;
        final InteractionHand hand;
        final PerspectivePlacement.Hold hold;

        /** Scale factor from sources other than the dart. */
        final double other;
        /** Scale multiplier to restore on an unapplied release. */
        final double restore;
        /** The mob's {@code noPhysics} flag before the hold. */
        final boolean noPhysics;

        long heartbeat;
        /** Requested log ratio; NaN until the first push. */
        double wantLog = Double.NaN;
        /** Log ratio realized by the last placement. */
        double logRatio;
        /** Current true multiplier. */
        double mult;
        /** Game time of the last accepted push. */
        long lastPush = Long.MIN_VALUE;
        /** Whether the last placement was blocked. */
        boolean blocked;

        Grab(ServerPlayer player, Mob mob, InteractionHand hand,
             PerspectivePlacement.Hold hold, double other, double restore, long now) {
            this.player = player;
            this.mob = mob;
            this.hand = hand;
            this.hold = hold;
            this.other = other;
            this.restore = restore;
            this.noPhysics = mob.noPhysics;
            this.heartbeat = now;
            // The true multiplier excludes other sources: s0 of 3 with other 1.5 gives 2.
            this.mult = hold.s0() / other;
        }
    }

    /** Client-side handler for blowgun clicks. {@code null} → no grab → the
     *  click goes on to the item's normal use. */
    @FunctionalInterface
    public interface ClientClick {
        @Nullable InteractionResult click(Player player, ItemStack stack, InteractionHand hand);
    }

    /**
     * Both maps are keyed by identity and are always filled together in start and emptied together
     * in forget.
     */
    private static final Map<ServerPlayer, Grab> BY_PLAYER = new IdentityHashMap<>();
    private static final Map<LivingEntity, Grab> BY_MOB = new IdentityHashMap<>();
    /** Game time of each player's last grab attempt; swallows repeat clicks
     *  for a tick. */
    private static final Map<ServerPlayer, Long> ATTEMPT = new IdentityHashMap<>();

    /** Client-side click handler, if one is installed. */
    public static @Nullable ClientClick clientClick;

    // --- queries --------------------------------------------------------------

    /** Whether the entity is currently held. */
    public static boolean isHeld(LivingEntity e) {
        return BY_MOB.containsKey(e);
    }

    /** The mob this player currently has grabbed, or null. */
    public static @Nullable Mob held(ServerPlayer p) {
        Grab g = BY_PLAYER.get(p);
        return g == null ? null : g.mob;
    }

    /** The held mob's true multiplier, falling back to the applied
     *  multiplier when not held. */
    public static double heldMultiplier(LivingEntity e) {
        Grab g = BY_MOB.get(e);
        return g == null ? PerspectiveDart.multiplier(e) : g.mult;
    }

    /** Held mob's log-space multiplier; NaN when not held. */
    public static double heldLogRatio(LivingEntity e) {
        Grab g = BY_MOB.get(e);
        return g == null ? Double.NaN : g.logRatio;
    }

    /** Distance at which the mob was grabbed; NaN when free. */
    public static double grabDistance(LivingEntity e) {
        Grab g = BY_MOB.get(e);
        return g == null ? Double.NaN : g.hold.d0();
    }

    /** The mob's current held-log target, NaN when not grabbed. */
    public static double heldPush(LivingEntity e) {
        Grab g = BY_MOB.get(e);
        return g == null ? Double.NaN : g.wantLog;
    }

    // --- setup ----------------------------------------------------------------

    static void init() {
        PerspectivePayloads.register();
        FwipServerHooks.onItemClick(PerspectiveGrabs::onItemClick);
        FwipServerHooks.onInteract((player, target, hand) -> {
            if (!(player instanceof ServerPlayer sp)
                    || !(player.getItemInHand(hand).getItem() instanceof BlowgunItem)) {
                return InteractionResult.PASS;
            }
            // While grabbing, an interaction only keeps the hold alive.
            Grab g = BY_PLAYER.get(sp);
            if (g != null) {
                g.heartbeat = sp.level().getGameTime();
                // SUCCESS consumes the interaction.
                return InteractionResult.SUCCESS;
            }
            // Interacting with a grabbable mob starts a grab.
            if (target instanceof Mob m && PerspectiveDart.get().canGrab(sp, m)) {
                if (start(sp, m, hand)) return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });
        FwipServerHooks.onLevelTick(PerspectiveGrabs::tick);
        FwipServerHooks.onPlayerLeave(p -> {
            Grab g = BY_PLAYER.get(p);
            if (g != null) release(g, true);
            ATTEMPT.remove(p);
        });
        FwipServerHooks.onEntityLeave((e, level) -> {
            Grab g = e instanceof ServerPlayer sp ? BY_PLAYER.get(sp)
                    : e instanceof LivingEntity l ? BY_MOB.get(l) : null;
            if (g == null) return;
            // A leaving entity's grab is only forgotten, not settled.
            forget(g);
            if (!g.player.isRemoved() && g.player.connection != null) {
                FwipNetwork.INSTANCE.sendToPlayer(g.player, PerspectivePayloads.State.none());
            }
        });
        // Static state outlives a server in the same JVM, so it is cleared on stop.
        FwipServerHooks.onServerStopped(s -> {
            BY_PLAYER.clear();
            BY_MOB.clear();
            ATTEMPT.clear();
        });
    }

    // --- entry points ---------------------------------------------------------

    /** Blowgun click. Non-null = grab handled (FAIL = the click is spent);
     *  {@code null} = no grab → the click reaches the item's normal use. */
    private static @Nullable InteractionResult onItemClick(Player player, ItemStack stack, InteractionHand hand) {
        if (!(stack.getItem() instanceof BlowgunItem)) return null;
        if (player.level().isClientSide()) {
            ClientClick c = clientClick;
            return c == null ? null : c.click(player, stack, hand);
        }
        if (!(player instanceof ServerPlayer sp)) return null;
        long now = sp.level().getGameTime();
        Grab g = BY_PLAYER.get(sp);
        if (g != null) {
            g.heartbeat = now;   // swallow while grabbing
            return InteractionResult.FAIL;
        }
        // At most one grab attempt per tick.
        Long lastAttempt = ATTEMPT.get(sp);
        // An attempt on the same or the next tick is spent: after an attempt at tick 100, clicks
        // at 100 and 101 fail and one at 102 may grab. Grab payloads record attempts too.
        if (lastAttempt != null && now - lastAttempt <= 1) return InteractionResult.FAIL;
        // The server picks the aimed mob itself.
        Mob m = pick(sp, PerspectiveDart.get().aimTolerance.d() + 0.6);
        if (m != null && start(sp, m, hand)) return InteractionResult.FAIL;
        return null;
    }

    /** Client grab payload: 0 = grab this mob, 1 = heartbeat, 2 = release. */
    static void onPayload(PerspectivePayloads.Grab payload, ServerPlayer player) {
        long now = player.level().getGameTime();
        switch (payload.action()) {
            case 0 -> {
                ATTEMPT.put(player, now);
                Grab g = BY_PLAYER.get(player);
                if (g != null) {
                    g.heartbeat = now;
                    // Re-grabbing the held mob only refreshes the heartbeat.
                    if (g.mob.getId() == payload.entityId()) return;
                    // The old grab ends before the new target is checked; if the checks fail, the
                    // client is told nothing is held.
                    release(g, true); // grabbing somebody else instead
                }
                // Grab the requested mob only if it passes the server-side checks.
                Entity e = player.level().getEntity(payload.entityId());
                InteractionHand hand = blowgunHand(player);
                // A player with no blowgun in either hand gets no grab.
                boolean ok = e instanceof Mob m && hand != null
                        && PerspectiveDart.get().canGrab(player, m)
                        && lookingAt(player, m, PerspectiveDart.get().aimTolerance.d() + 1.5)
                        && start(player, m, hand);
                if (!ok) {
                    // Tell the client nothing is held.
                    FwipNetwork.INSTANCE.sendToPlayer(player, PerspectivePayloads.State.none());
                }
            }
            case 1 -> {
                Grab g = BY_PLAYER.get(player);
                if (g != null) g.heartbeat = now;
            }
            case 2 -> {
                Grab g = BY_PLAYER.get(player);
                if (g != null) release(g, true);
            }
            default -> {} // ignore unknown actions
        }
    }

    /** Client-requested log ratio; always clamped server-side. */
    static void onPush(PerspectivePayloads.Push payload, ServerPlayer player) {
        Grab g = BY_PLAYER.get(player);
        if (g == null || payload.mobId() != g.mob.getId()) return;
        double v = payload.logRatio();
        if (!Double.isFinite(v)) return;
        long now = player.level().getGameTime();
        // Travel per message is capped by the ticks since the last push
        // (1 to 4 steps); a first push gets 1 step.
        double from = Double.isNaN(g.wantLog) ? g.logRatio : g.wantLog;
        // The clamp keeps 1 to 4 steps even for a same-tick or out-of-order push. With
        // maxPushPerMessage 0.1 and a push 2 ticks after the last, ticks is 3 and the step 0.3, so
        // a request of 1.0 from 0.0 lands at 0.3.
        long ticks = g.lastPush == Long.MIN_VALUE ? 1L
                : Math.max(0L, Math.min(3L, now - g.lastPush)) + 1L;
        double step = PerspectiveDart.get().maxPushPerMessage() * ticks;
        v = Mth.clamp(v, from - step, from + step);
        // The band clamp runs after the step clamp, so wantLog always ends inside the hold's band
        // whatever the request.
        g.wantLog = Mth.clamp(v, g.hold.logMin(), g.hold.logMax());
        g.lastPush = now;
        g.heartbeat = now;
    }

    /** Scales the held target by {@code factor}, clamped to the hold's bands.
     *  A non-finite or non-positive factor is rejected. Returns whether the
     *  player was grabbing. */
    public static boolean pushBy(ServerPlayer p, double factor) {
        Grab g = BY_PLAYER.get(p);
        // The negated test rejects NaN as well. A factor of 2 raises the target by ln 2, about
        // 0.69.
        if (g == null || !(factor > 0.0) || !Double.isFinite(factor)) return false;
        double from = Double.isNaN(g.wantLog) ? g.logRatio : g.wantLog;
        g.wantLog = Mth.clamp(from + Math.log(factor), g.hold.logMin(), g.hold.logMax());
        return true;
    }

    private static @Nullable InteractionHand blowgunHand(Player p) {
        if (p.getMainHandItem().getItem() instanceof BlowgunItem) return InteractionHand.MAIN_HAND;
        if (p.getOffhandItem().getItem() instanceof BlowgunItem) return InteractionHand.OFF_HAND;
        return null;
    }

    /**
     * The nearest grabbable, dart-affected mob whose bounds, bloated by
     * {@code margin}, the player's view ray reaches unobstructed.
     */
    static @Nullable Mob pick(ServerPlayer p, double margin) {
        PerspectiveDart dart = PerspectiveDart.get();
        double range = dart.grabRange.d();
        AABB area = p.getBoundingBox().inflate(range + 2.0);
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        // Mobs already held are skipped.
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, area, m ->
                m.isAlive() && m.hasEffect(dart.effectHolder()))) {
            if (!dart.canGrab(p, m) || BY_MOB.containsKey(m)) continue;
            double d = hitDistance(p, m, margin, range);
            if (d >= 0.0 && d < bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    /** Whether the player's view ray reaches the mob unobstructed. */
    private static boolean lookingAt(ServerPlayer p, Mob m, double margin) {
        // Uses the same range as the reach check in start.
        return hitDistance(p, m, margin, PerspectiveDart.get().grabRange.d() + 2.0) >= 0.0;
    }

    /**
     * The distance at which the player's view ray enters {@code m}'s bounds
     * bloated by {@code margin} — or -1 when it never does within
     * {@code range}, or when a block stands in front.
     */
    static double hitDistance(Player p, LivingEntity m, double margin, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getViewVector(1f).scale(range));
        Optional<Vec3> at = m.getBoundingBox().inflate(margin).clip(eye, end);
        // clip finds no entry point when the eye is already inside the box, hence the contains
        // check, which also skips the terrain test.
        if (at.isEmpty()) {
            // An eye inside the bloated box counts as distance zero.
            if (m.getBoundingBox().inflate(margin).contains(eye)) return 0;
            return -1;
        }
        double d = eye.distanceTo(at.get());
        // Terrain between eye and box blocks the grab.
        BlockHitResult hit = p.level().clip(new ClipContext(eye, at.get(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The 0.05 tolerance keeps a block face flush with the box entry point from counting as in
        // front.
        if (hit.getType() != HitResult.Type.MISS && eye.distanceTo(hit.getLocation()) < d - 0.05) {
            return -1;
        }
        return d;
    }

    /**
     * The single place a grab begins. Returns false when the mob is out of
     * reach or no valid hold can be built for it.
     */
    public static boolean start(ServerPlayer player, Mob mob, InteractionHand hand) {
        PerspectiveDart dart = PerspectiveDart.get();
        // These checks run before the previous grab is released, so failing them keeps that grab.
        if (!mob.isAlive() || mob.level() != player.level() || BY_MOB.containsKey(mob)) return false;
        // A new grab releases the player's previous one.
        Grab old = BY_PLAYER.get(player);
        // The previous grab is released before the reach and hold checks, so a start that fails
        // there still leaves the player holding nothing.
        if (old != null) release(old, true);
        Vec3 eye = player.getEyePosition();
        AABB box = mob.getBoundingBox();
        // Distance from the eye to the nearest point of the box; zero with the eye inside it.
        double reach = Math.sqrt(box.distanceToSqr(eye));
        if (reach > dart.grabRange.d() + 2.0) return false;
        PerspectivePlacement.Hold hold = holdOf(mob, eye, dart);
        if (hold == null) return false;

        // A mob caught while returning restores to 1.0 on release.
        boolean wasReturning = PerspectiveDart.isReturning(mob);
        double other = PerspectiveDart.otherScale(mob);
        // Riding links are broken before freezing, since the mob's position is set directly every
        // tick.
        mob.ejectPassengers();
        mob.stopRiding();

        long now = player.level().getGameTime();
        Grab g = new Grab(player, mob, hand, hold, other,
                wasReturning ? 1.0 : PerspectiveDart.multiplier(mob), now);
        BY_PLAYER.put(player, g);
        BY_MOB.put(mob, g);
        ATTEMPT.put(player, now);

        // The Grab built above has already captured the old noPhysics flag; setting the flag
        // before building it would make forget restore true.
        mob.noPhysics = true;
        MobControl.hold(mob, HOLD, MobControl.Hold.FROZEN);
        DartDataManager.setVisual(mob, HOLD, 1);
        // 1 = main hand, 2 = off hand.
        DartDataManager.setVisual(player, "fwip:perspective_grabbing", hand == InteractionHand.MAIN_HAND ? 1 : 2);

        FwipNetwork.INSTANCE.sendToPlayer(player,
                new PerspectivePayloads.State(mob.getId(), hold, other));

        // The cast holds because the mob shares the player's level, checked above, and the player
        // is server-side.
        ServerLevel level = (ServerLevel) mob.level();
        Vec3 c = PerspectiveDart.soundPoint(mob, eye);
        level.playSound(null, c.x, c.y, c.z, MotionSounds.PERSPECTIVE_GRAB.get(),
                SoundSource.PLAYERS, 1, 1);
        level.sendParticles(PerspectiveFrame.around(mob), c.x, c.y, c.z, 4,
                PerspectiveDart.spread(mob.getBbWidth() * 0.3),
                PerspectiveDart.spread(mob.getBbHeight() * 0.3),
                PerspectiveDart.spread(mob.getBbWidth() * 0.3), 0);
        return true;
    }

    /** Derive the hold from the current scale attribute and eye distance,
     *  or null when no valid hold can be built. */
    static PerspectivePlacement.@Nullable Hold holdOf(Mob mob, Vec3 eye, PerspectiveDart dart) {
        double sPhys = mob.getAttributeValue(Attributes.SCALE);
        // Written negated so NaN is rejected too.
        if (!(sPhys > 0) || !Double.isFinite(sPhys)) return null;
        double physMult = PerspectiveDart.physicalMultiplier(mob);
        // Scale from sources other than the dart.
        double other = sPhys / Math.max(Double.MIN_NORMAL, physMult);
        double trueMult = PerspectiveDart.isReturning(mob)
                ? physMult : PerspectiveDart.multiplier(mob);
        double trueMin = PerspectiveSizes.smallest();
        double trueMax = PerspectiveSizes.largest();
        double s0 = Mth.clamp(other * trueMult, trueMin, trueMax);

        double uw = mob.getBbWidth() / sPhys;   // unit dimensions (hitbox divided
        double uh = mob.getBbHeight() / sPhys;  // by the current scale)
        AABB box = mob.getBoundingBox();
        // The midpoint's height uses s0, not the current box, so d0 is measured to the mob's
        // center at the hold's starting scale.
        Vec3 mid = new Vec3((box.minX + box.maxX) * 0.5, mob.getY() + uh * s0 * 0.5,
                (box.minZ + box.maxZ) * 0.5);
        double d0 = eye.distanceTo(mid);
        // Written negated so NaN is rejected too.
        if (!(d0 >= 0.05) || !Double.isFinite(d0)) return null;

        // Physical band, kept inside the true band.
        double physMin = Math.max(trueMin, 1e-12 * other);
        // The outer max keeps physMax no lower than physMin even when the mob's cap falls below
        // it.
        double physMax = Math.max(physMin, Math.min(trueMax,
                PerspectiveSizes.physMaxMultiplier(mob, other) * other));

        PerspectivePlacement.Hold h = new PerspectivePlacement.Hold(d0, uw, uh, s0, trueMin, trueMax, physMin, physMax,
                dart.nearLimit.d(), dart.farLimit.d(), dart.holdReach.d());
        return h.valid() ? h : null;
    }

    // --- release paths --------------------------------------------------------

    public static void releaseMob(LivingEntity mob, boolean apply) {
        Grab g = BY_MOB.get(mob);
        if (g != null) release(g, apply);
    }

    public static void releasePlayer(ServerPlayer p) {
        Grab g = BY_PLAYER.get(p);
        if (g != null) release(g, true);
    }

    private static void forget(Grab g) {
        BY_PLAYER.remove(g.player);
        BY_MOB.remove(g.mob);
        g.mob.noPhysics = g.noPhysics;
        MobControl.release(g.mob, HOLD);
        DartDataManager.clearVisual(g.mob, HOLD);
        DartDataManager.clearVisual(g.player, "fwip:perspective_grabbing");
    }

    /**
     * Ends the grab.
     *
     * @param apply settle the mob at the held size; otherwise clear the
     *              modifiers and restore the scale it had before the grab
     */
    static void release(Grab g, boolean apply) {
        // forget runs first, so during settling the mob is no longer held and has its noPhysics
        // flag back.
        forget(g);
        Mob mob = g.mob;
        if (!g.player.isRemoved() && g.player.connection != null) {
            FwipNetwork.INSTANCE.sendToPlayer(g.player, PerspectivePayloads.State.none());
        }
        // A dead mob, or one outside a server level, keeps its current scale; the maps are already
        // cleared.
        if (!mob.isAlive() || !(mob.level() instanceof ServerLevel level)) return;
        PerspectiveDart dart = PerspectiveDart.get();
        // Without any push (wantLog NaN), or with the player gone, the mob settles at the
        // multiplier from the last tick's placement.
        if (apply && !Double.isNaN(g.wantLog) && !g.player.isRemoved()) {
            // One final placement decides the multiplier to settle at.
            Vec3 rEye = g.player.getEyePosition();
            Vec3 rLook = g.player.getViewVector(1f);
            PerspectivePlacement.Placed t = PerspectivePlacement.placeTrue(
                    level, mob, g.player, rEye, rLook, g.hold, g.wantLog);
            // A null placement leaves that last multiplier in place.
            if (t != null) g.mult = g.hold.scale(t.logRatio()) / g.other;
        }
        if (apply) {
            dart.settle(mob, g.mult);
        } else {
            PerspectiveDart.clearModifiers(mob);
            // A restore within 0.005 of 1.0 only clears the modifiers.
            if (Math.abs(g.restore - 1.0) > 0.005) dart.settle(mob, g.restore);
        }
        mob.setDeltaMovement(Vec3.ZERO);
        mob.resetFallDistance();
        // settle marker stamped with the current game time
        int stamp = (int) (level.getGameTime() & 0x3fffffffL) + 1;
        DartDataManager.setVisual(mob, "fwip:perspective_settle", stamp);

        Vec3 c = PerspectiveDart.soundPoint(mob, g.player.getEyePosition());
        level.playSound(null, c.x, c.y, c.z, MotionSounds.PERSPECTIVE_RELEASE.get(),
                SoundSource.PLAYERS, 1, (float) Mth.clamp(1.3 - 0.15 * Math.log(Math.max(0.05, g.mult)), 0.6, 1.8));
        level.sendParticles(PerspectiveFrame.around(mob), c.x, c.y, c.z, 8,
                PerspectiveDart.spread(mob.getBbWidth() * 0.5),
                PerspectiveDart.spread(mob.getBbHeight() * 0.4),
                PerspectiveDart.spread(mob.getBbWidth() * 0.5), 0);
    }

    // --- the hold loop ----------------------------------------------------------

    private static void tick(ServerLevel level) {
        if (BY_PLAYER.isEmpty()) return;
        final long now = level.getGameTime();
        PerspectiveDart dart = PerspectiveDart.get();

        // Iterates a copy because release removes entries from BY_PLAYER inside the loop.
        for (Grab g : new ArrayList<>(BY_PLAYER.values())) {
            // Only handle grabs whose player is in this level.
            if (g.player.level() != level) continue;
            // A grab that fails validation is released with its held size applied.
            if (!valid(g, now, dart)) { release(g, true); continue; }

            Vec3 eye = g.player.getEyePosition();
            Vec3 look = g.player.getViewVector(1f);
            PerspectivePlacement.Placed t = PerspectivePlacement.placeTrue(
                    level, g.mob, g.player, eye, look, g.hold, g.wantLog);
            if (t != null) {
                g.logRatio = t.logRatio();
                g.blocked = t.blocked();
                // g.mult follows the true placement, while the attribute set below follows the
                // physical placement, which is bounded by the tracking reach; the two can differ.
                g.mult = g.hold.scale(t.logRatio()) / g.other;

                // Keep the physical placement within the client's tracking reach.
                PerspectivePlacement.Result r = PerspectivePlacement.physical(
                        level, g.mob, eye, look, g.hold, t, trackReach(g.player, g.mob));
                // A null physical result leaves the mob's scale and position as they were.
                if (r != null) {
                    PerspectiveDart.setHeldMultiplier(g.mob, r.scale() / g.other);
                    Vec3 feet = r.feet();
                    g.mob.setPos(feet.x, feet.y, feet.z);
                }
            }
            // else the last applied scale and position stand.
            g.mob.setDeltaMovement(Vec3.ZERO);
            g.mob.resetFallDistance();
            g.mob.setOnGround(false);
        }

        // Attempts older than 2 ticks no longer block clicks and are dropped. This runs only while
        // some grab exists; the leave and stop hooks clear the rest.
        ATTEMPT.entrySet().removeIf(en -> now - en.getValue() > 2);
    }

    /** The range, in blocks, within which this player's client tracks the
     *  mob: the server's scaled tracking distance, capped by the player's
     *  view distance, with a margin. */
    static double trackReach(ServerPlayer p, Entity mob) {
        MinecraftServer server = p.level().getServer();
        int serverView = Mth.clamp(server.getPlayerList().getViewDistance(), 2, 32);
        // The player's requested view distance may not exceed the server's.
        int view = Mth.clamp(p.requestedViewDistance(), 2, serverView);
        double range = Math.min(
                server.getScaledTrackingDistance(mob.getType().clientTrackingRange() * 16),
                (view - 1) * 16.0);
        // With view distance 10 and a scaled tracking distance of 160, this is min(160, 144) =
        // 144, then 129.6; never below 4 blocks.
        return Math.max(4.0, range * 0.9);
    }

    private static boolean valid(Grab g, long now, PerspectiveDart dart) {
        ServerPlayer p = g.player;
        Mob m = g.mob;
        if (p.isRemoved() || !p.isAlive() || p.isSpectator()) return false;
        if (m.isRemoved() || !m.isAlive()) return false;
        if (m.level() != p.level() || !m.hasEffect(dart.effectHolder())) return false;
        // The grab ends when the blowgun leaves the grabbing hand.
        if (!(p.getItemInHand(g.hand).getItem() instanceof BlowgunItem)) return false;
        // Heartbeats come from interactions, blowgun clicks, grab payloads and pushes.
        if (now - g.heartbeat > dart.releaseTimeout.i()) return false; // client went silent
        // Drop a mob that has ended up too far from the player.
        double limit = Math.max(dart.holdReach.d(), dart.farLimit.d()) * 1.5 + 16.0;
        if (m.getBoundingBox().distanceToSqr(p.getEyePosition()) > limit * limit) return false;
        return true;
    }
}
