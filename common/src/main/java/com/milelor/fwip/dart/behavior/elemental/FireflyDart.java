/*
 * Gives a mob hit by this dart a neutral effect, and that effect decides how long a FireflySwarm
 * follows the mob; a dart that hits a block instead leaves a hovering swarm that lights the spot.
 * effectAdded spawns the following swarm if none is found near the host, and effectEnded tells it
 * to leave. Each swarm's server tick calls swarmTick, which keeps the swarm on its host or keeps
 * its light, scans for invisible entities to reveal, and plays a hum. Revealed entities are kept
 * with an expiry game time, and lapseReveals, hooked to every level tick, clears the expired ones.
 */
package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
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
import com.milelor.fwip.world.LightTrail;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class FireflyDart extends DartBehavior {

    public static final String VISUAL_SWARM = "fwip:firefly_swarm";
    public static final String VISUAL_REVEALED = "fwip:revealed";

    /**
     * The entity type for both kinds of swarm: a 1.2 by 1.0 box, tracked within 8 chunks and
     * updated every 2 ticks, with no loot and no summoning by command.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<FireflySwarm>> SWARM =
        Reg.keyed(Registries.ENTITY_TYPE, "firefly_swarm", key ->
            EntityType.Builder.of(FireflySwarm::new, MobCategory.MISC)
                .noLootTable()
                .noSummon()
                .sized(1.2f, 1.0f)
                .clientTrackingRange(8)
                .updateInterval(2)
                .build(key));

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> GLINT =
        FwipParticles.simple("firefly_glint");

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    /**
     * Default is 400 ticks (20 seconds); fireflies is limited to 1 to 32.
     */
    private final ConfigValue.Int    followTicks = onMob.ticks("swarmDuration", 20 * 20);
    private final ConfigValue.Int    fireflies   = onMob.integer("fireflies", 8, 1, 32);
    private final ConfigValue.Dbl    missChance  = onMob.chance("missChance", 0.20);

    private final ConfigSpec.Builder reveal = cfg.section("reveal");
    private final ConfigValue.Bool reveals        = reveal.bool("revealsInvisible", true);
    private final ConfigValue.Dbl  revealRadius   = reveal.blocks("revealRadius", 12);
    private final ConfigValue.Int  revealEvery    = reveal.ticks("revealInterval", 10);

    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Bool hovers      = onBlock.bool("hoversOnBlock", true);
    private final ConfigValue.Int  hoverTicks  = onBlock.ticks("blockSwarmDuration", 30 * 20);
    private final ConfigValue.Int  lightLevel  = onBlock.integer("lightLevel", 10, 0, 15);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    private final ConfigValue.Int  humEvery = fx.ticks("humInterval", 70);
    private final ConfigValue.Bool hums     = fx.bool("hums", true);

    /**
     * Filled on first use by holder() so that effectHolder() is only resolved once.
     */
    private @Nullable Holder<MobEffect> cachedHolder;

    /**
     * Keyed by object identity, with the game time until which each entity stays revealed; entries
     * are held until lapseReveals drops them.
     */
    private final Map<LivingEntity, Long> revealed = new IdentityHashMap<>();

    public FireflyDart() {
        super(DartTypes.FIREFLY);
        registerEffect(MobEffectCategory.NEUTRAL, 0xD8E84A);
        // missChance is read each time the supplier runs, so a config change takes effect without
        // re-registering.
        SwarmSwat.register(entity -> entity.hasEffect(holder()), entity -> missChance.d());
        FwipServerHooks.onLevelTick(this::lapseReveals);
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return GLINT.get(); }

    Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) cachedHolder = h = effectHolder();
        return h;
    }

    @Override public void onHitEntity(DartHit hit) {
        LivingEntity victim = hit.target();
        int ticks = hit.duration(followTicks.i());

        MobEffectInstance current = victim.getEffect(holder());
        // Only a longer duration replaces the current effect, so a second hit never shortens it:
        // with 300 ticks left, a 400-tick hit replaces it, but with 500 left it is kept. Amplifier
        // 0, not ambient, no particles, icon shown.
        if (current == null || current.getDuration() < ticks)
            victim.addEffect(new MobEffectInstance(holder(), ticks, 0, false, false, true),
                hit.shooter());

        // Credits the host's active swarm to the latest shooter; with no shooter, the previous
        // owner is kept.
        FireflySwarm swarm = swarmOf(hit.level(), victim);
        if (swarm != null) swarm.ownerId = hit.shooter() == null ? swarm.ownerId : hit.shooter().getUUID();

        if (hums.on())
            hit.level().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                FwipSounds.FIREFLY_HUM.get(), SoundSource.NEUTRAL, 0.8f, 1.1f);
    }

    @Override public void effectAdded(LivingEntity entity, int amplifier) {
        // Swarms are only spawned on the server.
        if (!(entity.level() instanceof ServerLevel level)) return;
        DartDataManager.setVisual(entity, VISUAL_SWARM, 1);
        // Prevents a second swarm when the effect is added again while one already follows this
        // host.
        if (swarmOf(level, entity) != null) return;

        FireflySwarm swarm = SWARM.get().create(level, EntitySpawnReason.TRIGGERED);
        if (swarm == null) return;
        swarm.follow(entity, fireflies.i(), null);
        level.addFreshEntity(swarm);
    }

    /**
     * Goes through effectAdded, whose swarmOf check keeps a resumed effect from adding a duplicate
     * swarm.
     */
    @Override public void effectResumed(LivingEntity entity, int amplifier) { effectAdded(entity, amplifier); }

    @Override public void effectEnded(ServerLevel level, LivingEntity entity) {
        DartDataManager.clearVisual(entity, VISUAL_SWARM);
        FireflySwarm swarm = swarmOf(level, entity);
        if (swarm != null) swarm.leave();
    }

    /**
     * Returns the first swarm within the host's box inflated by 4 blocks whose hostId matches and
     * whose mode is neither 3 nor 1, or null; a swarm farther away than that is not found.
     */
    static @Nullable FireflySwarm swarmOf(ServerLevel level, LivingEntity host) {
        for (FireflySwarm swarm : level.getEntitiesOfClass(FireflySwarm.class,
            host.getBoundingBox().inflate(4)))
            if (swarm.mode() != 3 && swarm.mode() != 1
                && host.getUUID().equals(swarm.hostId)) return swarm;
        return null;
    }

    /**
     * Called on each server tick of a FireflySwarm. Mode 0 follows a host, and any other mode
     * keeps a LightTrail light at the swarm's block at lightLevel.
     */
    void swarmTick(ServerLevel level, FireflySwarm swarm) {
        if (swarm.mode() == 0) {
            LivingEntity host = swarm.host();
            // Covers a host that died, was unloaded or lost the effect without effectEnded having
            // reached this swarm.
            if (host == null || !host.isAlive() || !host.hasEffect(holder())) {
                swarm.leave();
                return;
            }
            swarm.stayOnHost(host);
        } else LightTrail.keep(level, swarm, BlockPos.containing(swarm.position()), lightLevel.i());

        // Math.max(1, …) avoids modulo by zero if the interval is configured as 0; with 10, reveal
        // runs at ages 0, 10, 20 and so on.
        if (reveals.on() && swarm.age() % Math.max(1, revealEvery.i()) == 0) reveal(level, swarm);

        int period = Math.max(1, humEvery.i());
        // Offsetting by the entity id staggers the swarms: with period 70 and id 100, 100 & 31 is
        // 4, so that swarm hums at ages 4, 74, 144 and so on. Pitch ranges from 0.9 to 1.15.
        if (swarm.age() % period == (swarm.getId() & 31) % period && hums.on())
            level.playSound(null, swarm.getX(), swarm.getY(), swarm.getZ(),
                FwipSounds.FIREFLY_HUM.get(), SoundSource.NEUTRAL, 0.35f,
                0.9f + FwipRandom.get(level).nextFloat() * 0.25f);
    }

    void reveal(ServerLevel level, SwarmEntity swarm) {
        double radius = revealRadius.d();
        Vec3 center = swarm.position();
        // The reveal lasts past the next scan: with an interval of 10 it holds for 25 ticks, so an
        // entity that stays in range is never let go between scans.
        long until = level.getGameTime() + revealEvery.i() * 2L + 5;
        RandomSource rnd = FwipRandom.get(level);
        // The box query is trimmed to a sphere by the squared-distance test, and only living,
        // non-spectator invisible entities qualify.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(center, center).inflate(radius), candidate ->
                candidate.isInvisible() && candidate.isAlive() && !candidate.isSpectator()
                    && candidate.distanceToSqr(center) <= radius * radius)) {
            revealed.put(entity, until);
            // The visual is only written when it is not already set.
            if (DartDataManager.visual(entity, VISUAL_REVEALED) == 0)
                DartDataManager.setVisual(entity, VISUAL_REVEALED, 1);

            AABB box = entity.getBoundingBox();
            // Six glints per entity, each on the surface of its bounding box: a random point
            // inside the box is pushed out to the min or max face of one randomly chosen axis.
            for (int i = 0; i < 6; i++) {
                double particleX = box.minX + rnd.nextDouble() * box.getXsize();
                double particleY = box.minY + rnd.nextDouble() * box.getYsize();
                double particleZ = box.minZ + rnd.nextDouble() * box.getZsize();
                switch (rnd.nextInt(3)) {
                    case 0 -> particleX = rnd.nextBoolean() ? box.minX : box.maxX;
                    case 1 -> particleZ = rnd.nextBoolean() ? box.minZ : box.maxZ;
                    default -> particleY = rnd.nextBoolean() ? box.minY : box.maxY;
                }
                level.sendParticles(GLINT.get(), particleX, particleY, particleZ,
                    1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Runs on every level tick but only does work every 5 game ticks. Entries from other levels
     * are skipped here and are handled when their own level ticks. An entry is dropped, and its
     * visual cleared, once it has expired, or its entity is removed or no longer invisible.
     */
    private void lapseReveals(ServerLevel level) {
        if (revealed.isEmpty() || level.getGameTime() % 5 != 0) return;
        long now = level.getGameTime();
        revealed.entrySet().removeIf(entry -> {
            LivingEntity entity = entry.getKey();
            if (entity.level() != level) return false;
            if (entry.getValue() > now && !entity.isRemoved() && entity.isInvisible()) return false;
            DartDataManager.clearVisual(entity, VISUAL_REVEALED);
            return true;
        });
    }

    /**
     * Stays true until lapseReveals drops the entry, which can be up to 5 ticks after it expires.
     */
    public boolean isRevealed(LivingEntity entity) { return revealed.containsKey(entity); }

    @Override public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        // Moves the spawn point 0.6 blocks out along the hit face and 0.4 up; a hit on a top face
        // puts the swarm 1.0 above the hit point.
        Vec3 spawn = hit.location()
            .add(Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(0.6))
            .add(0, 0.4, 0);
        // With hovering off the dart still sticks, but no swarm or hum is made.
        if (!hovers.on()) return BlockOutcome.STICK;

        FireflySwarm swarm = SWARM.get().create(level, EntitySpawnReason.TRIGGERED);
        if (swarm != null) {
            swarm.hover(spawn, fireflies.i(), hoverTicks.i(),
                hit.shooter() == null ? null : hit.shooter().getUUID());
            level.addFreshEntity(swarm);
            // Sets the light right away instead of waiting for the swarm's first tick.
            LightTrail.keep(level, swarm, BlockPos.containing(spawn), lightLevel.i());
        }
        if (hums.on())
            level.playSound(null, spawn.x, spawn.y, spawn.z, FwipSounds.FIREFLY_HUM.get(),
                SoundSource.BLOCKS, 0.9f, 1.0f);
        return BlockOutcome.STICK;
    }

    @Override public int defaultDuration() { return followTicks.i(); }

    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter,
                                         int ticks, int stacks) {
        // Unlike onHitEntity, the current duration is not compared first, and stacks is not used;
        // ticks is raised to at least 1.
        target.addEffect(new MobEffectInstance(holder(), Math.max(1, ticks), 0, false, false, true),
            shooter);
    }
}
