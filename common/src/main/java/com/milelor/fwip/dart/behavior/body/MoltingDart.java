package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Molting</b> — the dart sheds a {@linkplain MoltingHusk husk} of the struck creature, then reacts depending on
 * who was hit:
 * <ul>
 * <li><b>Mob:</b> nearby mobs targeting the victim switch to the husk, and same-species mobs nearby gather
 *     around it.</li>
 * <li><b>Player:</b> nearby <i>hostile</i> mobs are lured to the husk for a configured time.</li>
 * </ul>
 * In every case the struck entity gets the <b>Soft Skin</b> debuff — amplified incoming damage.
 */
public final class MoltingDart extends DartBehavior {

    /** Visual key set on entities with the Soft Skin effect. */
    public static final String VISUAL = "fwip:new_skin";
    /** State id for a mob gathering around a husk. */
    public static final String GATHER_ID = "fwip:molting_gather";
    /** Hold id used while a mob is gathering. */
    private static final String GATHER_HOLD = "fwip:molting_gather";

    // ---- registry entries ------------------------------------------------------------------------

    public static final RegistryEntry<EntityType<?>, EntityType<MoltingHusk>> HUSK = Reg.keyed(Registries.ENTITY_TYPE, "molted_husk", k -> EntityType.Builder
            .of(MoltingHusk::new, MobCategory.MISC).noLootTable().sized(0.6f, 1.8f).clientTrackingRange(10).build(k));
    /** Flakes thrown when a husk is shed. */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> HUSK_FLAKE = FwipParticles.simple("husk_flake");

    // ---- config ----------------------------------------------------------------------------------

    private final ConfigSpec.Builder husk = cfg.section("husk");
    private final ConfigValue.Int huskTicks = husk.ticks("huskDuration", 300);
    private final ConfigValue.Dbl huskHealth = husk.health("huskHealth", 1);
    private final ConfigValue.Bool lureSwitch = husk.bool("attackersSwitchToHusk", true);
    private final ConfigValue.Dbl lureRadius = husk.blocks("lureRadius", 48);
    private final ConfigSpec.Builder group = cfg.section("group");
    private final ConfigValue.Bool gathers = group.bool("groupGathers", true);
    private final ConfigValue.Dbl groupRadius = group.blocks("groupRadius", 16);
    private final ConfigValue.Int gatherTicks = group.ticks("gatherDuration", 100);
    private final ConfigSpec.Builder soft = cfg.section("soft_skin");
    private final ConfigValue.Int softTicks = soft.ticks("softSkinDuration", 200);
    /**
     * A multiplier added to 1, so 0.5 means 50% more damage taken; limited to 0 through 16.
     */
    private final ConfigValue.Dbl softBonus = soft.number("softSkinDamageBonus", 0.5, 0, 16, ConfigValue.Unit.MULTIPLIER);
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Dbl playerHostileRadius = players.blocks("playerHostileRadius", 16);
    private final ConfigValue.Int playerLureTicks = players.ticks("playerLureDuration", 100);
    private final ConfigValue.Int playerSoftTicks = players.ticks("playerSoftSkinDuration", 100);
    private final ConfigValue.Dbl playerSoftBonus = players.number("playerSoftSkinDamageBonus", 0.25, 0, 16, ConfigValue.Unit.MULTIPLIER);
    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int flakesHit = fx.integer("crumbleFlakes", 40, 0, 400);
    private final ConfigValue.Bool shedSound = fx.bool("shedSound", true);

    // ---- runtime ---------------------------------------------------------------------------------

    /** The live instance, reachable through {@link #get()}. */
    private static @Nullable MoltingDart instance;

    public MoltingDart() {
        super(DartTypes.MOLTING);
        registerEffect(MobEffectCategory.HARMFUL, 0xF2A7B6);
        // The latest constructed instance is the one get() returns.
        instance = this;
        // The husk is pinned in place: no movement, no knockback.
        FwipRegistry.INSTANCE.registerAttributes(HUSK, () -> Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1).add(Attributes.MOVEMENT_SPEED, 0).add(Attributes.KNOCKBACK_RESISTANCE, 1));

