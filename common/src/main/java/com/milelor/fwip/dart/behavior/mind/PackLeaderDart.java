/*
 * Turns a hit creature into a leader that nearby creatures follow for as long as its status effect
 * lasts. While the effect runs, effectTick scans the area every few ticks and enlists matching
 * creatures into the static FOLLOWERS map, giving each one a Follow program through MindAi. Each
 * enlistment sets an expiry tick. A level-tick hook drops followers whose expiry has passed or
 * whose leader is dead or removed. effectEnded releases every follower of the leader at once. Each
 * Follow program then chooses between attacking the leader's prey and following the leader.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Makes the hit creature a pack leader.
 *
 * <p><b>On players:</b> nearby animals (never hostiles, and neutral animals only if allowed) follow
 * the player without fighting.
 *
 * <p><b>On a mob:</b> nearby mobs chosen by {@code whoFollows} follow it and, if
 * {@code followersFight} is on, attack whatever the leader is fighting. Followers never target
 * the leader itself.
 */
public final class PackLeaderDart extends DartBehavior {

    /**
     * Read by kin to decide which nearby mobs count as followers of a mob leader. This setting
     * does not affect player leaders.
     */
    public enum Followers { SAME_TYPE, SAME_CATEGORY, ANY_MOB }

    public static final String VISUAL = "fwip:pack_leader";
    private static final String PROGRAM = "fwip:pack_follower";

