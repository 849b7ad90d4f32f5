package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ink darts obscure. Wherever the dart strikes, mob or terrain, it bursts into an ink cloud; underwater
 * the cloud is larger and lasts longer.
 *
 * <h2>The occlusion</h2>
 * Two hooks from {@link FwipServerHooks} do the work: {@code onChangeTarget} refuses a new target whose
 * line of sight from the mob passes through a cloud, and a per-level tick scan makes mobs near a cloud
 * drop a target they already hold once a cloud blocks it, by clearing {@code setTarget} and erasing the
 * {@code ATTACK_TARGET} brain memory. Players standing inside a cloud are blinded, and the blindness
 * outlasts leaving the cloud by a configurable number of ticks.
 *
 * <h2>Cost</h2>
 * Acquisition costs nothing while a level has no clouds. The scan costs one box query per cloud,
 * inflated by {@code sightCheckRange}; lowering that range trades occlusion reach for speed.
 */
public final class InkDart extends DartBehavior {
    /**
     * With an update interval of Integer.MAX_VALUE, position updates are effectively never resent
     * after spawn.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<InkCloud>> CLOUD = Reg.keyed(Registries.ENTITY_TYPE, "ink_cloud",
                    key -> EntityType.Builder.of(InkCloud::new, MobCategory.MISC).noLootTable().noSummon()
                            .sized(6.0f, 6.0f).clientTrackingRange(10).updateInterval(Integer.MAX_VALUE).build(key));
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> INK = FwipParticles.simple("ink_blot");

    private final ConfigSpec.Builder cloud = cfg.section("cloud");
    private final ConfigValue.Dbl radius = cloud.blocks("cloudRadius", 3.0);
    private final ConfigValue.Int ticks = cloud.ticks("cloudDuration", 100);
    private final ConfigValue.Dbl waterRadius = cloud.blocks("underwaterCloudRadius", 5.0);
    private final ConfigValue.Int waterTicks = cloud.ticks("underwaterCloudDuration", 160);
    private final ConfigValue.Bool blocksSight = cloud.bool("blocksSight", true);
    private final ConfigValue.Dbl sightRange = cloud.blocks("sightCheckRange", 48.0);

    private final ConfigValue.Bool blinds = cfg.section("players").bool("blindsPlayers", true);
    private final ConfigValue.Int blindAfter = cfg.section("players").ticks("blindnessAfterLeaving", 20);
    private final ConfigValue.Bool burstSound = cfg.section("feedback").bool("burstSound", true);

    /** Live clouds per level, compared by identity. */
    private final Map<ServerLevel, Set<InkCloud>> clouds = new IdentityHashMap<>();

    public InkDart() {
        super(DartTypes.INK);
        // The acquisition gate: a proposed target hidden behind a cloud is replaced by no target.
        FwipServerHooks.onChangeTarget((mob, proposed) -> {
            // Null proposals and non-server levels pass straight through. Only a target the ink
            // hides is turned into no target.
            if (proposed == null || !(mob.level() instanceof ServerLevel) || !blocked(mob, proposed)) {
                return proposed;
            }
            return null;
        });
        FwipServerHooks.onLevelTick(this::tick);
        // Levels are keys by identity, so the sets for a stopped server's levels are dropped
        // rather than kept.
        FwipServerHooks.onServerStopped(s -> clouds.clear());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        burst(hit.level(), hit.pos());
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // Back the point off the struck face, further for a floor than for a wall, so the cloud sits
        // above the surface rather than in it.
        double lift = hit.isFloor() ? 1.0 : 0.3;
        // The point is offset along the struck face's normal. A floor hit at y=64.0 puts the cloud
        // at y=65.0, and a wall hit puts it 0.3 blocks out.
        burst(hit.level(), hit.location().add(Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(lift)));
        return BlockOutcome.STICK;
    }