        // Gather state codec: husk id, end time and ring slot.
        MapCodec<GatherState> codec = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.fieldOf("husk").forGetter(s -> s.husk),
                Codec.LONG.fieldOf("until").forGetter(s -> s.until),
                Codec.INT.optionalFieldOf("slot", 0).forGetter(s -> s.slot))
                .apply(i, (u, l, slot) -> new GatherState(u, l, slot)));
        // Slot is optional when decoding and defaults to 0.
        DartStates.register(GATHER_ID, codec);

        // Soft Skin: an affected entity takes amplified incoming damage.
        FwipServerHooks.onHurt((target, source, amount) -> {
            // Non-positive damage and entities without Soft Skin pass through unchanged.
            if (amount <= 0 || !target.hasEffect(holder())) return amount;
            double bonus = target instanceof Player ? playerSoftBonus.d() : softBonus.d();
            // For example, 10 damage with bonus 0.5 becomes 15; with the player bonus 0.25 it
            // becomes 12.5.
            return (float) (amount * (1 + bonus));
        });

        // The lure: a lured mob that tries to target the real victim is redirected to the husk.
        FwipServerHooks.onChangeTarget((mob, proposed) -> {
            if (!(mob instanceof Mob m) || lures.isEmpty()) return proposed;
            Lure l = lures.get(m);
            if (l == null) return proposed;
            // Stale lures are also dropped here, not only in tickLures.
            if (!l.husk.isAlive() || m.level().getGameTime() > l.until) {
                lures.remove(m);
                return proposed;
            }
            // Only a switch back to the real victim is redirected; other targets pass.
            if (proposed == l.husk || proposed == null || l.realTarget == null || !proposed.getUUID().equals(l.realTarget)) return proposed;
            return l.husk;
        });
        // Both maps are keyed by identity and hold strong references, so a leaving mob must be
        // removed here.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof Mob m) {
                lures.remove(m);
                gatherGoals.remove(m);
            }
        });
        FwipServerHooks.onLevelTick(this::tickLures);
    }

    public static @Nullable MoltingDart get() {
        return instance;
    }

    /** A lured mob's husk, its real victim and the time the lure ends. */
    private record Lure(MoltingHusk husk, @Nullable UUID realTarget, long until) {}

    /** lured mob → its lure */
    private final Map<Mob, Lure> lures = new IdentityHashMap<>();
    /** gathering mob → the goal added to it */
    private final Map<Mob, GatherGoal> gatherGoals = new IdentityHashMap<>();
    private @Nullable Holder<MobEffect> cachedHolder;

    /**
     * Caches the first effectHolder() result for the later calls.
     */
    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    /** flake count for a hit, otherwise half of it (at least one) */
    int flakeCount(boolean hit) {
        // For example, 40 flakes gives 40 on a hit, otherwise 20. A setting of 0 or 1 still gives
        // 1 when not a hit.
        return hit ? flakesHit.i() : Math.max(1, flakesHit.i() / 2);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Dead targets and husks never shed a husk.
        if (!t.isAlive() || t instanceof MoltingHusk) return;
        ServerLevel level = hit.level();

        boolean player = t instanceof Player;
        // Players get a duration scaled for them; mobs use the hit's duration.
        int life = player ? DartHit.scaledDuration(t, huskTicks.i()) : hit.duration(huskTicks.i());
        MoltingHusk husk = shed(level, t, life);
        if (husk == null) return;

        if (player) {
            long until = level.getGameTime() + playerLureTicks.i();
            AABB box = t.getBoundingBox().inflate(playerHostileRadius.d());
            if (lureSwitch.on()) {
                // Player hits lure every hostile mob in range, whatever it was targeting.
                for (Mob m : level.getEntitiesOfClass(Mob.class, box, m -> m instanceof Enemy && m.isAlive() && m != husk)) {
                    lure(m, husk, t, until);
                }
            }
            t.addEffect(new MobEffectInstance(holder(), playerSoftTicks.i(), 0), hit.shooter());
        } else {
            // Mobs targeting the victim switch to the husk; same-species mobs gather around it.
            AABB lureBox = t.getBoundingBox().inflate(lureRadius.d());
            if (lureSwitch.on()) {
                for (Mob m : level.getEntitiesOfClass(Mob.class, lureBox, m -> m.isAlive() && m != t && m != husk && m.getTarget() == t)) {
                    // Long.MAX_VALUE never passes the time check, so this lure ends only when the
                    // husk dies or the mob dies or leaves.
                    lure(m, husk, t, Long.MAX_VALUE);
                }
            }
            // Gather end time is fixed once for the whole group.
            long until = level.getGameTime() + hit.duration(gatherTicks.i());
            AABB groupBox = t.getBoundingBox().inflate(groupRadius.d());
            int slot = 0;
            if (gathers.on()) {
                // The husk has its own entity type, so it never matches. Each gatherer takes the
                // next slot.
                for (Mob m : level.getEntitiesOfClass(Mob.class, groupBox, m -> m.isAlive() && m != t && m.getType() == t.getType())) {
                    startGather(m, husk, until, slot++);
                }
            }
            t.addEffect(new MobEffectInstance(holder(), hit.duration(softTicks.i()), 0), hit.shooter());
        }
    }

    /** Spawns a husk copied from {@code t} and plays the shed sound and flake burst. */
    public @Nullable MoltingHusk shed(ServerLevel level, LivingEntity t, int life) {
        MoltingHusk husk = HUSK.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        // Creation can fail; the caller then skips luring and Soft Skin.
        if (husk == null) return null;
        husk.copyFrom(t);
        // Lifetime is at least one tick, even when the scaled duration is zero or negative.
        husk.setLifetime(Math.max(1, life));
        AttributeInstance mh = husk.getAttribute(Attributes.MAX_HEALTH);
        // Max health is registered as 1, so the base value is raised first. Otherwise setHealth
        // would clamp to the old maximum. Both are floored at 1.
        if (mh != null) mh.setBaseValue(Math.max(1, huskHealth.d()));
        husk.setHealth((float) Math.max(1, huskHealth.d()));
        level.addFreshEntity(husk);
        if (shedSound.on()) {
            // Pitch varies between 0.9 and 1.1.
            level.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.MOLTING_SHED.get(), SoundSource.NEUTRAL, 1f,
                    0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
        // the impact flake burst
        level.sendParticles(HUSK_FLAKE.get(), t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 12,
                t.getBbWidth() * 0.4, t.getBbHeight() * 0.3, t.getBbWidth() * 0.4, 0.02);
        return husk;
    }

    private void lure(Mob m, MoltingHusk husk, LivingEntity real, long until) {
        // Replaces any earlier lure on the same mob.
        lures.put(m, new Lure(husk, real.getUUID(), until));
        m.setTarget(husk);
        // Sets both the goal target and the brain memory so both AI systems attack the husk.
        m.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, husk);
    }

    /** ends lures that can't hold (dead husk, expired window, dead mob); keeps the rest aimed at the husk */
    private void tickLures(ServerLevel level) {
        if (lures.isEmpty()) return;
        long now = level.getGameTime();
        // Finished mobs are collected and removed after the loop so the map isn't changed
        // mid-iteration.
        List<Mob> done = null;
        for (var en : lures.entrySet()) {
            Mob m = en.getKey();
            // The lure map spans all levels; each level's tick only handles its own mobs.
            if (m.level() != level) continue;
            Lure l = en.getValue();
            if (!l.husk.isAlive() || now > l.until || !m.isAlive()) {
                if (done == null) done = new ArrayList<>();
                done.add(m);
                continue;
            }
            // Still held: if the mob went back to the real victim, point it at the husk again.
            if (m.getTarget() != l.husk && m.getTarget() != null && l.realTarget != null && m.getTarget().getUUID().equals(l.realTarget)) {
                m.setTarget(l.husk);
                m.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, l.husk);
            }
        }
        if (done != null) {
            for (Mob m : done) {
                Lure l = lures.remove(m);
                // Clears the target only if the mob is still aimed at the husk, so a target picked
                // since is kept.
                if (l != null && m.getTarget() == l.husk) {
                    m.setTarget(null);
                    m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                }
            }
        }
    }

    /** called when a husk is gone: ends its lures and clears targets still pointing at it */
    void huskGone(MoltingHusk husk) {
        // Iterates a copy because entries are removed inside the loop.
        for (var en : new ArrayList<>(lures.entrySet())) {
            if (en.getValue().husk == husk) {
                Mob m = en.getKey();
                lures.remove(m);
                if (m.getTarget() == husk) {
                    m.setTarget(null);
                    m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                }
            }
        }
    }

    /** is {@code m} currently lured to {@code husk}? */
    public boolean isLuredTo(Mob m, MoltingHusk husk) {
        Lure l = lures.get(m);
        return l != null && l.husk == husk;
    }

    // ---- group gather ----------------------------------------------------------------------------

    private void startGather(Mob m, MoltingHusk husk, long until, int slot) {
        DartDataManager.putState(m, new GatherState(husk.getUUID(), until, slot));
        // The mob may not attack while it gathers.
        MobControl.hold(m, GATHER_HOLD, MobControl.Hold.NO_ATTACK);
        addGatherGoal(m);
    }

    /** one gather tick; false → the gather is over */
    private boolean gather(ServerLevel level, Mob m, GatherState st) {
        Entity e = level.getEntity(st.husk);
        // The husk is found by UUID in this level. A missing, dead or unloaded husk, or a passed
        // end time, ends the gather.
        if (!(e instanceof MoltingHusk husk) || !husk.isAlive() || level.getGameTime() > st.until) {
            endGather(m);
            return false;
        }
        // Re-applies the hold if it was released elsewhere. The goal map is not saved with the
        // state, so re-adding here restores the goal after a reload.
        if (!MobControl.isHeld(m, GATHER_HOLD)) MobControl.hold(m, GATHER_HOLD, MobControl.Hold.NO_ATTACK);
        addGatherGoal(m);
        // Stand in a ring around the husk (slot-spread so a gaggle doesn't stack on one point).
        double ring = husk.getBbWidth() * 0.5 + m.getBbWidth() * 0.5 + 1.0;
        // 2.39996 rad is about the golden angle, so each new slot lands far from earlier ones.
        // Slot 0 sits at the husk offset, slot 1 about 137° further, slot 2 about 275°. The
        // husk-UUID term adds 0 to 6.375 rad, so different husks rotate their rings differently.
        double a = st.slot * 2.39996 + (st.husk.getLeastSignificantBits() & 0xFF) / 40.0;
        Vec3 spot = new Vec3(husk.getX() + Math.cos(a) * ring, husk.getY(), husk.getZ() + Math.sin(a) * ring);
        m.getLookControl().setLookAt(husk, 30f, 30f);
        // Squared distance, so this counts as arrived within about 0.77 blocks of the spot.
        if (m.position().distanceToSqr(spot) > 0.6) {
            // Repaths only every 10 ticks or once the last path finishes, not on every tick.
            if (m.tickCount % 10 == 0 || m.getNavigation().isDone()) m.getNavigation().moveTo(spot.x, spot.y, spot.z, 1);
            // Sets both navigation and WALK_TARGET so goal-driven and brain-driven mobs both head
            // for the spot.
            m.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(spot, 1f, 0));
        } else {
            m.getNavigation().stop();
            m.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
        m.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(husk, true));
        return true;
    }

    private void endGather(Mob m) {
        MobControl.release(m, GATHER_HOLD);
        GatherGoal g = gatherGoals.remove(m);
        if (g != null) m.getGoalSelector().removeGoal(g);
        m.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    private void addGatherGoal(Mob m) {
        // One goal per mob; repeated calls do nothing.
        if (gatherGoals.containsKey(m)) return;
        GatherGoal g = new GatherGoal();
        gatherGoals.put(m, g);
        // Priority 0 with MOVE, LOOK and JUMP flags blocks the mob's other goals that use those
        // flags.
        m.getGoalSelector().addGoal(0, g);
    }

    /** always-active goal that claims the move, look and jump flags while gathering */
    private static final class GatherGoal extends Goal {
        GatherGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Never ends on its own; endGather removes it from the selector.
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return true;
        }
    }

    public boolean isGathering(LivingEntity e) {
        return DartDataManager.state(e, GATHER_ID, GatherState.class) != null;
    }

    // ---- effect callbacks ------------------------------------------------------------------------

    @Override
    public boolean effectTicksEvery(int tick, int amplifier) {
        // Effect callbacks run every 10 ticks.
        return tick % 10 == 0;
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // Re-sets the visual each effect tick so it stays shown while the effect lasts.
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL);
    }

    @Override
    public int defaultDuration() {
        return softTicks.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Amplifier is always 0; the damage bonus comes from config, not from stacks.
        target.addEffect(new MobEffectInstance(holder(), ticks, 0), shooter);
    }

    /** Per-mob gather state: husk id, end time and ring slot. */
    public final class GatherState implements DartDataManager.TickingState {
        final UUID husk;
        final long until;
        final int slot;

        GatherState(UUID husk, long until, int slot) {
            this.husk = husk;
            this.until = until;
            this.slot = slot;
        }

        @Override
        public String stateId() {
            return GATHER_ID;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            // Hosts that aren't mobs end the state at once.
            return host instanceof Mob m && gather(level, m, this);
        }
    }
}