    // ── mob ───────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob
            .ticks("duration", 300);
    private final ConfigValue.Dbl range = onMob
            .blocks("range", 16.0);
    private final ConfigValue.Choice<Followers> followers = onMob
            .choice("whoFollows", Followers.class, Followers.SAME_TYPE);
    private final ConfigValue.Dbl within = onMob
            .blocks("followWithin", 4.0);
    private final ConfigValue.Dbl followSpeed = onMob
            .multiplier("followSpeed", 1.1);
    private final ConfigValue.Bool followersFight = onMob
            .bool("followersFight", true);
    private final ConfigValue.Dbl attackSpeed = onMob
            .multiplier("attackSpeed", 1.2);
    private final ConfigValue.Int scanTicks = onMob
            .integer("scanInterval", 10, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int grace = onMob
            .integer("followerGrace", 30, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int lastHurtMemory = onMob
            .integer("leaderAttackMemory", 100, 0, 1200, ConfigValue.Unit.TICKS);

    private final ConfigValue.Bool callSound = cfg.section("feedback").bool("callSound", true);

    // ── player ────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players
            .ticks("playerDuration", 150);
    private final ConfigValue.Dbl playerRange = players
            .blocks("playerRange", 16.0);
    private final ConfigValue.Bool playerNeutral = players
            .bool("playerNeutralAnimalsFollow", false);
    private final ConfigValue.Dbl playerWithin = players
            .blocks("playerFollowWithin", 4.0);
    private final ConfigValue.Dbl playerFollowSpeed = players
            .multiplier("playerFollowSpeed", 1.1);

    /**
     * The map is shared by every leader and keyed by mob identity, so a mob holds at most one set
     * of orders at a time. Entries leave the map in four ways: the entity leaves, the server
     * stops, the tick hook expires them, or the leader's effect ends.
     */
    private static final Map<Mob, Follow> FOLLOWERS = new IdentityHashMap<>();

    public PackLeaderDart() {
        super(DartTypes.PACK_LEADER);
        registerEffect(MobEffectCategory.NEUTRAL, 0xD4A531);
        // Dropping departing mobs keeps the map from holding entities that are no longer in any
        // level.
        FwipServerHooks.onEntityLeave((e, level) -> { if (e instanceof Mob m) FOLLOWERS.remove(m); });
        FwipServerHooks.onServerStopped(s -> FOLLOWERS.clear());
        FwipServerHooks.onLevelTick(level -> {
            // Returning early skips the removeIf pass on each level tick when no one is following.
            if (FOLLOWERS.isEmpty()) return;
            final long now = level.getGameTime();
            FOLLOWERS.entrySet().removeIf(en -> {
                final Mob m = en.getKey();
                // Only expire followers on their own level; others are checked on their level's tick.
                if (m.level() != level) return false;
                final Follow f = en.getValue();
                // An example with grace 30: enlisting at game time 1000 sets until to 1030, so the
                // mob is dropped at 1031 unless a later scan refreshes it. With scanInterval 10, a
                // mob that stays in range is refreshed before that happens.
                if (m.isRemoved() || now > f.until || !f.leader.isAlive() || f.leader.isRemoved()) {
                    // The follower's program is cleared together with its map entry, so MindAi
                    // keeps no orders that the map no longer tracks.
                    MindAi.clear(m, PROGRAM);
                    return true;
                }
                return false;
            });
        });
    }

    @Override
    public void onHitEntity(final DartHit hit) {
        final LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Players always get the fixed playerDuration. Mobs get the configured duration as passed
        // through hit.duration.
        final int d = (t instanceof net.minecraft.world.entity.player.Player)
                ? playerDuration.i() : hit.duration(duration.i());
        t.addEffect(new MobEffectInstance(effectHolder(), d, 0), hit.shooter());
        if (callSound.on()) {
            // The pitch varies randomly from 0.9 to just under 1.1.
            hit.level().playSound(null, t.getX(), t.getY(), t.getZ(),
                    FwipSounds.PACK_LEADER_CALL.get(), SoundSource.NEUTRAL, 1f,
                    0.9f + FwipRandom.get(hit.level()).nextFloat() * 0.2f);
        }
    }

    @Override
    public boolean effectTicksEvery(final int tickCount, final int amplifier) { return true; }

    @Override
    public void effectAdded(final LivingEntity e, final int amplifier) {
        // Players get no crown.
        if (!(e instanceof net.minecraft.world.entity.player.Player)) {
            DartDataManager.setVisual(e, VISUAL, 1);
        }
    }

    @Override
    public void effectTick(final ServerLevel level, final LivingEntity leader, final int amplifier) {
        // Math.max prevents a modulus of zero. The scan runs off the leader's own tickCount, so
        // different leaders scan on different ticks. For example, with an interval of 10, scans
        // happen at ticks 0, 10, 20 and so on.
        if (leader.tickCount % Math.max(1, scanTicks.i()) != 0) return;
        // Every creature enlisted in this scan gets the same expiry: the current game time plus
        // followerGrace.
        final long until = level.getGameTime() + grace.i();
        if (leader instanceof net.minecraft.world.entity.player.Player p) {
            // Only animals follow a player; hostiles never do, neutral ones only if allowed.
            for (Animal a : MindUtil.near(level, Animal.class, p.position(), playerRange.d(),
                    a -> a.isAlive() && !(a instanceof Enemy)
                            && (playerNeutral.on() || !(a instanceof NeutralMob))
                            && !DartHit.isControlImmune(a))) {
                // Player followers are created with fights set to false, so they only follow and
                // never take prey.
                enlist(a, p, until, playerWithin.d(), playerFollowSpeed.d(), false, MindAi.P_FOLLOW_PLAYER);
            }
            return;
        }
        // A leader that is neither a player nor a Mob keeps the effect but gathers no followers.
        if (!(leader instanceof Mob)) return;
        // The crown visual is reasserted on each scan while the effect runs.
        DartDataManager.setVisual(leader, VISUAL, 1);
        for (Mob m : MindUtil.near(level, Mob.class, leader.position(), range.d(),
                m -> m != leader && m.isAlive() && kin(m, leader) && !DartHit.isControlImmune(m))) {
            enlist(m, leader, until, within.d(), followSpeed.d(),
                    followersFight.on(), MindAi.P_PACK);
        }
    }

    private boolean kin(final Mob m, final LivingEntity leader) {
        return switch (followers.get()) {
            case SAME_TYPE -> m.getType() == leader.getType();
            case SAME_CATEGORY -> m.getType().getCategory() == leader.getType().getCategory();
            case ANY_MOB -> true;
        };
    }

    /**
     * A mob that already follows a different leader is reassigned to whichever leader scanned it
     * most recently. The previous Follow for that mob is replaced.
     */
    private void enlist(final Mob m, final LivingEntity leader, final long until,
                        final double within, final double speed, final boolean fights,
                        final int priority) {
        Follow f = FOLLOWERS.get(m);
        if (f == null || f.leader != leader) {
            f = new Follow(leader, within, speed, fights, priority);
            FOLLOWERS.put(m, f);
            MindAi.set(m, PROGRAM, f);
        } else if (!MindAi.has(m, PROGRAM)) {
            MindAi.set(m, PROGRAM, f);
        }
        // Setting until on each scan is what keeps in-range followers from expiring.
        f.until = until;
    }

    @Override
    public void effectEnded(final ServerLevel level, final LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL);
        // This walks the whole shared map and keeps only followers of other leaders.
        FOLLOWERS.entrySet().removeIf(en -> {
            if (en.getValue().leader == e) {
                MindAi.clear(en.getKey(), PROGRAM);
                return true;
            }
            return false;
        });
    }

    /** What the pack is allowed to attack: the leader's prey, recent or ongoing. */
    @Nullable LivingEntity leaderTarget(final LivingEntity leader) {
        // The leader's current target takes priority over the creature it last hurt.
        if (leader instanceof Mob lm) {
            final LivingEntity t = MindAi.currentTarget(lm);
            if (t != null && t.isAlive()) return t;
        }
        final LivingEntity hit = leader.getLastHurtMob();
        // With leaderAttackMemory 100, a leader that hurt something at tickCount 500 still points
        // the pack at it through tick 600. A memory of 0 counts only hits from the same tick.
        if (hit != null && hit.isAlive()
                && leader.tickCount - leader.getLastHurtMobTimestamp() <= lastHurtMemory.i()) {
            return hit;
        }
        return null;
    }

    /** The leader a mob is marked to follow, if any. */
    public static @Nullable LivingEntity leaderOf(final Mob follower) {
        final Follow f = FOLLOWERS.get(follower);
        return f == null ? null : f.leader;
    }

    /** One follower's orders. */
    private final class Follow implements MindAi.Program {
        final LivingEntity leader;
        final double within;
        final double speed;
        final boolean fights;
        final int priority;
        /**
         * This is the only mutable field; enlist renews it, and the level-tick hook compares it
         * with game time.
         */
        long until;

        Follow(final LivingEntity leader, final double within, final double speed,
               final boolean fights, final int priority) {
            this.leader = leader;
            this.within = within;
            this.speed = speed;
            this.fights = fights;
            this.priority = priority;
        }

        @Override
        public int priority() { return priority; }

        private @Nullable LivingEntity prey(final Mob m) {
            if (!fights) return null;
            final LivingEntity t = leaderTarget(leader);
            // The leader's prey is never the follower itself or the leader.
            return (t != null && t != m && t != leader) ? t : null;
        }

        @Override
        public @Nullable LivingEntity forcedTarget(final Mob m) { return prey(m); }

        @Override
        public MindAi.@Nullable Move move(final Mob m) {
            final LivingEntity t = prey(m);
            // Attack speed is read from config on each call. The follow speed and distance are
            // fixed when the Follow is created.
            if (t != null) return MindAi.Move.attack(t, attackSpeed.d());
            return MindAi.Move.follow(leader, speed, within);
        }

        @Override
        public boolean blocksTarget(final Mob m, final LivingEntity candidate) {
            // A follower may never pick its own leader as a target, even outside a fight.
            return candidate == leader;
        }
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return MindParticles.PACK_LEADER_CROWN.get(); }

    @Override public int defaultDuration() { return duration.i(); }

    @Override
    public void applyEffect(final LivingEntity target, final @Nullable Entity shooter,
                            final int ticks, final int stacks) {
        // The effect always has amplifier 0, and stacks is ignored.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }
}
