package com.milelor.fwip.dart.behavior.body;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Piñata: a tagged target trails sparks while the tag holds, and when it dies
 * (or the tag is triggered) it bursts and drops bonus items rolled from a loot
 * table.
 *
 * <p><strong>Players</strong> can be tagged and burst as well; they only drop
 * bonus items when the config allows it.
 */
public final class PinataDart extends DartBehavior {

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPARK = FwipParticles.simple("pinata_spark");

    // Id of the client-side burst effect.
    public static final Identifier FX_BURST = Fwip.id("pinata_burst");

    /// Loot table rolled for the bonus items.
    public static final ResourceKey<LootTable> LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            Fwip.id("gameplay/pinata"));

    /**
     * The last constructed instance is stored here, and the static hooks do nothing while it is
     * null.
     */
    private static @Nullable PinataDart instance;

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    /**
     * The default of 600 ticks is 30 seconds.
     */
    private final ConfigValue.Int duration = onMob.ticks("duration", 600);
    /// Whether a broken piñata hands out anything at all.
    private final ConfigValue.Bool bonusItems = onMob.bool("bonusItems", true);
    /// How many times the loot table is rolled when it pops.
    private final ConfigValue.Int bonusRolls = onMob.integer("bonusRolls", 1, 0, 64);

    private final ConfigValue.Bool playerBonus = cfg.section("players").bool("playersDropBonusItems", false);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    /// The gap between the sparks that trail a tagged target.
    private final ConfigValue.Int sparkInterval = fx.integer("sparkInterval", 20, 1, 1200, ConfigValue.Unit.TICKS);
    /// The sparks when it breaks.
    private final ConfigValue.Bool popSound = fx.bool("popSound", true);
    private final ConfigValue.Int burstSparks = fx.count("burstSparks", 12, 256);

    /// Marked entities that died; TRUE once their burst and bonus drops were handled.
    private static final Map<LivingEntity, Boolean> DYING = Collections.synchronizedMap(new WeakHashMap<>());

    /// Targets that were not marked before the current hit.
    private static final Map<LivingEntity, Boolean> FRESH = Collections.synchronizedMap(new WeakHashMap<>());

    public PinataDart() {
        super(DartTypes.PINATA);
        registerEffect(MobEffectCategory.NEUTRAL, 0xff5fb0);
        instance = this;

        // Record marked entities as they die; the drops hook handles them, and
        // the level tick catches any death the drops hook missed.
        FwipServerHooks.onDeath((entity, source) -> {
            if (isMarked(entity)) {
                // FALSE means the entity has not burst yet. putIfAbsent keeps a TRUE that the
                // drops hook has already written.
                DYING.putIfAbsent(entity, Boolean.FALSE);
            }
            return true;
        });
        FwipServerHooks.onDrops(PinataDart::onDrops);
        FwipServerHooks.onLevelTick(PinataDart::confirmDeaths);
    }

    public static boolean isMarked(LivingEntity e) {
        PinataDart d = instance;
        if (d == null) {
            return false;
        }
        Holder<MobEffect> h = d.effectHolder();
        // A null holder counts as not marked.
        return h != null && e.hasEffect(h);
    }

    @Override
    public void beforeDamage(DartHit hit) {
        LivingEntity t = hit.target();
        // Dead targets are never tagged.
        if (!t.isAlive()) {
            return;
        }

        // Remember whether this is a first hit.
        if (!isMarked(t)) {
            FRESH.put(t, Boolean.TRUE);
        }
        // Before the damage is dealt, so that a blow which kills the target
        // still finds the tag on the other side of it.
        t.addEffect(new MobEffectInstance(effectHolder(), hit.duration(duration.i()), 0), hit.shooter());
    }

    @Override
    public void damageRefused(DartHit hit) {
        // A first hit that dealt no damage takes the new tag away again.
        if (FRESH.remove(hit.target()) != null) {
            hit.target().removeEffect(effectHolder());
        }
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // Once a hit lands, its tag is kept even if a later hit is refused.
        FRESH.remove(hit.target());
        LivingEntity t = hit.target();
        spark(hit.level(), t, 4);
    }

    /// Sparks trail the target while the tag holds, once every sparkInterval ticks.
    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // max(1, …) avoids a modulo by zero. At 20, sparks come every 20 ticks, one second apart.
        return tickCount % Math.max(1, sparkInterval.i()) == 0;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        spark(level, e, 1);
    }

    private static void spark(ServerLevel level, LivingEntity e, int n) {
        level.sendParticles(SPARK.get(),
                e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(),
                n, e.getBbWidth() * 0.4, e.getBbHeight() * 0.3, e.getBbWidth() * 0.4, 0.02);
    }

    /**
     * Bursts a dying marked entity and adds the bonus items to its death drops.
     */
    private static void onDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        PinataDart d = instance;
        if (d == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }

        Boolean state = DYING.get(entity);
        // A target whose death was not recorded still counts if it holds the tag when its drops
        // are collected.
        if (state == null && !isMarked(entity)) {
            return;
        }
        if (Boolean.TRUE.equals(state)) {
            // Already handled.
            return;
        }

        // The entry is set to TRUE before bursting, so a repeat drops call and the level tick both
        // skip it.
        DYING.put(entity, Boolean.TRUE);
        d.burst(level, entity);

        // Players only drop bonus items when configured.
        if (entity instanceof Player && !d.playerBonus.on()) {
            return;
        }
        // The bonus follows the mobDrops game rule, like ordinary drops.
        if (!d.bonusItems.on() || !level.getGameRules().get(GameRules.MOB_DROPS)) {
            return;
        }

        for (ItemStack s : d.rollBonus(level, entity, source)) {
            ItemEntity item = new ItemEntity(level,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    s);
            item.setDefaultPickUpDelay();
            // Items go into the death drops list, so they are handled with the entity's own drops.
            drops.add(item);
        }
    }

    private static void confirmDeaths(ServerLevel level) {
        PinataDart d = instance;
        if (d == null || DYING.isEmpty()) {
            return;
        }

        java.util.List<Map.Entry<LivingEntity, Boolean>> done = new ArrayList<>();
        // Iterating a synchronized map needs its lock. Entries are collected first and removed
        // afterwards, so the map is not changed while it is iterated.
        synchronized (DYING) {
            for (Map.Entry<LivingEntity, Boolean> en : DYING.entrySet()) {
                // Only entries from the level being ticked are taken.
                if (en.getKey().level() == level) {
                    done.add(en);
                }
            }
            for (Map.Entry<LivingEntity, Boolean> en : done) {
                DYING.remove(en.getKey());
            }
        }

        for (Map.Entry<LivingEntity, Boolean> en : done) {
            LivingEntity e = en.getKey();
            // Entries whose entity survived are dropped without bursting.
            if (Boolean.TRUE.equals(en.getValue()) || !e.isDeadOrDying()) {
                // Already broken in the drops hook, or it survived after all.
                continue;
            }

            d.burst(level, e);

            if (e instanceof Player && !d.playerBonus.on()) {
                continue;
            }
            if (!d.bonusItems.on() || !level.getGameRules().get(GameRules.MOB_DROPS)) {
                continue;
            }

            // With no last damage source, the generic source is used as loot context.
            DamageSource src = e.getLastDamageSource() != null
                    ? e.getLastDamageSource()
                    : level.damageSources().generic();
            for (ItemStack s : d.rollBonus(level, e, src)) {
                // Items spawn at half the entity's height.
                e.spawnAtLocation(level, s, e.getBbHeight() * 0.5F);
            }
        }
    }

    /// The break: the burst effect sent to tracking clients and the entity
    /// itself, the pop sound, and the sparks.
    void burst(ServerLevel level, LivingEntity e) {
        Vec3 c = e.position().add(0, e.getBbHeight() * 0.6, 0);
        int seed = FwipRandom.get(level).nextInt();
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(e,
                new DartFxPayload(FX_BURST, e.getId(), -1, c,
                        new Vec3(e.getBbWidth(), e.getBbHeight(), 0), seed));

        if (popSound.on()) {
            level.playSound(null, c.x, c.y, c.z, FwipSounds.PINATA_POP.get(), SoundSource.NEUTRAL,
                    1.2F, 0.95F + FwipRandom.get(level).nextFloat() * 0.15F);
        }

        // Server-side sparks in addition to the client effect.
        level.sendParticles(SPARK.get(), c.x, c.y, c.z, burstSparks.i(),
                e.getBbWidth() * 0.5, e.getBbHeight() * 0.3, e.getBbWidth() * 0.5, 0.25);
    }

    /// Rolls the bonus loot table bonusRolls times with the entity as context.
    List<ItemStack> rollBonus(ServerLevel level, LivingEntity e, DamageSource source) {
        // The table is looked up on every call, so reloaded loot data takes effect.
        LootTable table = level.getServer().reloadableRegistries().getLootTable(LOOT);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, e)
                .withParameter(LootContextParams.ORIGIN, e.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity())
                .create(LootContextParamSets.ENTITY);

        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        // A bonusRolls of 0 gives an empty list. Each roll is independent, and all of the results
        // are kept.
        for (int i = 0; i < bonusRolls.i(); i++) {
            out.addAll(table.getRandomItems(params, FwipRandom.get(level)));
        }
        return out;
    }

    /**
     * Bursts a marked target right away, drops its bonus items and removes the
     * tag. Does nothing for unmarked targets.
     */
    @Override
    public boolean trigger(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level) || !isMarked(target)) {
            return false;
        }
        burst(level, target);
        if (!(target instanceof Player) || playerBonus.on()) {
            if (bonusItems.on() && level.getGameRules().get(GameRules.MOB_DROPS)) {
                // A triggered burst has no killing blow, so generic damage serves as the source.
                for (ItemStack s : rollBonus(level, target, level.damageSources().generic())) {
                    target.spawnAtLocation(level, s, target.getBbHeight() * 0.5F);
                }
            }
        }
        // The tag is removed afterwards, so the same target cannot be triggered again until it is
        // tagged anew.
        target.removeEffect(effectHolder());
        return true;
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Stacks are ignored and the amplifier is always 0.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return SPARK.get();
    }
}
