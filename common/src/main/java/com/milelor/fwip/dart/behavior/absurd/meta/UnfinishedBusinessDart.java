package com.milelor.fwip.dart.behavior.absurd.meta;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.entity.TemporaryEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Unfinished Business — marks a mob. When a marked mob dies, its item drops are held back and on
 * the next level tick it rises as a ghost that asks a nearby player for a favour, carrying the
 * held loot with it.
 */
public final class UnfinishedBusinessDart extends DartBehavior {

    static final String STATE = "fwip:unfinished_business";

    /* ── tunables ── */

    /** Default mark duration. */
    public final ConfigValue.Int duration = cfg.ticks("duration", 600);

    /* Which favour kinds may be asked. */
    private final ConfigSpec.Builder kindsCfg = cfg.section("favour_kinds");
    private final ConfigValue.Bool archeryOn = kindsCfg.bool("archeryContest", true);
    private final ConfigValue.Bool revengeOn = kindsCfg.bool("revenge", true);
    private final ConfigValue.Bool cakeOn = kindsCfg.bool("cake", true);
    private final ConfigValue.Bool explosionOn = kindsCfg.bool("seeSomethingExplode", true);
    private final ConfigValue.Bool featherOn = kindsCfg.bool("featherCollection", true);

    private final ConfigSpec.Builder favoursCfg = cfg.section("favours");
    /** Time limit for favours without a window of their own. */
    public final ConfigValue.Int favourTime = favoursCfg.ticks("favourTime", 1200);
    /** Time limit for the archery favour. */
    public final ConfigValue.Int archeryTime = favoursCfg.ticks("archeryTime", 400);
    public final ConfigValue.Int archeryHits = favoursCfg.integer("archeryHits", 2, 1, 3);
    /** How far ahead the practice targets come up. */
    public final ConfigValue.Dbl targetDistance = favoursCfg.blocks("targetDistance", 20.0D);
    /** Spread of the targets around the bearing. */
    public final ConfigValue.Dbl targetSpread = favoursCfg.number("targetSpread", 18.0D, 1.0D, 60.0D, ConfigValue.Unit.DEGREES);
    /** Time limit for the revenge favour. */
    public final ConfigValue.Int revengeTime = favoursCfg.ticks("revengeTime", 600);
    /** Search range for the culprit. */
    public final ConfigValue.Dbl culpritRange = favoursCfg.blocks("culpritRange", 32.0D);
    public final ConfigValue.Int feathers = favoursCfg.integer("feathers", 3, 1, 64);
    public final ConfigValue.Int jumps = favoursCfg.integer("jumps", 10, 1, 256);
    /** How near an explosion must happen to count. */
    public final ConfigValue.Dbl explosionRange = favoursCfg.blocks("explosionRange", 16.0D);
    /** Stand this close to the cake while feeding it. */
    public final ConfigValue.Dbl cakeRange = favoursCfg.blocks("cakeRange", 4.0D);
    public final ConfigValue.Int biteTicks = favoursCfg.ticks("biteInterval", 8);

    private final ConfigSpec.Builder rewardCfg = cfg.section("reward");
    /** Loot multiplier on success, plus the emeralds. */
    public final ConfigValue.Int lootMultiplier = rewardCfg.integer("successLootMultiplier", 2, 1, 16);
    public final ConfigValue.Int emeralds = rewardCfg.integer("successEmeralds", 1, 0, 64, ConfigValue.Unit.EMERALDS);
    /** Whether a failed favour still drops the normal loot. */
    public final ConfigValue.Bool failKeepsLoot = rewardCfg.bool("failDropsNormalLoot", true);

    private final ConfigSpec.Builder ghostCfg = cfg.section("ghost");
    /** How far the spirit looks for somebody to ask. */
    public final ConfigValue.Dbl askRange = ghostCfg.blocks("askRange", 24.0D);
    /** How far away the marking shooter may be and still be asked. */
    public final ConfigValue.Dbl shooterRange = ghostCfg.blocks("shooterRange", 64.0D);
    public final ConfigValue.Dbl hoverHeight = ghostCfg.blocks("ghostRise", 1.2D);
    public final ConfigValue.Dbl driftDistance = ghostCfg.blocks("ghostDistance", 3.0D);
    public final ConfigValue.Bool ghostSounds = cfg.section("feedback").bool("ghostSounds", true);

