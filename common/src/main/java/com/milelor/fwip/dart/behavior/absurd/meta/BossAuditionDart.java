/*
 * Turns a mob hit by the dart into a boss that hunts its player shooter. cast() stores an
 * AuditionState on the mob, raises its max health, gives it an endless effect and freezes it.
 * effectTick then runs the audition animation each tick until reveal() switches the state to BOSS,
 * and from then on runs fight(). fight() installs the Fight AI program, chooses a target and keeps
 * a boss bar up to date; the bars map holds these bars and is shared with the server hooks.
 * AuditionRoster caps how many bosses each shooter may own, and the castId it hands out lets a
 * reloaded boss check that it is still current. Every teardown path, whether from drops, stepDown
 * or effectEnded, goes through end().
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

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
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.souls.SecondPhaseDart;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbilities;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbility;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbilityPool;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossKit;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossNames;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.MiniBoss;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyData;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * AUDITION — turns a hit mob into a boss that fights under the shooter's name. The target stands
 * frozen while it shrinks and then grows, then the curtain rises: it gets boosted health and size
 * and hunts the shooter with a random loadout of boss-kit abilities ({@link
 * com.milelor.fwip.dart.behavior.absurd.souls.boss.MiniBoss}). Each shooter has a limited number of
 * auditioned bosses; casting beyond it steps the older ones down.
 *
 * <h3>Death</h3>
 * On death the mob's loot table is rolled again for extra drops, emeralds are added, and a boss
 * trophy drops. Stepping down or the effect ending curtains the boss away, empty-handed.
 */
public final class BossAuditionDart extends DartBehavior {
    /**
     * STATE, HOLD and PROGRAM hold the same string, but each one is a key in a different registry:
     * DartDataManager state, the MobControl hold and the MindAi program.
     */
    static final String STATE = "fwip:boss_audition";
    static final String HOLD = "fwip:boss_audition";
    static final String PROGRAM = "fwip:boss_audition";
    public static final String VISUAL = "fwip:boss_audition";

    /**
     * modifier() removes any modifier with the same id before adding a new one, so applying these
     * ids again replaces the old modifier instead of stacking.
     */
    private static final Identifier HEALTH_ID = Fwip.id("boss_audition_health");
    private static final Identifier SCALE_ID = Fwip.id("boss_audition_size");

    /**
     * Returned by Fight.priority() as the weight of the boss program in MindAi.
     */
    public static final int PRIORITY = 84;

    // ---- config -----------------------------------------------------------
    public final ConfigValue.Int introTicks = cfg.ticks("auditionTime", 30);
    /**
     * Passed to AuditionRoster.cast as the cap on bosses per player shooter, which must lie
     * between 1 and 64.
     */
    public final ConfigValue.Int maxPerShooter = cfg.integer("maxPerShooter", 1, 1, 64);

    private final ConfigSpec.Builder powerCfg = cfg.section("power");
    /**
     * Applied as an ADD_MULTIPLIED_BASE modifier of multiplier minus 1. With 8.0 the amount is 7,
     * so a base max health of 20 becomes 20 + 20*7 = 160.
     */
    public final ConfigValue.Dbl healthMultiplier = powerCfg.multiplier("healthMultiplier", 8.0D);
    /**
     * The settled size after the reveal, applied as a SCALE modifier of value minus 1. For
     * example, 1.5 gives 0.5.
     */
    public final ConfigValue.Dbl scaleMultiplier = powerCfg.multiplier("scaleMultiplier", 1.5D);
    /**
     * The number of abilities drawn from BossAbilityPool at cast time, between 0 and 8.
     */
    public final ConfigValue.Int abilityCount = powerCfg.integer("abilities", 2, 0, 8);

    private final ConfigSpec.Builder fightCfg = cfg.section("fighting");
    public final ConfigValue.Dbl targetRange = fightCfg.blocks("targetRange", 32.0D);
    public final ConfigValue.Dbl fightSpeed = fightCfg.multiplier("fightSpeed", 1.2D);
    private final ConfigValue.Bool bossBarOn = fightCfg.bool("bossBar", true);
    public final ConfigValue.Dbl bossBarRange = fightCfg.blocks("bossBarRange", 48.0D);

