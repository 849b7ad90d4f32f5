package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Hallucination Dart. Two casts of the same drug:
 * <ul>
 *   <li><b>On a mob it becomes a summoner.</b> While the effect holds it conjures a ring of
 *       {@link FigmentEntity illusions} — copies of hostiles that spawn where it stands — which
 *       it then attacks.</li>
 *   <li><b>On a player it makes you see things.</b> They get a short effect and a handful of fake
 *       hostiles shown around them.</li>
 * </ul>
 */
public final class HallucinationDart extends DartBehavior {

    /** S2C: one player hallucination — (player id, fake type raw id, position, (ticks, index, count), seed). */
    public static final Identifier FX_PLAYER_FAKE = Fwip.id("hallucination_fake");

    /**
     * This key ties together the set, has and clear calls for this mob's program.
     */
    private static final String PROGRAM = "fwip:hallucination";

    /** The registered instance, reached by the static helpers. */
    private static HallucinationDart instance;

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 160);
    private final ConfigValue.Dbl chaseSpeed = onMob.multiplier("chaseSpeed", 1D);
    private final ConfigValue.Int switchTicks = onMob.integer("targetSwitchTicks", 60, 1, 1200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder fig = cfg.section("figments");
    private final ConfigValue.Int figments = fig.integer("figments", 3, 0, 16);
    private final ConfigValue.Dbl spawnMin = fig.blocks("spawnDistanceMin", 4D);
    private final ConfigValue.Dbl spawnMax = fig.blocks("spawnDistanceMax", 6D);
    private final ConfigValue.Dbl orbit = fig.blocks("figmentOrbitRadius", 2.2D);
    private final ConfigValue.Int swingInterval = fig.integer("figmentSwingInterval", 28, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Bool biomeHostiles = fig.bool("biomeHostiles", true);
    private final ConfigValue.StrList fallback = fig.list("fallbackHostiles", List.of(
            "minecraft:zombie",
            "minecraft:skeleton",
            "minecraft:spider",
            "minecraft:creeper"));
    private final ConfigValue.Bool respawnFigments = fig.bool("replaceLostFigments", true);

    private final ConfigValue.Int puffCount = cfg.section("feedback").integer("puffParticles", 14, 0, 64);
    private final ConfigValue.Bool puffSound = cfg.section("feedback").bool("puffSound", true);

    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 100);
    private final ConfigValue.Int playerFakesMin = players.integer("playerFakesMin", 3, 0, 16);
    private final ConfigValue.Int playerFakesMax = players.integer("playerFakesMax", 5, 0, 16);
    private final ConfigValue.Dbl playerFakeDistance = players.blocks("playerFakeSpawnDistance", 10D);
    /** Movement speed of the illusions a player sees. */
    public final ConfigValue.Dbl playerFakeSpeed = players.number(
            "playerFakeSpeed", 0.11D, 0D, 2D, ConfigValue.Unit.BLOCKS_PER_TICK);
    /** Ticks between swings of the illusions a player sees. */
    public final ConfigValue.Int playerFakeSwingInterval = players.integer(
            "playerFakeSwingInterval", 24, 1, 1200, ConfigValue.Unit.TICKS);

    /** A mob's living illusions, keyed by identity. */
    private static final Map<LivingEntity, List<FigmentEntity>> FIGMENTS = new IdentityHashMap<>();

    /** Cache for "is this entity type living" so each type is probed only once. */
    private static final Map<EntityType<?>, Boolean> LIVING_TYPES = new HashMap<>();

    public HallucinationDart() {
        super(DartTypes.HALLUCINATION);
        registerEffect(MobEffectCategory.HARMFUL, 0x8F5AD6); // fevered violet
        instance = this;
        // A mob may not target a figment that belongs to another victim.
        FwipServerHooks.onChangeTarget((mob, proposed) ->
                proposed instanceof FigmentEntity f && !f.isVictim(mob) ? null : proposed);
        // Entries are dropped when the victim leaves the level, so the map does not hold removed
        // entities.
        FwipServerHooks.onEntityLeave((e, level) -> { if (e instanceof LivingEntity l) FIGMENTS.remove(l); });
        FwipServerHooks.onServerStopped(s -> FIGMENTS.clear());
    }

    /**
     * With no registered instance, these return the same values as the config defaults.
     */
    static int puffParticles() { return instance == null ? 14 : instance.puffCount.i(); }
    static double orbitRadius() { return instance == null ? 2.2D : instance.orbit.d(); }
    static int figmentSwingInterval() { return instance == null ? 28 : instance.swingInterval.i(); }
    public static @Nullable HallucinationDart get() { return instance; }

    /** True for a living entity with the effect running. */
    public static boolean hallucinates(LivingEntity e) {
        // The effect holder can be null before registration, so this is false then.
        return instance != null && instance.effectHolder() != null && e.hasEffect(instance.effectHolder());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        if (t instanceof ServerPlayer p) {
            applyToPlayer(p, hit.shooter());
            return;
        }
        t.addEffect(new MobEffectInstance(effectHolder(), hit.duration(duration.i()), 0), hit.shooter());
    }

    /**
     * Players get the effect for the player duration plus a burst of fake hostiles sent to their
     * client around them.
     */
    private void applyToPlayer(ServerPlayer p, @Nullable Entity shooter) {
        int d = playerDuration.i();
        // Players always get the fixed player duration at amplifier 0, and the same tick count is
        // sent to their client.
        p.addEffect(new MobEffectInstance(effectHolder(), d, 0), shooter);

        var r = FwipRandom.get(p.level());
        int lo = Math.min(playerFakesMin.i(), playerFakesMax.i());
        int hi = Math.max(playerFakesMin.i(), playerFakesMax.i());
        // The count is uniform over [lo, hi] inclusive. With min 3 and max 5, this is 3 +
        // nextInt(3), giving 3 to 5 fakes.
        int n = lo + (hi > lo ? r.nextInt(hi - lo + 1) : 0);
        var level = p.level();
        for (int i = 0; i < n; i++) {
            EntityType<?> type = randomHostile(level, p.blockPosition(), r);
            // spread around the player with a little jitter
            double a = ((i + r.nextDouble() * 0.6D) / Math.max(1, n)) * Math.PI * 2D;
            // The distance is 80–120% of the configured value, so 10 blocks gives 8 to 12.
            double dist = playerFakeDistance.d() * (0.8D + r.nextDouble() * 0.4D);
            Vec3 pos = p.position().add(Math.cos(a) * dist, 0D, Math.sin(a) * dist);
            // The Vec3 packs (ticks, index, count) as doubles, in the order the FX_PLAYER_FAKE
            // payload lists them.
            MindUtil.fxTo(p, FX_PLAYER_FAKE, p.getId(), BuiltInRegistries.ENTITY_TYPE.getId(type), pos,
                    new Vec3(d, i, n), r.nextInt());
        }
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // Returning true makes effectTick run every tick while the effect holds.
        return true;
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        if (e instanceof Mob mob && e.level() instanceof ServerLevel sl) {
            ensureFigments(sl, mob);
            MindAi.set(mob, PROGRAM, new Program(mob));
        }
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (!(e instanceof Mob mob)) return;
        // If the program was cleared while the effect still runs, it is put back on the next tick.
        if (!MindAi.has(mob, PROGRAM)) MindAi.set(mob, PROGRAM, new Program(mob));
        // Refills are checked once a second, by the mob's own tick count. The first ring is
        // spawned in effectAdded regardless of this setting.
        if (e.tickCount % 20 == 0 && respawnFigments.on()) ensureFigments(level, mob);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // The map entry is removed first; the sweep below then catches figments within 48 blocks
        // that the map no longer holds.
        List<FigmentEntity> list = FIGMENTS.remove(e);
        if (list != null) {
            for (FigmentEntity f : list) f.vanish();
        }
        // Also catch nearby figments of this victim that are not in the map.
        for (FigmentEntity f : level.getEntitiesOfClass(FigmentEntity.class,
                e.getBoundingBox().inflate(48D), figment -> figment.isVictim(e))) {
            f.vanish();
        }
        if (e instanceof Mob mob) {
            MindAi.clear(mob, PROGRAM);
            // The mob's target is cleared so it does not keep attacking an illusion that has
            // vanished.
            if (mob.getTarget() instanceof FigmentEntity) mob.setTarget(null);
            if (MindAi.brainTarget(mob) instanceof FigmentEntity) MindAi.eraseAttackMemory(mob);
        }
    }

    /** Keeps the victim's ring at full strength, spawning copies around them as figments die or are cleared. */
    private void ensureFigments(ServerLevel level, Mob mob) {
        List<FigmentEntity> list = FIGMENTS.computeIfAbsent(mob, k -> new ArrayList<>());
        // Dead figments are dropped before counting, so they get replaced.
        list.removeIf(f -> f.isRemoved() || !f.isAlive());
        // If the map has none, pick up figments already present nearby before spawning replacements.
        if (list.isEmpty()) {
            list.addAll(level.getEntitiesOfClass(FigmentEntity.class,
                    mob.getBoundingBox().inflate(48D), figment -> figment.isVictim(mob) && figment.isAlive()));
        }
        var r = FwipRandom.get(level);
        int want = figments.i();
        // The loop starts at the current size, so only the shortfall is spawned. The index i is
        // the ring slot out of want.
        for (int i = list.size(); i < want; i++) {
            EntityType<?> copy = randomHostile(level, mob.blockPosition(), r);
            FigmentEntity f = MindEntities.FIGMENT.get().create(level, EntitySpawnReason.MOB_SUMMONED);
            // If creation fails, all remaining spawns are skipped. The periodic check tries again
            // later when replacing lost figments is on.
            if (f == null) return;
            f.setCopy(copy);
            f.setVictim(mob);
            // A slightly randomized point on a ring around the host.
            Vec3 at = spawnSpot(level, mob, f, r, i, want);
            f.snapTo(at.x, at.y, at.z, r.nextFloat() * 360F, 0F);
            f.setYHeadRot(f.getYRot());
            level.addFreshEntity(f);
            list.add(f);
        }
    }

    /** A nearby, collision-clear standing point for a figment — or the fallback jitter if none turns up. */
    private Vec3 spawnSpot(ServerLevel level, Mob mob, FigmentEntity f, RandomSource r, int index, int count) {
        // Swapped min and max values are tolerated; the same is done for the player fake counts.
        double lo = Math.min(spawnMin.d(), spawnMax.d());
        double hi = Math.max(spawnMin.d(), spawnMax.d());
        for (int attempt = 0; attempt < 12; attempt++) {
            // Each retry turns the ring by 0.7 rad, about 40°, so a blocked spot is not tried
            // again at nearly the same angle.
            double a = ((index + r.nextDouble()) / Math.max(1, count)) * Math.PI * 2D + attempt * 0.7D;
            double dist = lo + r.nextDouble() * (hi - lo);
            double x = mob.getX() + Math.cos(a) * dist;
            double z = mob.getZ() + Math.sin(a) * dist;
            // The scan runs from 3 blocks above the mob down to 4 below it. The first spot with a
            // sturdy floor and a clear box wins, so higher spots are preferred.
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos pos = BlockPos.containing(x, mob.getY() + dy, z);
                if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) continue;
                var box = f.getType().getSpawnAABB(x, pos.getY(), z);
                if (level.noCollision(f, box)) return new Vec3(x, pos.getY(), z);
            }
        }
        // After 12 failed attempts, the figment is placed within ±1 block of the mob at the mob's
        // height, with no collision check.
        return mob.position().add(r.nextDouble() * 2D - 1D, 0D, r.nextDouble() * 2D - 1D);
    }

    /**
     * A hostile to copy: weighted by the live monster spawn list of this exact spot (the same data mob
     * spawning reads), else the configured fallbacks.
     */
    public EntityType<?> randomHostile(ServerLevel level, BlockPos pos, RandomSource r) {
        List<EntityType<?>> pool = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        if (biomeHostiles.on()) {
            try {
                MobSpawnSettings settings = level.environmentAttributes()
                        .getValue(EnvironmentAttributes.NATURAL_MOB_SPAWNS, pos);
                for (Weighted<MobSpawnSettings.SpawnerData> w : settings.getMobsToSpawn(MobCategory.MONSTER).unwrap()) {
                    EntityType<?> t = w.value().type();
                    if (usable(level, t)) {
                        pool.add(t);
                        // Weights are floored at 1, so a zero-weight spawn entry can still be
                        // picked and the total can never be zero.
                        weights.add(Math.max(1, w.weight()));
                    }
                }
            } catch (RuntimeException ex) {
                // The configured fallbacks serve instead.
                Fwip.LOGGER.debug("Hallucination: could not read biome spawns at {}: {}", pos, ex.toString());
            }
        }
        if (pool.isEmpty()) {
            for (String id : fallback.get()) {
                Identifier key = Identifier.tryParse(id);
                // Ids that are malformed or not registered are skipped silently.
                EntityType<?> t = key == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
                if (t != null && usable(level, t)) {
                    pool.add(t);
                    weights.add(1);
                }
            }
        }
        // This type is returned without the usable check.
        if (pool.isEmpty()) return EntityTypes.ZOMBIE; // nothing usable configured
        int total = 0;
        for (int w : weights) total += w;
        // Each weight is at least 1 and the pool is not empty, so total is positive. For example,
        // weights 100, 95 and 100 give total 295; a roll of 150 drops to 50 after the first entry
        // and below zero after the second, so the second type is picked.
        int roll = r.nextInt(total);
        for (int i = 0; i < pool.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) return pool.get(i);
        }
        // The roll is always below total, so the loop above always returns; this line only
        // satisfies the compiler.
        return pool.get(0);
    }

    /** Hostiles that are actually alive: instantiable LivingEntity, not a boss, not our own figment. */
    private static boolean usable(ServerLevel level, EntityType<?> t) {
        // Bosses and the figment type are rejected before the probe, so they are never cached.
        if (t.builtInRegistryHolder().is(FwipTags.DART_BOSS) || t == MindEntities.FIGMENT.get()) return false;
        // A throwaway entity is created once per type and discarded at once. If creation gives
        // null, the type counts as not living. The cache is static and is shared by all levels.
        return LIVING_TYPES.computeIfAbsent(t, type -> {
            net.minecraft.world.entity.Entity probe = type.create(level, EntitySpawnReason.LOAD);
            boolean ok = probe instanceof LivingEntity;
            if (probe != null) probe.discard();
            return ok;
        });
    }

    /**
     * Makes the mob attack one of its figments at a time, moving on to the next one after the
     * switch interval.
     */
    private final class Program implements MindAi.Program {
        private final Mob mob;
        private @Nullable FigmentEntity current;
        private long pickedAt = -1L;

        Program(Mob mob) {
            this.mob = mob;
        }

        @Override
        public int priority() {
            return MindAi.P_HALLUCINATION;
        }

        private @Nullable FigmentEntity figment() {
            long now = mob.level().getGameTime();
            // A dead or removed target is dropped first, so a new figment is picked at once
            // instead of after the switch interval.
            if (current != null && (current.isRemoved() || !current.isAlive())) current = null;
            if (current == null || now - pickedAt >= switchTicks.i()) {
                List<FigmentEntity> list = FIGMENTS.get(mob);
                if (list != null && !list.isEmpty()) {
                    list.removeIf(f -> f.isRemoved() || !f.isAlive());
                    if (!list.isEmpty()) {
                        // If current is no longer in the list, indexOf gives -1, so idx becomes 0.
                        // Otherwise the pick wraps around: with 3 figments and current at index 2,
                        // (2 + 1) % 3 selects index 0.
                        int idx = current == null ? 0 : (list.indexOf(current) + 1) % list.size();
                        current = list.get(Math.max(0, idx));
                        pickedAt = now;
                    }
                }
            }
            return current;
        }

        @Override
        public @Nullable LivingEntity forcedTarget(Mob m) {
            return figment();
        }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            FigmentEntity f = figment();
            return f == null ? null : MindAi.Move.attack(f, chaseSpeed.d());
        }
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MindParticles.HALLUCINATION_PUFF.get();
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Players get the same treatment as a dart hit.
        if (target instanceof ServerPlayer p) {
            // For players, the given ticks and stacks are ignored.
            applyToPlayer(p, shooter);
            return;
        }
        // Stacks are ignored, and the amplifier is always 0.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    /** A snapshot of the victim's figments. */
    public static List<FigmentEntity> figmentsOf(LivingEntity victim) {
        List<FigmentEntity> l = FIGMENTS.get(victim);
        // A copy is returned so callers cannot change the live list.
        return l == null ? List.of() : List.copyOf(l);
    }

    static void playPuffSound(ServerLevel level, Vec3 at) {
        // With no registered instance, the sound still plays.
        if (instance != null && !instance.puffSound.on()) return;
        level.playSound(null, at.x, at.y, at.z, FwipSounds.HALLUCINATION_PUFF.get(), SoundSource.HOSTILE, 0.8F, 1F);
    }

    static boolean isPlayer(LivingEntity e) {
        return e instanceof Player;
    }
}