    /** The favour kind to use; switched-off kinds fall back to JUMPS. */
    public Favour allowed(Favour f) {
        boolean on = switch (f) {
            case ARCHERY -> archeryOn.on();
            case REVENGE -> revengeOn.on();
            case CAKE -> cakeOn.on();
            case EXPLOSION -> explosionOn.on();
            case FEATHERS -> featherOn.on();
            case JUMPS -> true; /* the fallback kind cannot itself be switched off */
        };
        // A switched-off kind is replaced with JUMPS rather than refused.
        return on ? f : Favour.JUMPS;
    }

    /** Whether each hit target was already marked before the hit, so a refused hit can undo a fresh mark. */
    private final Map<LivingEntity, Boolean> preMarked = new IdentityHashMap<>();

    /** A death we have already noted, waiting for its grace tick before the ghost is born. */
    private final Map<Mob, Pending> pending = new IdentityHashMap<>();

    private record Pending(DamageSource source, List<ItemStack> loot) {
    }

    private static @Nullable UnfinishedBusinessDart instance;

    public static UnfinishedBusinessDart get() {
        // Before any instance has been constructed, this falls back to the registered behaviour.
        return instance != null ? instance : (UnfinishedBusinessDart) DartBehaviors.get(DartTypes.UNFINISHED_BUSINESS);
    }

    public UnfinishedBusinessDart() {
        super(DartTypes.UNFINISHED_BUSINESS);
        registerEffect(MobEffectCategory.NEUTRAL, 0x6B4A2E);
        // The static instance is always the most recently constructed behaviour.
        instance = this;
        DartStates.register(STATE, MarkState.CODEC);
        /* Marked mobs that die are queued to rise as ghosts on the next level tick. */
        FwipServerHooks.onDeath((entity, source) -> {
            // Only mobs that still carry both the mark state and the effect, in a server level,
            // are queued.
            if (entity instanceof Mob m && marked(m) && m.level() instanceof ServerLevel) {
                pending.put(m, new Pending(source, new ArrayList<>()));
            }
            return true; /* the death still goes ahead */
        });
        /* The queued mob's item drops are held for the ghost instead of landing in the world. */
        FwipServerHooks.onDrops((entity, source, drops) -> {
            Pending p = entity instanceof Mob m ? pending.get(m) : null;
            if (p == null) return;
            for (ItemEntity ie : drops) {
                // Empty stacks are skipped, and copies are held so the held loot is independent of
                // the dropped item entities.
                if (!ie.getItem().isEmpty()) p.loot().add(ie.getItem().copy());
            }
            // Emptying the list keeps these drops out of the world; the ghost carries them
            // instead.
            drops.clear();
        });
        FwipServerHooks.onLevelTick(level -> {
            if (pending.isEmpty()) return;
            // Due entries are copied out first because removing from the map while walking its
            // entry set would throw a ConcurrentModificationException.
            List<Map.Entry<Mob, Pending>> due = new ArrayList<>();
            for (var en : pending.entrySet()) {
                // Only mobs of the ticking level are taken; those of other levels wait for their
                // own level's tick.
                if (en.getKey().level() == level) due.add(Map.entry(en.getKey(), en.getValue()));
            }
            for (var en : due) {
                // Each entry leaves the queue before its ghost is tried, so one that throws is
                // never retried on later ticks.
                pending.remove(en.getKey());
                try {
                    // Only a mob that is still dead or dying rises.
                    if (en.getKey().isDeadOrDying()) ghost(level, en.getKey(), en.getValue());
                } catch (RuntimeException e) {
                    Fwip.LOGGER.warn("Fwip: an Unfinished Business ghost failed to rise", e);
                    // If rising fails, the held loot is dropped at the mob's position so it is not
                    // lost.
                    for (ItemStack s : en.getValue().loot()) {
                        MetaUtil.drop(level, en.getKey().position(), s.copy());
                    }
                }
            }
        });
        /* Explosions are passed on to the ghosts. */
        FwipServerHooks.onExplosion((level, explosion) -> {
            UnfinishedGhostEntity.explosion(level, explosion);
            return true; /* the blast still happens */
        });
        FwipServerHooks.onServerStopped(server -> {
            // Queued deaths and pre-hit records are dropped when the server stops so they do not
            // outlive it.
            pending.clear();
            preMarked.clear();
        });
    }