    private final ConfigSpec.Builder lootCfg = cfg.section("loot");
    private final ConfigValue.Bool extraLoot = lootCfg.bool("extraLoot", true);
    /**
     * Counts the normal death drop as one roll, since drops() loops from 1. The default of 3 gives
     * two extra rolls, and 1 gives none.
     */
    public final ConfigValue.Int lootRolls = lootCfg.integer("lootRolls", 3, 1, 64);
    /**
     * drops() takes the min and max of these two values, so a config where they are swapped still
     * works.
     */
    public final ConfigValue.Int emeraldsMin = lootCfg.integer("emeraldsMin", 5, 0, 64, ConfigValue.Unit.EMERALDS);
    public final ConfigValue.Int emeraldsMax = lootCfg.integer("emeraldsMax", 10, 0, 64, ConfigValue.Unit.EMERALDS);
    private final ConfigValue.Bool trophy = lootCfg.bool("dropsTrophy", true);

    private final ConfigValue.Bool auditionSounds = cfg.section("feedback").bool("auditionSounds", true);

    /**
     * Set by the constructor. get() falls back to the DartBehaviors registry when this is null.
     */
    private static @Nullable BossAuditionDart instance;

    /**
     * Keyed by object identity and not saved. Entries are removed when the mob leaves the level,
     * when the server stops and in end(). bar() creates a missing entry again on the next fight
     * tick.
     */
    private final Map<Mob, ServerBossEvent> bars = new IdentityHashMap<>();