    public @Nullable InkCloud burst(ServerLevel level, Vec3 at) {
        // Water is judged at the block holding the burst point, and it picks both the underwater
        // radius and the underwater duration.
        boolean water = level.getFluidState(BlockPos.containing(at)).is(FluidTags.WATER);
        InkCloud cloud = CLOUD.get().create(level, EntitySpawnReason.TRIGGERED);
        // With no cloud there is no sound and no particles.
        if (cloud == null) {
            return null;
        }
        cloud.setup((float) (water ? waterRadius.d() : radius.d()), water ? waterTicks.i() : ticks.i(), water);
        cloud.setPos(at.x, at.y, at.z);
        level.addFreshEntity(cloud);
        // Registered at once so the acquisition gate sees the cloud before its first tick.
        register(level, cloud);

        if (burstSound.on()) {
            // Pitch ranges from 0.8 to 1.0.
            level.playSound(null, at.x, at.y, at.z, FwipSounds.INK_BURST.get(), SoundSource.NEUTRAL,
                    1.1f, 0.8f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
        // 40 particles, spread 0.5 on each axis, at speed 0.25.
        level.sendParticles(INK.get(), at.x, at.y, at.z, 40, 0.5, 0.5, 0.5, 0.25);
        return cloud;
    }

    void register(ServerLevel level, InkCloud cloud) {
        // This is an identity set, so registering the same cloud again, as the cloud does every
        // tick, adds nothing.
        clouds.computeIfAbsent(level, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(cloud);
    }

    void unregister(ServerLevel level, InkCloud cloud) {
        Set<InkCloud> s = clouds.get(level);
        if (s != null) {
            // An emptied set stays in the map. Readers treat an empty set the same as an absent
            // one.
            s.remove(cloud);
        }
    }

    public List<InkCloud> cloudsIn(ServerLevel level) {
        Set<InkCloud> s = clouds.get(level);
        // Returns a copy, so callers can't change the registry and don't see later additions or
        // removals.
        return s == null ? List.of() : List.copyOf(s);
    }

    // ---- the occlusion, shared with the per-tick scan and the acquisition gate ----

    /** Where a mob looks from: its eyes. */
    private static Vec3 eye(Entity e) { return e.getEyePosition(); }

    /** Where a target is looked at: the centre of its box. */
    private static Vec3 body(Entity e) { return e.getBoundingBox().getCenter(); }

    /** Whether an entity's box reaches into the cloud's sphere. */
    static boolean inside(Entity e, InkCloud c) {
        return SporeDart.inside(e.getBoundingBox(), c.center(), c.radius());
    }

    /** Whether the segment from a to b passes within r of c. */
    static boolean through(Vec3 a, Vec3 b, Vec3 c, double r) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // t is the projection of c onto the segment, clamped to [0,1] so the nearest point stays
        // between a and b. A segment shorter than about 3e-5 is treated as the point a.
        double t = len2 < 1e-09 ? 0.0 : Math.max(0.0, Math.min(1.0, c.subtract(a).dot(ab) / len2));
        // Squared distances avoid a root. For a=(0,0,0), b=(10,0,0), c=(5,2,0): t=0.5, the nearest
        // point is (5,0,0) and the distance squared is 4, so the line is blocked for r of 2 or
        // more.
        return a.add(ab.scale(t)).distanceToSqr(c) <= r * r;
    }

    /**
     * Whether this mob's line of sight to that target is broken by ink: the mob stands inside a live
     * cloud, or the line from its eyes to the target's body passes through one.
     */
    public boolean blocked(LivingEntity mob, LivingEntity target) {
        if (!isEnabled() || !blocksSight.on() || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        Set<InkCloud> s = clouds.get(level);
        if (s == null || s.isEmpty()) {
            return false;
        }
        Vec3 a = eye(mob);
        Vec3 b = body(target);
        for (InkCloud c : s) {
            // Removed clouds may linger until the level tick prunes them, so they are skipped. A
            // mob inside a cloud counts as blocked wherever its target is.
            if (!c.isRemoved() && (inside(mob, c) || through(a, b, c.center(), c.radius()))) {
                return true;
            }
        }
        return false;
    }

    private void tick(ServerLevel level) {
        Set<InkCloud> s = clouds.get(level);
        if (s == null || s.isEmpty()) {
            return;
        }
        // Copied because removed clouds are pruned from s during this loop.
        List<InkCloud> all = new ArrayList<>(s);
        // Cloud boxes can overlap, so a mob may turn up near several clouds in the same tick; each mob
        // is decided once.
        Set<Mob> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (InkCloud c : all) {
            if (c.isRemoved()) {
                s.remove(c);
                continue;
            }
            double r = c.radius();
            double probe = r + sightRange.d();
            // The box half-width is radius plus sightCheckRange. For example, 3 + 48 gives a
            // 102-block cube around the centre, and only mobs in it are scanned.
            AABB near = new AABB(c.center(), c.center()).inflate(probe);
            for (Mob m : level.getEntitiesOfClass(Mob.class, near, LivingEntity::isAlive)) {
                // blocked already tests every cloud in the level, so checking the same mob a
                // second time would give the same answer.
                if (!checked.add(m)) {
                    continue;
                }
                LivingEntity t = targetOf(m);
                if (t == null) {
                    continue;
                }
                if (blocked(m, t)) {
                    // Only a mob that holds a target, as a plain target or in memory, reaches
                    // here.
                    loseTarget(m);
                }
            }
            for (Player p : level.players()) {
                if (!blinds.on() || p.isSpectator() || !inside(p, c)) {
                    continue;
                }
                MobEffectInstance b = p.getEffect(MobEffects.BLINDNESS);
                // One tick more than the configured delay. For example, 20 gives 21 ticks,
                // refreshed every tick while inside, so blindness runs out about 20 ticks after
                // leaving.
                int want = blindAfter.i() + 1;
                // This only lengthens blindness. A longer one from elsewhere is never cut short,
                // and a player inside two clouds gets at most one refresh per tick.
                if (b == null || b.getDuration() < want) {
                    // Not ambient, no particles, icon shown.
                    p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, want, 0, false, false, true));
                }
            }
        }
    }

    /** The mob's current target, falling back to the {@code ATTACK_TARGET} brain memory. */
    static @Nullable LivingEntity targetOf(Mob m) {
        LivingEntity t = m.getTarget();
        if (t != null) {
            return t;
        }
        Optional<LivingEntity> brain = m.getBrain().getMemoryInternal(MemoryModuleType.ATTACK_TARGET);
        // A null Optional from the brain is treated the same as an empty one.
        return brain != null && brain.isPresent() ? brain.get() : null;
    }

    /** Makes a mob drop its target, both the plain target and the {@code ATTACK_TARGET} memory. */
    static void loseTarget(Mob m) {
        if (m.getTarget() != null) {
            m.setTarget(null);
        }
        // Erased even when getTarget was null, since a brain-driven mob may hold its target only
        // in memory.
        m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
    }
}