    /* ── persisted per-target state ── */

    public static final class MarkState implements DartState {
        static final MapCodec<MarkState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(s -> Optional.ofNullable(s.shooter))
        ).apply(i, opt -> new MarkState(opt.orElse(null))));

        public @Nullable UUID shooter;

        MarkState(@Nullable UUID shooter) {
            this.shooter = shooter;
        }

        @Override
        public String stateId() {
            return STATE;
        }
    }

    public static @Nullable MarkState state(LivingEntity e) {
        return DartDataManager.state(e, STATE, MarkState.class);
    }

    /** Whether the mob carries both the mark state and the effect. */
    public boolean marked(LivingEntity e) {
        Holder<MobEffect> eff = effectHolder();
        return state(e) != null && eff != null && e.hasEffect(eff);
    }

    /** Time limit for a favour of the given kind, at least one tick. */
    public int favourTime(Favour f) {
        int ticks = switch (f) {
            case ARCHERY -> archeryTime.i();
            case REVENGE -> revengeTime.i();
            default -> favourTime.i();
        };
        // A configured zero still gives one tick.
        return Math.max(1, ticks);
    }

    /** Number of successes a favour needs. */
    public int goal(Favour f) {
        return switch (f) {
            case JUMPS -> jumps.i();
            case ARCHERY -> archeryHits.i();
            case FEATHERS -> feathers.i();
            // These favours need a single success.
            case REVENGE, CAKE, EXPLOSION -> 1;
        };
    }

    /* ── the hook body ── */

    @Override
    public void beforeDamage(DartHit hit) {
        LivingEntity t = hit.target();
        // Only non-player Mob targets are marked, and temporary entities are skipped below.
        if (hit.targetIsPlayer() || !(t instanceof Mob mob)) return; /* mobs only */
        if (mob instanceof TemporaryEntity) return;
        // The state from before this hit is recorded so damageRefused can tell a fresh mark from a
        // refreshed one.
        preMarked.put(t, marked(t));
        mark(mob, hit.shooter(), hit.duration(duration.i()));
    }

    @Override
    public void damageRefused(DartHit hit) {
        Boolean before = preMarked.remove(hit.target());
        // The effect is cleared only if the mob was unmarked before this hit; an earlier mark
        // survives a refused hit.
        if (before != null && !before) clearEffect(hit.target());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // The entry is dropped on every landed hit so the map does not keep stale targets.
        preMarked.remove(hit.target());
        if (MetaUtil.playerImmune(this, hit)) return;
        LivingEntity t = hit.target();
        if (!(t instanceof Mob) || t instanceof TemporaryEntity) return;
        Vec3 c = t.getBoundingBox().getCenter();
        hit.level().sendParticles(MetaParticles.UB_QUILL.get(), c.x, t.getY() + t.getBbHeight() + 0.2D, c.z,
                6, 0.25D, 0.1D, 0.25D, 0.02D);
        if (ghostSounds.on())
            MetaUtil.sound(hit.level(), c, MetaSounds.UB_MARK.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /**
     * (Re)applies the mark, recording the shooter if it is a player.
     */
    public void mark(Mob mob, @Nullable Entity shooter, int ticks) {
        MarkState s = state(mob);
        UUID id = shooter instanceof Player p ? p.getUUID() : null;
        if (s == null) {
            // A new state is created even when the shooter is not a player; the shooter is then
            // null.
            DartDataManager.putState(mob, new MarkState(id));
        } else if (id != null) {
            // A later non-player shooter leaves the recorded player shooter unchanged.
            s.shooter = id;
        }
        Holder<MobEffect> eff = effectHolder();
        // The duration is at least one tick; the effect is not ambient and shows particles and an
        // icon.
        if (eff != null) mob.addEffect(new MobEffectInstance(eff, Math.max(1, ticks), 0, false, true, true), shooter);
    }

    @Override
    public boolean effectTicksEvery(int duration, int amplifier) {
        // The effect ticks whenever the remaining duration is a multiple of 20, e.g. 600, 580,
        // 560, so about once a second.
        return duration % 20 == 0;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        level.sendParticles(MetaParticles.UB_QUILL.get(), e.getX(), e.getY() + e.getBbHeight() + 0.3D, e.getZ(),
                1, 0.15D, 0.05D, 0.15D, 0.0D);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Dying also ends the effect; the mark state stays so that ghost() can still read the
        // recorded shooter.
        if (pending.containsKey(e)) return; /* the ghost is about to take over */
        if (state(e) == null) return;
        DartDataManager.removeState(e, STATE);
        // Feedback is shown only when the mark ran out on a living mob.
        if (e.isAlive()) {
            Vec3 c = e.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.POOF, c.x, e.getY() + e.getBbHeight() + 0.2D, c.z,
                    4, 0.15D, 0.05D, 0.15D, 0.01D);
            if (ghostSounds.on())
                MetaUtil.sound(level, c, MetaSounds.UB_MARK.get(), SoundSource.NEUTRAL, 0.6f, 0.7f);
        }
    }

    /* ── the ghost ── */

    private void ghost(ServerLevel level, Mob mob, Pending p) {
        // The asked player is chosen in order: the killing player, then the last player to hurt
        // the mob, then the marking shooter if within shooterRange, then the nearest non-spectator
        // within askRange. It may stay null.
        Player asked = null;
        if (p.source().getEntity() instanceof Player kp) asked = kp;
        if (asked == null && mob.getLastHurtByPlayer() != null) asked = mob.getLastHurtByPlayer();
        /* fall back to the marking shooter if still close enough */
        MarkState s = state(mob);
        if (asked == null && s != null && s.shooter != null) {
            Player sh = level.getPlayerByUUID(s.shooter);
            // Squared distances are compared, e.g. a range of 64 gives a limit of 4096.
            if (sh != null && sh.distanceToSqr(mob) <= shooterRange.d() * shooterRange.d()) asked = sh;
        }
        if (asked == null) {
            Player near = level.getNearestPlayer(mob, askRange.d());
            if (near != null && !near.isSpectator()) asked = near;
        }
        // The mark state is removed before the ghost rises.
        DartDataManager.removeState(mob, STATE);
        UnfinishedGhostEntity.rise(level, mob, p.loot(), asked);
    }

    /** Marks the mob if needed and kills it at once so its ghost rises. */
    public boolean ghostNow(ServerLevel level, Mob mob, @Nullable Entity by) {
        if (!marked(mob)) mark(mob, by, duration.i());
        // The cooldown is zeroed so that an earlier hit cannot cut the lethal hit below.
        mob.damageCooldownTime = 0;
        DamageSource src = by instanceof Player p ? level.damageSources().playerAttack(p) : level.damageSources().generic();
        // The damage exceeds health plus absorption, e.g. 20 + 4 + 1000 = 1024. The result tells
        // whether the hit was applied.
        return mob.hurtServer(level, src, mob.getHealth() + mob.getAbsorptionAmount() + 1000.0f);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MetaParticles.UB_QUILL.get();
    }

    @Override
    public boolean endPuff() {
        return false;
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Control-immune mobs are not marked.
        if (target instanceof Mob mob && !(target instanceof TemporaryEntity) && !DartHit.isControlImmune(mob))
            mark(mob, shooter, ticks);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
    }
}