    public BossAuditionDart() {
        super(DartTypes.BOSS_AUDITION);
        registerEffect(MobEffectCategory.BENEFICIAL, 0x8A3FD1);
        instance = this;
        // Registers the codec so the audition state is saved and loaded with the mob.
        DartStates.register(STATE, AuditionState.CODEC);

        // Frozen auditionees cannot be hurt — no killing a boss by hitting the statue.
        FwipServerHooks.onHurt((target, source, amount) -> {
            // Only mobs whose state is still in AUDITION are affected. Every other entity, and any
            // boss that has been revealed, passes the amount through unchanged.
            if (target instanceof Mob m) {
                AuditionState s = state(m);
                if (s != null && s.stage == Stage.AUDITION) return -1f;
            }
            return amount;
        });
        // This hook fires for every living entity that drops loot; drops() ignores any mob that
        // has no audition state.
        FwipServerHooks.onDrops(this::drops);
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof Mob m) {
                // Only the bar is dropped here, and the audition state stays on the mob. If the
                // mob comes back, fight() creates a fresh bar.
                ServerBossEvent bar = bars.remove(m);
                if (bar != null) bar.removeAllPlayers();
            }
        });
        FwipServerHooks.onServerStopped(s -> {
            // Players are detached before the map is cleared, so no bar outlives the server
            // session.
            bars.values().forEach(ServerBossEvent::removeAllPlayers);
            bars.clear();
        });
    }

    public static BossAuditionDart get() {
        return instance != null ? instance : (BossAuditionDart) DartBehaviors.get(DartTypes.BOSS_AUDITION);
    }

    /**
     * The codec stores the ordinal, so changing the order of these constants changes how saved
     * states are read.
     */
    public enum Stage { AUDITION, BOSS }

    public static final class AuditionState implements DartState {
        /**
         * The stage is stored as an int ordinal. Every other field is optional and has a default,
         * and nullable fields go through Optional.
         */
        public static final MapCodec<AuditionState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("stage").forGetter(s -> s.stage.ordinal()),
                Codec.INT.optionalFieldOf("t", 0).forGetter(s -> s.t),
                ComponentSerialization.CODEC.optionalFieldOf("name").forGetter(s -> Optional.ofNullable(s.name)),
                BossAbility.CODEC.listOf().optionalFieldOf("abilities", List.of()).forGetter(s -> s.abilities),
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(s -> Optional.ofNullable(s.shooter)),
                Codec.LONG.optionalFieldOf("cast", 0L).forGetter(s -> s.castId),
                ComponentSerialization.CODEC.optionalFieldOf("old_name").forGetter(s -> Optional.ofNullable(s.oldName)),
                Codec.BOOL.optionalFieldOf("old_name_visible", false).forGetter(s -> s.oldNameVisible)
        ).apply(i, (stage, t, name, abilities, shooter, cast, oldName, oldVisible) ->
                create(stage, t, name, abilities, shooter, cast, oldName, oldVisible)));

        public Stage stage;
        /**
         * Counts the ticks spent in AUDITION. reveal() resets it to 0.
         */
        public int t;
        /** The boss's grand name, also used as the boss bar title. */
        public @Nullable Component name;
        public List<BossAbility> abilities = new ArrayList<>();
        public @Nullable UUID shooter;
        /**
         * The cast id from AuditionRoster. effectResumed compares it with the roster to find out
         * whether this boss has been replaced.
         */
        public long castId;
        /**
         * The custom name and visibility the mob had before casting; end() puts them back when the
         * boss steps down.
         */
        @Nullable Component oldName;
        boolean oldNameVisible;

        AuditionState(Stage stage) { this.stage = stage; }

        @Override public String stateId() { return STATE; }

        private static AuditionState create(Integer stage, Integer t, Optional<Component> name,
                List<BossAbility> abilities, Optional<UUID> shooter, Long cast,
                Optional<Component> oldName, Boolean oldVisible) {
            // floorMod keeps a bad ordinal in range. For example, 2 maps to AUDITION and -1 maps
            // to BOSS.
            AuditionState s = new AuditionState(Stage.values()[Math.floorMod(stage, Stage.values().length)]);
            s.t = t;
            s.name = name.orElse(null);
            // Copied into an ArrayList because the decoded list can be the immutable List.of()
            // default.
            s.abilities = new ArrayList<>(abilities);
            s.shooter = shooter.orElse(null);
            s.castId = cast;
            s.oldName = oldName.orElse(null);
            s.oldNameVisible = oldVisible;
            return s;
        }
    }

    /**
     * Returns null when the entity has never been auditioned, or when its state was removed by a
     * teardown that was not a death.
     */
    public static @Nullable AuditionState state(LivingEntity e) {
        return DartDataManager.state(e, STATE, AuditionState.class);
    }

    public static boolean isAuditioned(LivingEntity e) {
        return state(e) != null;
    }

    // ---- cast path --------------------------------------------------------

    @Override
    public void onHitEntity(DartHit hit) {
        // The cast is skipped for immune players, dead mobs, mobs that are not Mob instances and
        // temporary entities.
        if (MetaUtil.playerImmune(this, hit)) return;
        if (!(hit.target() instanceof Mob mob) || !mob.isAlive() || mob instanceof TemporaryEntity) return;
        // A mob that is already a boss, or in a second phase, only gets a small omen puff and is
        // not cast again.
        if (isAuditioned(mob) || SecondPhaseDart.isPhaseTwo(mob)) {
            Vec3 c = mob.getBoundingBox().getCenter();
            hit.level().sendParticles(MetaParticles.AUDITION_OMEN.get(), c.x, c.y, c.z, 6,
                    mob.getBbWidth() * 0.3, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.3, 0.02);
            return;
        }
        cast(hit.level(), mob, hit.shooter());
    }

    /** Convert a chosen mob into an auditioned boss. */
    public void cast(ServerLevel level, Mob mob, @Nullable Entity shooter) {
        RandomSource r = FwipRandom.get(level);
        MinecraftServer server = level.getServer();

        AuditionState s = new AuditionState(Stage.AUDITION);
        // Only players are recorded as shooters. Any other shooter leaves this null, which skips
        // the roster, and target() then starts from the nearest player.
        s.shooter = shooter instanceof Player ? shooter.getUUID() : null;
        // The previous name is saved before setCustomName overwrites it, so that end() can restore
        // it.
        s.oldName = mob.getCustomName();
        s.oldNameVisible = mob.isCustomNameVisible();

        Component name = BossNames.generate(server, BossNames.AUDITION, mob, r);
        // Used when BossNames.generate returns null. It builds the name from the pattern, the
        // grand word and the mob type's name.
        s.name = name != null ? name : Component.translatable("fwip.boss_name.pattern",
                Component.translatable("fwip.boss_name.word.grand"), mob.getType().getDescription());
        s.abilities = new ArrayList<>(BossAbilityPool.draw(server, mob, abilityCount.i(), r));

        if (s.shooter != null) {
            List<UUID> stepDown = new ArrayList<>();
            // The roster records this mob under the shooter and fills stepDown with the UUIDs of
            // bosses that go over maxPerShooter.
            s.castId = AuditionRoster.get(server).cast(s.shooter, mob.getUUID(), maxPerShooter.i(), stepDown);
            // Recasting steps the caster's previous auditionee(s) down before the new one rises.
            for (UUID old : stepDown) {
                // find() only sees loaded entities. A boss that is not loaded is skipped here; its
                // castId check in effectResumed catches it later.
                Mob prev = find(server, old);
                // The prev != mob check keeps the mob being cast from stepping itself down if the
                // roster lists it.
                if (prev != null && prev != mob) stepDown(prev);
            }
        }

        // The state is stored before the effect is added, so that effectTick and the other
        // callbacks that read state(mob) find it.
        DartDataManager.putState(mob, s);
        mob.setCustomName(s.name);
        mob.setCustomNameVisible(true);
        // Keeps the boss from despawning naturally while it is far from players.
        mob.setPersistenceRequired();
        modifier(mob, Attributes.MAX_HEALTH, HEALTH_ID, healthMultiplier.d() - 1.0D);
        // Heals the mob to full after the boost, so it starts at the new maximum, for example 160
        // of 160.
        mob.setHealth(mob.getMaxHealth());
        // A duration of -1 makes the effect infinite; the audition only ends through stepDown,
        // death or clearing.
        mob.addEffect(new MobEffectInstance(effectHolder(), -1, 0, false, true, true), shooter);

        BossAbilities.setOwner(mob, s.shooter);
        MobControl.hold(mob, HOLD, MobControl.Hold.FROZEN);
        DartDataManager.setVisual(mob, VISUAL, 1);

        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(MetaParticles.AUDITION_OMEN.get(), c.x, c.y, c.z, 24,
                mob.getBbWidth() * 0.5, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.5, 0.05);
        level.sendParticles(ParticleTypes.TRIAL_OMEN, c.x, c.y, c.z, 16,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.4, mob.getBbWidth() * 0.4, 0.02);
        if (auditionSounds.on()) MetaUtil.sound(level, c, MetaSounds.AUDITION_CAST.get(), SoundSource.HOSTILE, 1f, 1f);

        if (introTicks.i() <= 0) reveal(level, mob, s);
    }

    /**
     * Searches every level and returns the first Mob with this UUID, or null if none is loaded.
     */
    private static @Nullable Mob find(MinecraftServer server, UUID id) {
        for (ServerLevel l : server.getAllLevels()) if (l.getEntity(id) instanceof Mob m) return m;
        return null;
    }

    /**
     * Does nothing if the entity lacks the attribute. Removing by id first lets audition() call
     * this on every tick without the modifiers piling up.
     */
    private static void modifier(LivingEntity e, Holder<Attribute> attr, Identifier id, double amount) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        inst.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private static void unmodify(LivingEntity e, Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }

    // ---- the curtain ------------------------------------------------------

    /** 1→0.92 (shrink), →finalScale*1.08 (overshoot), →finalScale (settle). */
    public static double auditionScale(float f, double finalScale) {
        // Works in three eased phases: f below 0.2 shrinks, f below 0.8 grows, and the rest
        // settles. For example, with f = 0.5 and finalScale = 1.5, the local t is 0.5, ease gives
        // 0.5, and the scale is 0.92 + 0.5*(1.62 - 0.92) = 1.27.
        f = Mth.clamp(f, 0f, 1f);
        if (f < 0.2f) return Mth.lerp(ease(f / 0.2f), 1.0D, 0.92D);
        if (f < 0.8f) return Mth.lerp(ease((f - 0.2f) / 0.6f), 0.92D, finalScale * 1.08D);
        return Mth.lerp(ease((f - 0.8f) / 0.2f), finalScale * 1.08D, finalScale);
    }

    /**
     * A smoothstep that maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so each
     * phase starts and stops gently.
     */
    private static float ease(float t) { return t * t * (3f - 2f * t); }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // effectTick must run on every tick, because both the audition counter and the fight loop
        // advance one step per call.
        return true;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // Does nothing for entities that are not mobs and for mobs with no audition state.
        if (!(e instanceof Mob mob)) return;
        AuditionState s = state(mob);
        if (s == null) return;
        if (s.stage == Stage.AUDITION) audition(level, mob, s);
        else fight(level, mob, s);
    }

    private void audition(ServerLevel level, Mob mob, AuditionState s) {
        // The Math.max(1, ...) guards the division when introTicks is set to 0 or less.
        int total = Math.max(1, introTicks.i());
        // The counter rises before f is computed, so with 30 ticks the first call gives f = 1/30
        // and the thirtieth gives f = 1, which reveals.
        s.t++;
        float f = (float) s.t / total;
        modifier(mob, Attributes.SCALE, SCALE_ID, auditionScale(f, scaleMultiplier.d()) - 1.0D);
        // Vertical speed is kept so the frozen mob still falls under gravity.
        mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0); // no horizontal movement

        // A two-armed rising helix of omen particles.
        Vec3 c = mob.getBoundingBox().getCenter();
        double rad = mob.getBbWidth() * 0.8 + 0.4;
        for (int arm = 0; arm < 2; arm++) {
            // The two arms start half a turn apart, and both advance 0.55 radians per tick.
            double a = s.t * 0.55 + arm * Math.PI;
            // The height rises from the feet to 1.1 times the mob's height over each 15-tick
            // cycle, then starts again.
            double y = mob.getY() + ((s.t % 15) / 15.0) * mob.getBbHeight() * 1.1;
            level.sendParticles(MetaParticles.AUDITION_OMEN.get(),
                    c.x + Math.cos(a) * rad, y, c.z + Math.sin(a) * rad, 1, 0, 0, 0, 0);
        }
        if (s.t % 2 == 0 && auditionSounds.on()) {
            // Plays on every other tick. The pitch climbs from 0.9 toward 1.3 as f goes to 1.
            MetaUtil.sound(level, c, MetaSounds.AUDITION_DRUMROLL.get(), SoundSource.HOSTILE, 0.5f, 0.9f + f * 0.4f);
        }
        if (s.t >= total) reveal(level, mob, s);
    }

    /** Show time: final size, full health, fight AI and boss bar. */
    public void reveal(ServerLevel level, Mob mob, AuditionState s) {
        // This guard makes reveal run only once, even though audition() and trigger() can both
        // call it.
        if (s.stage != Stage.AUDITION) return;
        s.stage = Stage.BOSS;
        s.t = 0;
        // Sets the exact final scale instead of the last value of the curve.
        modifier(mob, Attributes.SCALE, SCALE_ID, scaleMultiplier.d() - 1.0D);
        // Heals to full again, so the boss starts its fight at full boosted health.
        mob.setHealth(mob.getMaxHealth());
        MobControl.release(mob, HOLD);
        DartDataManager.setVisual(mob, VISUAL, 2);

        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(MetaParticles.AUDITION_OMEN.get(), c.x, c.y, c.z, 40,
                mob.getBbWidth() * 0.6, mob.getBbHeight() * 0.5, mob.getBbWidth() * 0.6, 0.25);
        level.sendParticles(ParticleTypes.EXPLOSION,
                c.x, mob.getY() + 0.3, c.z, 1, 0, 0, 0, 0);
        if (auditionSounds.on()) MetaUtil.sound(level, c, MetaSounds.AUDITION_REVEAL.get(), SoundSource.HOSTILE, 1.2f, 1f);
        install(mob, s);
    }

    /**
     * Called on reveal, on resume, and from fight() when the program is missing. It does no harm
     * to call it again: bar() reuses an existing bar, and setOwner just assigns the owner again.
     */
    private void install(Mob mob, AuditionState s) {
        MindAi.set(mob, PROGRAM, new Fight(mob, s));
        BossAbilities.setOwner(mob, s.shooter);
        bar(mob, s);
    }

    /**
     * Creates the bar lazily and titles it with the boss name. It adds no players; fight() decides
     * who can see the bar.
     */
    private ServerBossEvent bar(Mob mob, AuditionState s) {
        ServerBossEvent bar = bars.get(mob);
        if (bar == null) {
            bar = new ServerBossEvent(UUID.randomUUID(),
                    s.name != null ? s.name : mob.getName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
            bar.setPlayBossMusic(false);
            bars.put(mob, bar);
        }
        return bar;
    }

    /** The live boss bar of an auditioned fight, if any. */
    public @Nullable ServerBossEvent barOf(Mob mob) { return bars.get(mob); }

    // ---- the performance --------------------------------------------------

    private void fight(ServerLevel level, Mob mob, AuditionState s) {
        // The bar is fetched on every tick, so one removed by the leave hook is created again.
        ServerBossEvent bar = bar(mob, s);
        if (!MindAi.has(mob, PROGRAM)) install(mob, s); // program missing: reinstall it

        // The Math.max(1f, ...) avoids dividing by zero when max health is 0. For example, 80 of
        // 160 health gives a progress of 0.5.
        bar.setProgress(Mth.clamp(mob.getHealth() / Math.max(1f, mob.getMaxHealth()), 0f, 1f));
        if (!bossBarOn.on()) {
            // When the bar is turned off in config, any viewers it still has are removed on the
            // next tick.
            if (!bar.getPlayers().isEmpty()) bar.removeAllPlayers();
        } else if (mob.tickCount % 20 == 0) {
            double r = bossBarRange.d();
            // Iterates over a copy because removePlayer changes the set. Players who have moved to
            // another level are dropped.
            for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
                if (p.level() != level) bar.removePlayer(p);
            }
            for (ServerPlayer p : level.players()) {
                // Compares squared distances. With a range of 48, that is 2304.
                boolean near = p.distanceToSqr(mob) <= r * r;
                if (near && !bar.getPlayers().contains(p)) bar.addPlayer(p);
                else if (!near && bar.getPlayers().contains(p)) bar.removePlayer(p);
            }
        }

        // The target is picked again on each tick and may be null. MiniBoss.tick receives it as it
        // is.
        LivingEntity target = target(level, mob, s);
        MiniBoss.tick(level, mob, s.abilities, target);

        if (mob.tickCount % 8 == 0) {
            Vec3 c = mob.getBoundingBox().getCenter();
            level.sendParticles(MetaParticles.AUDITION_OMEN.get(), c.x, mob.getY() + mob.getBbHeight() * 0.3, c.z,
                    1, mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.01);
        }
    }

    /** The shooter if present and valid, else the nearest valid player, else its non-allied attacker. */
    @Nullable LivingEntity target(ServerLevel level, Mob mob, AuditionState s) {
        // The checks run in a fixed order, and each candidate must pass valid() within
        // targetRange.
        double r = targetRange.d();
        if (s.shooter != null && level.getEntity(s.shooter) instanceof LivingEntity sh && valid(mob, sh, r)) {
            return sh;
        }
        Player best = null; double bestD = Double.MAX_VALUE;
        for (Player p : level.players()) {
            if (!valid(mob, p, r)) continue;
            double d = p.distanceToSqr(mob);
            if (d < bestD) { bestD = d; best = p; }
        }
        if (best != null) return best;
        LivingEntity last = mob.getLastHurtByMob();
        // The last attacker is used only if it is not an ally under BossAbilities.
        return last != null && valid(mob, last, r) && !BossAbilities.ally(mob, last) ? last : null;
    }

    private static boolean valid(Mob mob, LivingEntity t, double r) {
        // Rejects dead entities, the mob itself, entities in another level and anything beyond r.
        // For example, r = 32 allows a squared distance of up to 1024.
        if (!t.isAlive() || t == mob || t.level() != mob.level() || t.distanceToSqr(mob) > r * r) return false;
        // Players in creative or spectator mode are never valid targets; every other entity that
        // passes the checks above is valid.
        return !(t instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    /**
     * Holds the same AuditionState object as the mob's stored state, so later changes to the
     * shooter show up in target().
     */
    private final class Fight implements MindAi.Program {
        private final Mob mob;
        private final AuditionState s;

        Fight(Mob mob, AuditionState s) { this.mob = mob; this.s = s; }

        /**
         * Returns null when the mob is not in a ServerLevel.
         */
        private @Nullable LivingEntity t() {
            return mob.level() instanceof ServerLevel level ? target(level, mob, s) : null;
        }

        @Override public int priority() { return PRIORITY; }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            // A burrowed boss stands still instead of chasing.
            if (BossAbilities.isBurrowed(m)) return MindAi.Move.stand();
            LivingEntity t = t();
            // Returns null when there is no valid target; otherwise it attacks at fightSpeed.
            return t == null ? null : MindAi.Move.attack(t, fightSpeed.d());
        }

        @Override
        public @Nullable LivingEntity forcedTarget(Mob m) { return t(); }
    }

    // ---- death: the payout ------------------------------------------------

    private void drops(LivingEntity e, DamageSource source, Collection<ItemEntity> drops) {
        // Runs for every living entity that drops loot. Any entity that is not an auditioned mob
        // in a ServerLevel returns at once.
        if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level)) return;
        AuditionState s = state(mob);
        if (s == null) return;

        RandomSource r = FwipRandom.get(level);
        // All bonus items spawn at the middle of the mob's height.
        Vec3 at = mob.position().add(0, mob.getBbHeight() * 0.5, 0);

        if (extraLoot.on()) {
            // Re-roll the mob's own loot table for the extra flavor, then sweeten with emeralds.
            mob.getLootTable().ifPresent(table -> {
                // Each pass rolls the mob's own loot table once more, and the callback adds each
                // stack to drops instead of spawning it.
                for (int i = 1; i < lootRolls.i(); i++) {
                    mob.dropFromLootTable(level, source, true, table, stack -> drops.add(item(level, at, stack)));
                }
            });
            int lo = Math.min(emeraldsMin.i(), emeraldsMax.i());
            int hi = Math.max(emeraldsMin.i(), emeraldsMax.i());
            // With min 5 and max 10, nextInt(6) gives 0 to 5, so the result is 5 to 10. When the
            // bounds are equal it is exactly lo, and 0 adds no emeralds.
            int emeralds = lo + (hi > lo ? r.nextInt(hi - lo + 1) : 0);
            if (emeralds > 0) drops.add(item(level, at, new ItemStack(Items.EMERALD, emeralds)));
        }

        if (trophy.on()) {
            ItemStack t = new ItemStack(BossKit.TROPHY_ITEM.get());
            // The trophy records the boss name, or the mob's own name when no boss name is set.
            t.set(BossKit.TROPHY_DATA.get(), TrophyData.of(s.name != null ? s.name : mob.getName(), mob));
            drops.add(item(level, at, t));
        }

        // Passes died = true, so the modifiers, the name and the state are left on the dying mob.
        end(level, mob, s, true);
    }

    private static ItemEntity item(ServerLevel level, Vec3 at, ItemStack stack) {
        ItemEntity it = new ItemEntity(level, at.x, at.y, at.z, stack);
        // Uses the standard pickup delay, so the loot cannot be grabbed the instant it appears.
        it.setDefaultPickUpDelay();
        return it;
    }

    // ---- teardown ---------------------------------------------------------

    /** Curtain down: remove the dart effect, or tear down directly if the effect is gone. */
    public void stepDown(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        AuditionState s = state(mob);
        if (s == null) return;
        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 16,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.03);
        level.sendParticles(MetaParticles.AUDITION_OMEN.get(), c.x, c.y, c.z, 10,
                mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.01);
        if (auditionSounds.on()) MetaUtil.sound(level, c, MetaSounds.AUDITION_STEP_DOWN.get(), SoundSource.HOSTILE, 1f, 1f);
        Holder<MobEffect> eff = effectHolder();
        if (eff != null && mob.hasEffect(eff)) mob.removeEffect(eff);
        else end(level, mob, s, false);
    }

    /** Shared teardown — the death drops, step-down and effect-ended all funnel here. */
    private void end(ServerLevel level, Mob mob, AuditionState s, boolean died) {
        // Detaches the bar, the AI program, the freeze, the minions, the visual and the roster
        // slot for every cause of teardown.
        ServerBossEvent bar = bars.remove(mob);
        if (bar != null) bar.removeAllPlayers();
        MindAi.clear(mob, PROGRAM);
        MobControl.release(mob, HOLD);
        MiniBoss.forget(mob);
        BossAbilities.setOwner(mob, null);
        BossAbilities.dismissMinions(level, mob);
        DartDataManager.clearVisual(mob, VISUAL);
        // Frees the shooter's roster slot so that later casts do not count this mob.
        AuditionRoster.get(level.getServer()).release(mob.getUUID());
        if (!died) {
            // Only a survivor gets its size and health back. A dead mob keeps its boosted values.
            unmodify(mob, Attributes.MAX_HEALTH, HEALTH_ID);
            unmodify(mob, Attributes.SCALE, SCALE_ID);
            // Health is clamped because max health has just dropped. For example, 150 of 160
            // becomes 20 when the base is 20.
            mob.setHealth(Math.min(mob.getHealth(), mob.getMaxHealth()));
            // The old name is restored only if the mob still carries the boss name, so a rename
            // made after the cast is kept.
            if (s.name != null && s.name.equals(mob.getCustomName())) {
                mob.setCustomName(s.oldName);
                mob.setCustomNameVisible(s.oldNameVisible);
            }
            // The state is removed last, so isAuditioned stays true until the teardown is done.
            DartDataManager.removeState(mob, STATE);
        }
    }

    // ---- hook wiring ------------------------------------------------------

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // Rebuilds the parts that are not saved, which are the freeze, the visual, the owner and
        // the fight program with its bar, for a mob that still has the effect.
        if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level)) return;
        AuditionState s = state(mob);
        if (s == null) return;
        // If the roster no longer lists this castId for the shooter, a newer cast has replaced
        // this boss, so it steps down instead of resuming.
        if (s.shooter != null && !AuditionRoster.get(level.getServer()).isCurrent(s.shooter, mob.getUUID(), s.castId)) {
            stepDown(mob); // no longer the current cast in the roster
            return;
        }
        // Clears any invisibility left from an earlier burrow that is no longer active.
        if (mob.isInvisible() && !BossAbilities.isBurrowed(mob)) mob.setInvisible(false); // not burrowed any more
        BossAbilities.setOwner(mob, s.shooter);
        if (s.stage == Stage.AUDITION) {
            MobControl.hold(mob, HOLD, MobControl.Hold.FROZEN);
            DartDataManager.setVisual(mob, VISUAL, 1);
        } else {
            DartDataManager.setVisual(mob, VISUAL, 2);
            install(mob, s);
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        if (!(e instanceof Mob mob)) return;
        AuditionState s = state(mob);
        // A live mob is fully restored; a dead one only has its fight torn down.
        if (s != null) end(level, mob, s, !mob.isAlive());
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() { return MetaParticles.AUDITION_OMEN.get(); }

    @Override
    public boolean endPuff() { return false; }

    /** Cast onto the target if it's a valid mob and isn't already auditioned. */
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // The ticks and stacks arguments are not used, because the cast is one-shot and gives an
        // infinite effect. Mobs that are already bosses, in a second phase or immune to control
        // are skipped.
        if (target instanceof Mob mob && target.level() instanceof ServerLevel level
                && !isAuditioned(mob) && !SecondPhaseDart.isPhaseTwo(mob) && !DartHit.isControlImmune(mob)) {
            cast(level, mob, shooter);
        }
    }

    /** Clear: curtain down. */
    @Override
    public void clearEffect(LivingEntity target) {
        // For a boss, clearing means stepping down. Any other target falls back to the default
        // clear.
        if (target instanceof Mob mob && state(mob) != null) stepDown(mob);
        else super.clearEffect(target);
    }

    /** Reveal early while still auditioning. */
    @Override
    public boolean trigger(LivingEntity target) {
        // Returns true only when a reveal actually happened. After the reveal the stage is BOSS,
        // so calling this again returns false.
        AuditionState s = state(target);
        if (s != null && s.stage == Stage.AUDITION && target instanceof Mob mob && target.level() instanceof ServerLevel level) {
            reveal(level, mob, s);
            return true;
        }
        return false;
    }
}
