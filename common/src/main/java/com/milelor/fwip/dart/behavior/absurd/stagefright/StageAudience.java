package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.registry.FwipTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.phys.AABB;

/**
 * The audience pool: the mob types that spawn naturally in the dimension, plus mobs loaded near the stage.
 *
 * <p>Types tagged as dart bosses and fwip's own entities are excluded, as is anything that isn't a mob.
 */
public final class StageAudience {

    private StageAudience() {
    }

    /**
     * Keyed by level instance; both caches live until the server stops.
     */
    private static final Map<ServerLevel, List<EntityType<?>>> DIMENSION_POOLS = new HashMap<>();
    private static final Map<EntityType<?>, Boolean> MOB_TYPES = new HashMap<>();

    static void init() {
        // The caches hold per-server levels and probe results.
        FwipServerHooks.onServerStopped(server -> {
            // Cleared on stop so levels and probe results from one server are not reused or held
            // by the next.
            DIMENSION_POOLS.clear();
            MOB_TYPES.clear();
        });
    }

    /**
     * Picks {@code count} types at random from the dimension's natural spawns plus nearby loaded mobs; if that
     * is empty, from the {@code fallback} ids; if still empty, villagers.
     */
    public static List<EntityType<?>> pick(ServerLevel level, BlockPos pos, int count, RandomSource random, List<String> fallback) {
        // Copied because the cached pool is immutable and nearby types are appended to it.
        List<EntityType<?>> pool = new ArrayList<>(dimensionPool(level));
        // Each nearby type joins once however many of its mobs are present, so crowds don't tilt
        // the odds.
        Set<EntityType<?>> have = new LinkedHashSet<>(pool);
        // Searches 64 blocks in every direction from pos.
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(64), Entity::isAlive)) {
            EntityType<?> t = m.getType();
            if (!have.contains(t) && usable(level, t)) {
                have.add(t);
                pool.add(t);
            }
        }
        // Ids that don't parse or aren't registered are skipped silently.
        if (pool.isEmpty()) {
            for (String id : fallback) {
                Identifier key = Identifier.tryParse(id);
                EntityType<?> t = key == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
                if (t != null && usable(level, t)) {
                    pool.add(t);
                }
            }
        }
        if (pool.isEmpty()) {
            pool.add(EntityTypes.VILLAGER);
        }

        List<EntityType<?>> out = new ArrayList<>(count);
        // Draws with replacement, so types repeat; count 0 gives an empty list and a negative
        // count throws in the ArrayList constructor.
        for (int i = 0; i < count; i++) {
            out.add(pool.get(random.nextInt(pool.size())));
        }
        return out;
    }

    /**
     * The dimension's natural-spawn types: the union of each possible biome's natural mob spawns, cached per level.
     */
    static List<EntityType<?>> dimensionPool(ServerLevel level) {
        List<EntityType<?>> cached = DIMENSION_POOLS.get(level);
        if (cached != null) {
            return cached;
        }
        Set<EntityType<?>> set = new LinkedHashSet<>();
        // On failure, whatever was gathered so far, possibly nothing, is cached and not retried
        // until the server stops.
        try {
            for (Holder<Biome> biome : level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes()) {
                MobSpawnSettings settings = biome.value().getAttributes()
                        .applyModifier(EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettings.EMPTY);
                add(level, settings, set);
            }
        } catch (RuntimeException ex) {
            Fwip.LOGGER.debug("Stage Fright: could not read the biome spawns of {}: {}", level.dimension(), ex.toString());
        }
        List<EntityType<?>> list = List.copyOf(set);
        DIMENSION_POOLS.put(level, list);
        return list;
    }

    private static void add(ServerLevel level, MobSpawnSettings settings, Set<EntityType<?>> out) {
        for (MobCategory category : MobCategory.values()) {
            // Spawn weights are ignored; only which types appear matters.
            for (Weighted<MobSpawnSettings.SpawnerData> weighted : settings.getMobsToSpawn(category).unwrap()) {
                EntityType<?> t = weighted.value().type();
                if (usable(level, t)) {
                    out.add(t);
                }
            }
        }
    }

    /** Usable as an audience member: not some dart's boss, not fwip's own, and it really is a mob. */
    static boolean usable(ServerLevel level, EntityType<?> t) {
        // The tag and namespace checks come first so excluded types are never instantiated.
        if (t.builtInRegistryHolder().is(FwipTags.DART_BOSS)) {
            return false;
        }
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(t);
        if (id.getNamespace().equals("fwip")) {
            return false;
        }
        // Probes each type once by creating and discarding an instance; a null result or an
        // exception caches false.
        return MOB_TYPES.computeIfAbsent(t, type -> {
            try {
                Entity probe = type.create(level, EntitySpawnReason.LOAD);
                boolean mob = probe instanceof Mob;
                if (probe != null) {
                    probe.discard();
                }
                return mob;
            } catch (RuntimeException ex) {
                return false;
            }
        });
    }
}
