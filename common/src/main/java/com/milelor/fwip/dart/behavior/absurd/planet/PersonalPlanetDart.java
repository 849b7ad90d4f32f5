/*
 * Turns a dart hit on a living non-player target into a floating planet built from nearby blocks,
 * and keeps the server-side records for every live planet. A hit goes to start, which checks
 * eligibility, picks the nearest liftable blocks through select and the cached offsets table, lays
 * them out, spawns a PersonalPlanet and applies the status effect. Two structures are shared:
 * planets enter byHost in start and leave through forget, and hosts whose effect has no planet
 * wait in dropEffect until upkeep runs for their level. beforeHostAi and afterHostAi are meant to
 * bracket a host's AI pass as a pair.
 */
package com.milelor.fwip.dart.behavior.absurd.planet;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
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
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The constructor stores each new instance in the static field that get() returns. The static
 * helpers shake and beforeHostAi therefore use the most recently built dart, and see null before
 * any is built.
 */
public final class PersonalPlanetDart extends DartBehavior {
    public static final String OWNER = "fwip:personal_planet";

    /** Mob-control hold key for a planet's host. */
    public static final String HOLD_FORM = "fwip:planet";

    public static final int TAKE_FLAGS = 818;

    public static final Identifier FX_SHAKE = Fwip.id("planet_shake");
    public static final Identifier FX_MINED = Fwip.id("planet_mined");
    public static final Identifier FX_LIGHTNING = Fwip.id("planet_lightning");

    /**
     * Passed to PlanetLayout.build as the test for which lifted block states count as terrain.
     */
    public static final TagKey<Block> TERRAIN = TagKey.create(Registries.BLOCK, Fwip.id("planet_terrain"));

    /**
     * A negative destroy strength makes the block unbreakable under vanilla rules. liftable also
     * rejects PlanetHollowBlock, so one planet never lifts another planet's hollow.
     */
    public static final RegistryEntry<Block, PlanetHollowBlock> HOLLOW = Reg.block("planet_hollow",
            PlanetHollowBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.NONE).noCollision().noOcclusion()
                    .strength(-1f, 3_600_000f).noLootTable().pushReaction(PushReaction.BLOCK).forceSolidOn()
                    .isValidSpawn((s, l, p, t) -> false)
                    .isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p, a) -> false)
                    .noTerrainParticles());

    /**
     * noSummon keeps the type out of the summon command, so start is the only way it is created
     * here. updateInterval(1) sends position updates every tick.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<PersonalPlanet>> PLANET = Reg.keyed(Registries.ENTITY_TYPE, "personal_planet", key ->
            EntityType.Builder.of(PersonalPlanet::new, MobCategory.MISC).noLootTable().noSummon().fireImmune()
                    .sized(1f, 1f).clientTrackingRange(10).updateInterval(1).build(key));

    /**
     * DUST is shared by rumble, fizzle and immuneParticle; the other particles are not used in
     * this class.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DUST = FwipParticles.simple("planet_dust");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> STAR = FwipParticles.simple("planet_star");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> RAIN = FwipParticles.simple("planet_rain");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SNOW = FwipParticles.simple("planet_snow");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPLASH = FwipParticles.simple("planet_splash");

    // ── Forming ──────────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder formCfg = cfg.section("planet_forming");
    /**
     * Range 20 to 50,000, default 5000. blocksWanted replaces it while the testBlocks override is
     * positive.
     */
    public final ConfigValue.Int planetBlocks = formCfg.integer("planetBlocks", 5000, 20, 50_000);
    /**
     * select clamps both values to at least 1. A flatness of 4 makes a block one layer up count as
     * far as one 4 blocks away sideways.
     */
    public final ConfigValue.Dbl liftRadius = formCfg.blocks("liftRadius", 24);
    public final ConfigValue.Dbl liftFlatness = formCfg.number("liftFlatness", 4, 1, 8);
    /**
     * start fizzles when select returns fewer blocks than this, for example 15 blocks found
     * against a minimum of 20.
     */
    public final ConfigValue.Int minBlocks = formCfg.integer("minBlocks", 20, 1, 100_000);
    /**
     * Added to the host's box centre height to give the planet's starting centre in start.
     */
    public final ConfigValue.Dbl coreLift = formCfg.blocks("coreLift", 0.5);
    /**
     * Read through formTicksWanted, so testFormTicks can override it.
     */
    public final ConfigValue.Int formTicks = formCfg.ticks("formTicks", 160);
    public final ConfigValue.Int crackTicks = formCfg.ticks("crackTicks", 8);
    public final ConfigValue.Int peelFlightTicks = formCfg.ticks("peelFlightTicks", 14);
    public final ConfigValue.Int peelFlightMax = formCfg.ticks("peelFlightMax", 30);
    /** Extra peel flight ticks per block. */
    public final ConfigValue.Dbl peelFlightPerBlock = formCfg.number("peelFlightPerBlock", 0.4, 0, 20, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int peelRateMin = formCfg.integer("peelRateMin", 1, 1, 512);
    public final ConfigValue.Int peelRateMax = formCfg.integer("peelRateMax", 64, 1, 512);
    public final ConfigValue.Int floatUpTicks = formCfg.ticks("floatUpTicks", 30);
    public final ConfigValue.Bool screenShake = formCfg.bool("screenShake", true);
    /**
     * Radius and peak strength for the forming shake that start sends, with the strength falling
     * off linearly with distance.
     */
    public final ConfigValue.Dbl shakeRadius = formCfg.blocks("shakeRadius", 16);
    /** Peak camera roll, degrees, at the epicentre. */
    public final ConfigValue.Dbl shakeStrength = formCfg.number("shakeStrength", 1.2, 0, 20, ConfigValue.Unit.DEGREES);

    // ── Mini-blocks ──────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder miniCfg = cfg.section("planet_mini_blocks");
    /**
     * Together with the sky height, these feed layoutParams. When hillsAndHollows is off, the
     * relief is sent as 0 whatever terrainRelief holds.
     */
    public final ConfigValue.Dbl miniScale = miniCfg.number("miniScale", 0.0125, 0.001, 0.5, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Bool hills = miniCfg.bool("hillsAndHollows", true);
    public final ConfigValue.Dbl terrainRelief = miniCfg.number("terrainRelief", 1.5, 0, 16);
    public final ConfigValue.Dbl pocketMargin = miniCfg.number("pocketMargin", 0.0, 0, 8);
    public final ConfigValue.Int skyHeight = miniCfg.integer("skyHeight", 24, 4, 160);

    // ── Effect on walking ────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder walkCfg = cfg.section("planet_gravity_walking");
    public final ConfigValue.Bool pullsPlayers = walkCfg.bool("pullsInPlayers", true);
    public final ConfigValue.Dbl gravityRadius = walkCfg.blocks("gravityRadius", 6);
    public final ConfigValue.Int shrinkTicks = walkCfg.ticks("shrinkTicks", 20);
    public final ConfigValue.Dbl playerGravity = walkCfg.number("playerGravity", 0.08, 0, 1, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl playerDrag = walkCfg.number("playerDrag", 0.98, 0, 1);
    public final ConfigValue.Int easeTicks = walkCfg.ticks("easeTicks", 10);

    // ── Rolling ──────────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder rollCfg = cfg.section("planet_rolling");
    public final ConfigValue.Bool rolls = rollCfg.bool("rolls", true);
    public final ConfigValue.Dbl speedFactor = rollCfg.multiplier("speedFactor", 0.5);
    public final ConfigValue.Bool miniSpeed = rollCfg.bool("miniSpeed", true);
    public final ConfigValue.Dbl acceleration = rollCfg.number("acceleration", 0.25, 0.01, 1);
    public final ConfigValue.Dbl cushion = rollCfg.number("cushion", 4.0, 0, 64);
    public final ConfigValue.Dbl planetGravity = rollCfg.number("planetGravity", 0.08, 0, 1, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl planetDrag = rollCfg.number("planetDrag", 0.98, 0, 1);
    /** The planet's own step-up height. */
    public final ConfigValue.Dbl stepHeight = rollCfg.blocks("stepHeight", 1);
    public final ConfigValue.Dbl climbSpeed = rollCfg.number("climbSpeed", 0.35, 0.01, 4, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl thudSpeed = rollCfg.number("thudSpeed", 0.45, 0, 4, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl thudShake = rollCfg.number("thudShake", 2.0, 0, 20, ConfigValue.Unit.DEGREES);
    public final ConfigValue.Dbl rollSoundSpacing = rollCfg.number("rollSoundSpacing", 6.0, 0.5, 512);
    public final ConfigValue.Dbl pushStrength = rollCfg.multiplier("pushStrength", 0.6);

    // ── Weather and sky ──────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder skyCfg = cfg.section("planet_weather_clouds");
    public final ConfigValue.Bool weather = skyCfg.bool("weather", true);
    public final ConfigValue.Choice<WeatherMode> weatherMode = skyCfg.choice("weatherMode", WeatherMode.class, WeatherMode.OWN);
    public final ConfigValue.Choice<Precipitation> precipitation = skyCfg.choice("precipitation", Precipitation.class, Precipitation.BIOME);
    public final ConfigValue.Int clearTicksMin = skyCfg.ticks("clearTicksMin", 60);
    public final ConfigValue.Int clearTicksMax = skyCfg.ticks("clearTicksMax", 240);
    public final ConfigValue.Int rainTicksMin = skyCfg.ticks("rainTicksMin", 240);
    public final ConfigValue.Int rainTicksMax = skyCfg.ticks("rainTicksMax", 520);
    public final ConfigValue.Dbl thunderChance = skyCfg.chance("thunderChance", 0.35);
    public final ConfigValue.Int weatherFadeTicks = skyCfg.ticks("weatherFadeTicks", 40);
    public final ConfigValue.Bool lightning = skyCfg.bool("lightning", true);
    public final ConfigValue.Int lightningMin = skyCfg.ticks("lightningMin", 50);
    public final ConfigValue.Int lightningMax = skyCfg.ticks("lightningMax", 160);

    public final ConfigValue.Dbl rainNear = skyCfg.number("rainNear", 22, 0, 400);
    public final ConfigValue.Dbl rainAround = skyCfg.number("rainAround", 10, 0, 400);
    public final ConfigValue.Bool clouds = skyCfg.bool("clouds", true);
    public final ConfigValue.Int cloudCount = skyCfg.integer("cloudCount", 8, 0, 64);
    public final ConfigValue.Int cloudRainExtra = skyCfg.integer("cloudRainExtra", 6, 0, 64);
    public final ConfigValue.Dbl cloudHeight = skyCfg.number("cloudHeight", 12, 2, 160);
    public final ConfigValue.Dbl cloudSize = skyCfg.number("cloudSize", 14, 1, 160);
    /** Ticks for one cloud lap. */
    public final ConfigValue.Int cloudLap = skyCfg.ticks("cloudLap", 2400);
    public final ConfigValue.Bool moon = skyCfg.bool("moon", true);
    public final ConfigValue.Int moonLap = skyCfg.ticks("moonLap", 200);
    public final ConfigValue.Dbl moonDistance = skyCfg.number("moonDistance", 40, 4, 400);
    public final ConfigValue.Dbl moonSize = skyCfg.number("moonSize", 4, 0.5, 64);
    public final ConfigValue.Dbl starsPerSecond = skyCfg.number("starsPerSecond", 3, 0, 100);
    public final ConfigValue.Dbl dustPerSecond = skyCfg.number("dustPerSecond", 4, 0, 100);

    // ── Water ────────────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder waterCfg = cfg.section("planet_water");
    /**
     * When off, select skips every liquid block, so seas can't form from lifted water.
     */
    public final ConfigValue.Bool seas = waterCfg.bool("seas", true);
    public final ConfigValue.Dbl floatAbove = waterCfg.number("floatAbove", 0.4, -1, 1);
    /** Vertical bobbing amplitude, blocks. */
    public final ConfigValue.Dbl bobHeight = waterCfg.blocks("bobHeight", 0.02);
    public final ConfigValue.Int bobPeriod = waterCfg.integer("bobPeriod", 40, 1, 1200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl lavaSinkSpeed = waterCfg.number("lavaSinkSpeed", 0.02, 0, 1, ConfigValue.Unit.BLOCKS_PER_TICK);

    // ── Digging and building ─────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder digCfg = cfg.section("planet_digging_building");
    public final ConfigValue.Bool digging = digCfg.bool("digging", true);
    public final ConfigValue.Bool minedDrops = digCfg.bool("minedDrops", true);
    public final ConfigValue.Bool building = digCfg.bool("building", true);
    public final ConfigValue.Choice<PlacedBlocks> placedBlocks = digCfg.choice("placedBlocks", PlacedBlocks.class, PlacedBlocks.KEEP);
    public final ConfigValue.Bool usingBlocks = digCfg.bool("usingBlocks", true);

    // ── Ending ───────────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder endCfg = cfg.section("planet_end");
    /**
     * The default effect length. effectAdded also uses it when the effect instance can't be read
     * back.
     */
    public final ConfigValue.Int duration = endCfg.ticks("duration", 600);
    public final ConfigValue.Bool flyHome = endCfg.bool("blocksFlyHome", true);
    public final ConfigValue.Int returnTicks = endCfg.ticks("returnTicks", 140);
    public final ConfigValue.Int returnRateMin = endCfg.integer("returnRateMin", 1, 1, 512);
    public final ConfigValue.Int returnRateMax = endCfg.integer("returnRateMax", 64, 1, 512);
    public final ConfigValue.Int returnFlightMin = endCfg.ticks("returnFlightMin", 12);
    public final ConfigValue.Int returnFlightMax = endCfg.ticks("returnFlightMax", 40);
    /** Extra return flight ticks per block. */
    public final ConfigValue.Dbl returnFlightPerBlock = endCfg.number("returnFlightPerBlock", 0.6, 0, 20, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int floatOutTicks = endCfg.ticks("floatOutTicks", 20);
    public final ConfigValue.Int noFallTicks = endCfg.ticks("noFallTicks", 200);

    // ── Runtime ──────────────────────────────────────────────────────────────────────────────────
    private static @Nullable PersonalPlanetDart instance;
    /**
     * Filled on the first holder() call and reused after that.
     */
    private @Nullable Holder<MobEffect> cachedHolder;
    /** Live planets keyed by their host. */
    private final Map<LivingEntity, PersonalPlanet> byHost = new IdentityHashMap<>();
    /** Hosts whose effect comes off at the next upkeep of their level, unless they have a planet by then. */
    private final List<LivingEntity> dropEffect = new ArrayList<>();
    /** Set while this class adds or removes the effect itself, so {@code effectAdded} ignores it. */
    private boolean starting;
    /** Test override: lift exactly this many blocks. <= 0 → the config default. */
    private int testBlocks = -1;
    /** Test override: a forming duration of exactly this many ticks. <= 0 → the config default. */
    private int testFormTicks = -1;

    public PersonalPlanetDart() {
        super(DartTypes.PERSONAL_PLANET);
        // Registers the effect as harmful. The colour argument is passed through unchanged.
        registerEffect(MobEffectCategory.HARMFUL, 0x4F8FD8);
        instance = this;
        PlanetSounds.init();

        // upkeep runs once per level tick for each level. Gravity work that spans the server runs
        // at the end of each server tick.
        FwipServerHooks.onLevelTick(this::tickLevel);
        FwipServerHooks.onServerTick(PlanetGravity::serverTickEnd);

        FwipServerHooks.onStartTracking((target, player) -> {
            if (target instanceof PersonalPlanet p) {
                // A player who starts tracking a planet is sent its full state as a series of
                // payload parts, so clients coming into range catch up at once.
                for (PlanetSyncPayload part : PlanetSyncPayload.full(p)) FwipNetwork.INSTANCE.sendToPlayer(player, part);
            }
        });
        // A planet that leaves its level without having ended is abandoned; a leaving non-player loses
        // its core shrink.
        FwipServerHooks.onEntityLeave((e, level) -> {
            // Only a planet that is not ended is abandoned; one that ended normally just leaves.
            if (e instanceof PersonalPlanet p && !p.isEnded()) p.abandon();
            if (e instanceof Player p) PlanetGravity.forget(p);
            // A non-player leaving the level has its core-shrink scale reset to 1, so it doesn't
            // stay shrunk where no planet tracks it.
            if (e instanceof LivingEntity l && !(e instanceof Player)) PlanetGravity.setScale(l, PlanetGravity.CORE_SHRINK, 1);
        });
        FwipServerHooks.onPlayerLeave(PlanetGravity::forget);

        // A host can't be teleported away from its planet, except by a dart's own teleport.
        FwipServerHooks.onTeleport((e, x, y, z) ->
                !(e instanceof LivingEntity l) || (!byHost.containsKey(l) || FwipServerHooks.isDartTeleport()));
        FwipServerHooks.onHurt(PlanetGravity::filterFall);
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            // Server-side player joins let PlanetGravity restore or set up that player's state.
            if (entity instanceof Player p && !level.isClientSide()) PlanetGravity.joined(p, level);
            // A non-player joining with a core shrink but no planet gets its normal scale back.
            if (entity instanceof LivingEntity l && !(entity instanceof Player) && !level.isClientSide()
                    && PlanetGravity.hasCoreShrink(l) && planetOf(l) == null)
                PlanetGravity.setScale(l, PlanetGravity.CORE_SHRINK, 1);

            // A fresh projectile from a tilted player starts at the owner's eye along their up direction.
            if (!fromDisk && PlanetGravity.anyTilted && entity instanceof Projectile pr
                    && pr.getOwner() instanceof Player owner && pr.tickCount == 0) {
                Vec3 up = PlanetGravity.upOf(owner);
                if (up != null) {
                    // The start height is the eye height less 0.1 times the owner's shrink value.
                    // With eye height 1.62 and a shrink value of 1 that gives 1.52 blocks along
                    // up.
                    double h = owner.getEyeHeight() - 0.1 * PlanetGravity.shrinkOf(owner);
                    pr.setPos(owner.getX() + up.x * h, owner.getY() + up.y * h, owner.getZ() + up.z * h);
                    // Sets the previous position to the new spot, so the first frame's
                    // interpolation starts there and not at the old spawn point.
                    pr.setOldPosAndRot();
                }
            }
            // This hook never cancels a join.
            return true;
        });

        // Clears every shared map and list at shutdown, so a later server run in the same process
        // starts with no leftover hosts, effect drops, gravity or container state.
        FwipServerHooks.onServerStopped(s -> {
            byHost.clear();
            dropEffect.clear();
            PlanetGravity.clear();
            PlanetContainers.clear();
        });

        PlanetActionPayload.register();
        PlanetSyncPayload.register();
        PlanetCommands.register();
    }

    /**
     * Null until a PersonalPlanetDart has been constructed.
     */
    public static @Nullable PersonalPlanetDart get() {
        return instance;
    }

    public Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        if (h == null) cachedHolder = h = effectHolder();
        return h;
    }

    /**
     * Returns null for an unknown host, a removed planet or an ended one, even when a map entry
     * still exists.
     */
    public @Nullable PersonalPlanet planetOf(LivingEntity host) {
        PersonalPlanet p = byHost.get(host);
        return p != null && !p.isRemoved() && !p.isEnded() ? p : null;
    }

    /**
     * Unlike planetOf, this keeps ended planets that are not yet removed, so callers also see
     * planets that are on their way home.
     */
    public List<PersonalPlanet> planets(ServerLevel level) {
        List<PersonalPlanet> out = new ArrayList<>();
        for (PersonalPlanet p : byHost.values()) if (p.level() == level && !p.isRemoved()) out.add(p);
        return out;
    }

    /** Releases the host's mob control and queues its effect for removal at the next upkeep. */
    void dropEffectLater(LivingEntity host) {
        MobControl.release(host, HOLD_FORM);
        if (!dropEffect.contains(host)) dropEffect.add(host);
    }

    /** Removes a planet from the host map. */
    void forget(PersonalPlanet p) {
        // Matches by identity and removes every key mapped to this planet, then recomputes anyHost
        // from what remains.
        byHost.values().removeIf(v -> v == p);
        anyHost = !byHost.isEmpty();
    }

    // ── Tuning ───────────────────────────────────────────────────────────────────────────────────

    /** Test-only: lift exactly {@code n} blocks. A value <= 0 restores the config value. */
    public void testBlocks(int n) { testBlocks = n; }

    /** Test-only: a forming duration of exactly {@code ticks}. A value <= 0 restores the config value. */
    public void testFormTicks(int ticks) { testFormTicks = ticks; }

    public int blocksWanted() {
        // Example: testBlocks 0 or -1 returns the configured planetBlocks, and testBlocks 300
        // returns 300.
        return testBlocks > 0 ? testBlocks : planetBlocks.i();
    }

    public int formTicksWanted() {
        return testFormTicks > 0 ? testFormTicks : formTicks.i();
    }

    // ── Hits ─────────────────────────────────────────────────────────────────────────────────────

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Dead targets get nothing, not even the rumble.
        if (!t.isAlive()) return;
        if (hit.targetIsPlayer()) {
            // Players are never lifted; they only get the rumble as feedback.
            rumble(hit.level(), t);
            return;
        }
        // hit.duration is given the configured duration as its fallback; the result becomes the
        // effect length in start.
        start(hit.level(), t, hit.shooter(), hit.duration(duration.i()));
    }

    @Override
    public void controlBlocked(DartHit hit) {
        // A blocked control attempt gets the same rumble feedback as a hit on a player.
        rumble(hit.level(), hit.target());
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return DUST.get();
    }

    /** Dust, ground particles and a low rumble at the target's feet, without any effect. */
    void rumble(ServerLevel level, LivingEntity t) {
        // The block under the target's feet picks the block particles, which are skipped when that
        // block is air. Particle spread scales with the target's width.
        BlockState ground = level.getBlockState(t.blockPosition().below());
        level.sendParticles(DUST.get(), t.getX(), t.getY() + 0.1, t.getZ(), 10,
                t.getBbWidth() * 0.7, 0.05, t.getBbWidth() * 0.7, 0.01);
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    t.getX(), t.getY() + 0.05, t.getZ(), 12, t.getBbWidth() * 0.6, 0.02, t.getBbWidth() * 0.6, 0.05);
        }
        level.playSound(null, t.getX(), t.getY(), t.getZ(), PlanetSounds.RUMBLE.get(), SoundSource.NEUTRAL, 0.35f, 1.6f);
    }

    public static boolean eligible(LivingEntity t) {
        // Players, control-immune entities and anything already riding a planet are refused.
        return t.isAlive() && !(t instanceof Player) && !DartHit.isControlImmune(t)
                && (t.getVehicle() == null || !(t.getVehicle() instanceof PersonalPlanet));
    }

    // ── Starting ─────────────────────────────────────────────────────────────────────────────────

    /** Begin a planet around {@code target}, or return the one already there. {@code null} = couldn't. */
    public @Nullable PersonalPlanet start(ServerLevel level, LivingEntity target, @Nullable Entity shooter, int ticks) {
        if (!eligible(target)) {
            // A refused target gets the rumble, and no effect or planet is created.
            rumble(level, target);
            return null;
        }

        PersonalPlanet existing = planetOf(target);
        if (existing != null) {
            // A planet coming home is returned as is, and the effect is not renewed.
            if (existing.phase() != PersonalPlanet.HOMECOMING) addEffect(target, shooter, ticks);
            return existing;
        }

        // select only reads the world; nothing is taken until the planet entity is set up.
        List<PlanetLayout.Lifted> lifted = select(level, target, shooter, blocksWanted());
        // Too few blocks: no planet.
        if (lifted.size() < minBlocks.i()) {
            fizzle(level, target);
            return null;
        }

        Vec3 c = target.getBoundingBox().getCenter();
        // Host half-extents for the layout, with the planet's own core shrink taken out.
        double unscaled = Math.max(1e-6, target.getScale() / Math.max(1e-6,
                PlanetGravity.multiplier(target, PlanetGravity.CORE_SHRINK)));
        PlanetLayout.Result layout = PlanetLayout.build(lifted, target.getBbWidth() * 0.5 * unscaled / target.getScale(),
                target.getBbHeight() * 0.5 * unscaled / target.getScale(), layoutParams(level),
                s -> s.is(TERRAIN));

        PersonalPlanet planet = PLANET.get().create(level, EntitySpawnReason.TRIGGERED);
        // If the entity can't be created, null is returned before the host is registered or given
        // the effect.
        if (planet == null) return null;
        // The host leaves any vehicle and drops its passengers before the planet forms.
        target.stopRiding();
        target.ejectPassengers();

        // setup runs before addFreshEntity, so the planet enters the level already configured. It
        // is then put in byHost before the effect is applied, so effect hooks fired by addEffect
        // find the planet.
        planet.setup(level, target, shooter, layout, lifted, c.x, c.y + coreLift.d(), c.z, this);
        level.addFreshEntity(planet);
        byHost.put(target, planet);
        anyHost = true;
        addEffect(target, shooter, ticks);

        level.playSound(null, c.x, c.y, c.z, PlanetSounds.RUMBLE.get(), SoundSource.NEUTRAL, 1.6f, 0.7f);
        level.playSound(null, c.x, c.y, c.z, PlanetSounds.SUCTION.get(), SoundSource.NEUTRAL, 1.2f, 0.9f);
        // Nearby players' screens shake until forming ends.
        shake(level, c, shakeStrength.d(), planet.formEnd(), shakeRadius.d());
        return planet;
    }

    /**
     * Sets starting inside try/finally, so even a failing addEffect clears the flag; a flag left
     * set would make effectAdded ignore every later effect.
     */
    private void addEffect(LivingEntity target, @Nullable Entity shooter, int ticks) {
        starting = true;
        try {
            // A length of 0 or less becomes 1 tick. The instance is amplifier 0, not ambient, with
            // particles hidden and the icon shown.
            target.addEffect(new MobEffectInstance(holder(), Math.max(1, ticks), 0, false, false, true), shooter);
        } finally {
            starting = false;
        }
    }

    public PlanetLayout.Params layoutParams(ServerLevel level) {
        // Each call draws a fresh seed from the level's random, so two planets built from the same
        // blocks can differ.
        return new PlanetLayout.Params(miniScale.d(), hills.on() ? terrainRelief.d() : 0, pocketMargin.d(),
                skyHeight.i(), FwipRandom.get(level).nextLong());
    }

    // ── Lifting ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Cube offsets sorted by distance², with the vertical axis stretched by {@code flatness}. Cached for
     * the last radius and flatness used.
     */
    private static int @Nullable [] offsets;
    /**
     * Cache keys are compared by exact double equality, so any change to radius or flatness
     * rebuilds the table.
     */
    private static double offsetsRadius = -1, offsetsFlatness = -1;

    /**
     * Synchronized because the static cache is shared by every caller.
     */
    private static synchronized int[] offsets(double radius, double flatness) {
        if (offsets != null && offsetsRadius == radius && offsetsFlatness == flatness) return offsets;
        // Example: radius 24 and flatness 4 give r = 25 horizontally and rv = 7 vertically. A cell
        // is kept when its weighted squared distance is at most 25.5².
        int r = (int) Math.ceil(radius) + 1;
        int rv = (int) Math.ceil(radius / flatness) + 1;
        List<int[]> list = new ArrayList<>();
        for (int x = -r; x <= r; x++) for (int y = -rv; y <= rv; y++) for (int z = -r; z <= r; z++) {
            double m = x * x + (y * flatness) * (y * flatness) + z * z;
            // The fourth slot is the sort key: squared distance × 16, rounded, so the integer
            // comparison resolves steps of 1/16.
            if (m <= (radius + 1.5) * (radius + 1.5)) list.add(new int[]{x, y, z, (int) Math.round(m * 16)});
        }
        list.sort(Comparator.comparingInt(a -> a[3]));
        // The result is flat x, y, z triples in nearest-first order; the sort key is dropped.
        int[] out = new int[list.size() * 3];
        for (int i = 0; i < list.size(); i++) {
            out[i * 3] = list.get(i)[0];
            out[i * 3 + 1] = list.get(i)[1];
            out[i * 3 + 2] = list.get(i)[2];
        }
        offsets = out;
        offsetsRadius = radius;
        offsetsFlatness = flatness;
        return out;
    }

    /**
     * The nearest {@code want} liftable blocks around the target's centre, by vertically flattened
     * distance, that the shooter may break; returned sorted by position.
     */
    List<PlanetLayout.Lifted> select(ServerLevel level, LivingEntity target, @Nullable Entity shooter, int want) {
        Vec3 c = target.getBoundingBox().getCenter();
        // Both values are clamped to at least 1. This keeps the cached table valid and stops
        // flatness from shrinking the vertical reach past the radius.
        double radius = Math.max(1, liftRadius.d());
        double flat = Math.max(1, liftFlatness.d());
        int[] off = offsets(radius, flat);

        int bx = (int) Math.floor(c.x), by = (int) Math.floor(c.y), bz = (int) Math.floor(c.z);
        List<double[]> found = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        double cutoff = Double.MAX_VALUE;
        for (int i = 0; i < off.length; i += 3) {
            int x = bx + off[i], y = by + off[i + 1], z = bz + off[i + 2];
            double dx = x + 0.5 - c.x, dy = y + 0.5 - c.y, dz = z + 0.5 - c.z;
            // The exact distance is measured from the block centre to the true box centre, while
            // the offset table was sorted from the floored centre cell.
            double m = dx * dx + dy * flat * dy * flat + dz * dz;
            // Offsets are sorted by their cell distance: once it passes the want-th pick by 2×flat,
            // nothing further out can be nearer.
            double coarse = off[i] * off[i] + off[i + 1] * flat * off[i + 1] * flat + off[i + 2] * off[i + 2];
            // The early exit uses the integer offset distance. The 2×flat margin covers the gap
            // between offset distance and exact distance. Example: cutoff 10 with flat 4 stops the
            // scan once an offset lies beyond 18.
            if (found.size() >= want && Math.sqrt(coarse) > cutoff + 2 * flat) break;
            // The table reaches radius+1.5, so the exact radius is enforced here.
            if (m > radius * radius) continue;
            p.set(x, y, z);
            BlockState s = level.getBlockState(p);
            if (!liftable(level, p, s)) continue;
            if (!seas.on() && s.getBlock() instanceof LiquidBlock) continue;
            found.add(new double[]{dx, dy, dz, m, x, y, z});
            // The cutoff is fixed when the want-th block is found. Blocks found later but before
            // the break are still kept, and the sort below settles the order.
            if (found.size() == want) cutoff = Math.sqrt(m);
        }
        // Sorted by exact flattened distance, so the nearest candidates are tried first.
        found.sort(Comparator.comparingDouble(a -> a[3]));

        List<PlanetLayout.Lifted> out = new ArrayList<>(Math.min(want, found.size()));
        for (double[] f : found) {
            if (out.size() >= want) break;
            p.set((int) f[4], (int) f[5], (int) f[6]);
            // Only blocks the shooter may break are lifted.
            if (!Protection.canBreak(level, p, shooter)) continue;
            out.add(new PlanetLayout.Lifted(p.immutable(), level.getBlockState(p), null, f[0], f[1], f[2]));
        }
        // The final x, y, z order is independent of distance and gives a stable order for the
        // layout.
        out.sort(Comparator.comparingInt((PlanetLayout.Lifted l) -> l.pos().getX())
                .thenComparingInt(l -> l.pos().getY()).thenComparingInt(l -> l.pos().getZ()));
        return out;
    }

    /**
     * What a planet will take: no air, excluded or hollow blocks, nothing unbreakable, no flowing
     * liquid, and nothing recorded in the change ledger.
     */
    static boolean liftable(ServerLevel level, BlockPos pos, BlockState s) {
        // Air, tagged exclusions and planet hollows are never lifted.
        if (s.isAir() || s.is(FwipTags.PLANET_EXCLUDED) || s.getBlock() instanceof PlanetHollowBlock) return false;
        // A negative destroy speed means unbreakable, as with bedrock.
        if (s.getDestroySpeed(level, pos) < 0) return false;
        // Liquid source blocks may be lifted; flowing liquid may not.
        if (s.getBlock() instanceof LiquidBlock && !s.getFluidState().isSource()) return false;
        // Positions already recorded in the change ledger are left alone.
        return !WorldChangeLedger.isRecorded(level, pos);
    }

    /** Too few blocks to lift: a puff of particles and a fizzle sound. */
    private void fizzle(ServerLevel level, LivingEntity t) {
        Vec3 c = t.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 16, t.getBbWidth() * 0.5, t.getBbHeight() * 0.4,
                t.getBbWidth() * 0.5, 0.03);
        level.sendParticles(DUST.get(), c.x, c.y, c.z, 8, t.getBbWidth() * 0.6, t.getBbHeight() * 0.4,
                t.getBbWidth() * 0.6, 0.01);
        level.playSound(null, c.x, c.y, c.z, PlanetSounds.FIZZLE.get(), SoundSource.NEUTRAL, 0.8f,
                1.2f + FwipRandom.get(level).nextFloat() * 0.2f);
    }

    /**
     * Shake the screens of players in this level near {@code at} for {@code ticks}. Strength falls off
     * linearly to zero at {@code radius}.
     */
    static void shake(ServerLevel level, Vec3 at, double strength, int ticks, double radius) {
        PersonalPlanetDart dart = get();
        // Without a dart instance the config can't be read, so the shake is sent anyway.
        if (dart != null && !dart.screenShake.on()) return;
        for (ServerPlayer p : level.players()) {
            double d = p.position().distanceTo(at);
            if (d > radius) continue;
            // Example: strength 1.2 and radius 16 give 0.9 at 4 blocks away and 0 at 16 blocks.
            double s = strength * (1 - d / radius);
            FwipNetwork.INSTANCE.sendToPlayer(p, new DartFxPayload(FX_SHAKE, -1, -1, at,
                    // x = strength, y = ticks, z = radius
                    new Vec3(s, ticks, radius), ticks));
        }
    }

    // ── Container hooks ──────────────────────────────────────────────────────────────────────────

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // Calls made while this class adds or removes the effect itself, and client-side calls,
        // are ignored.
        if (starting || !(e.level() instanceof ServerLevel level)) return;
        if (planetOf(e) == null) {
            MobEffectInstance inst = e.getEffect(holder());
            // An effect added from elsewhere starts a planet; if that fails, the effect comes off at the
            // next upkeep rather than inside addEffect.
            if (start(level, e, null, inst == null ? duration.i() : inst.getDuration()) == null) dropEffect.add(e);
            return;
        }
    }

    /** A resumed effect with no planet behind it is dropped at the next upkeep. */
    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // The effect is not removed inside the hook itself; upkeep removes it later if there is
        // still no planet.
        if (planetOf(e) == null) dropEffect.add(e);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        PersonalPlanet p = planetOf(e);
        // The effect running out sends a live planet home.
        if (p != null) p.beginHomecoming(level);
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
        // The stack count is ignored, and only server levels start a planet.
        if (target.level() instanceof ServerLevel level) start(level, target, shooter, ticks);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        PersonalPlanet p = planetOf(target);
        // The planet is sent home before the effect is removed; the effect is removed even when
        // there is no planet.
        if (p != null && target.level() instanceof ServerLevel level) p.beginHomecoming(level);
        target.removeEffect(holder());
    }

    @Override
    public boolean trigger(LivingEntity target) {
        PersonalPlanet p = planetOf(target);
        // Returns false when the target has no live planet or is on the client. Otherwise the
        // planet is sent home, the effect is dropped and true is returned.
        if (p == null || !(target.level() instanceof ServerLevel level)) return false;
        p.beginHomecoming(level);
        target.removeEffect(holder());
        return true;
    }

    // ── Tick ─────────────────────────────────────────────────────────────────────────────────────

    private void tickLevel(ServerLevel level) {
        long t0 = PlanetProfile.start();
        try {
            upkeep(level);
        } finally {
            PlanetProfile.add(PlanetProfile.Kind.SERVER_MANAGER, t0);
        }
    }

    private void upkeep(ServerLevel level) {
        if (!dropEffect.isEmpty()) {
            // Iterates over a copy because entries are removed during the loop. Hosts in other
            // levels wait for their own level's tick.
            for (LivingEntity e : new ArrayList<>(dropEffect)) {
                if (e.level() != level) continue;
                dropEffect.remove(e);
                // A host that gained a planet after being queued keeps its effect.
                if (planetOf(e) == null) {
                    starting = true;
                    // starting is set during the removal so effect hooks ignore the change, and
                    // try/finally always clears it.
                    try { e.removeEffect(holder()); } finally { starting = false; }
                    // The core shrink is reset to scale 1 along with the effect.
                    PlanetGravity.setScale(e, PlanetGravity.CORE_SHRINK, 1);
                }
            }
        }
        if (!byHost.isEmpty()) {
            // Copy: handling a planet can change byHost.
            for (PersonalPlanet p : new ArrayList<>(byHost.values())) {
                if (p.level() != level) continue;
                // A planet removed without ending is abandoned.
                if (p.isRemoved() && !p.isEnded()) p.abandon();
                if (p.isRemoved()) continue;
                // Each live planet in this level pins its host once per level tick.
                p.pinHost();
            }
        }
        // Gravity runs after the effect queue and the host pins have been handled for this level.
        PlanetGravity.tickLevel(level, this);
    }

    // ── Mob AI pin ───────────────────────────────────────────────────────────────────────────────
    // While a host's planet is in phase 1, the host's AI runs as if it stood on the ground below the
    // planet; its real position is put back afterwards.

    /** True while any host has a planet. */
    public static volatile boolean anyHost;

    public static void beforeHostAi(Mob mob) {
        PersonalPlanetDart d = PersonalPlanetDart.get();
        if (d == null) return;
        PersonalPlanet p = d.byHost.get(mob);
        // Only hosts whose planet is live and in the PLANET phase are shifted.
        if (p == null || p.isRemoved() || p.phase() != PersonalPlanet.PLANET) return;
        // The real position is stored before the move so afterHostAi can restore it exactly.
        SHIFTED.put(mob, new double[] {mob.getX(), mob.getY(), mob.getZ()});
        mob.setPos(mob.getX(), p.groundBelow(), mob.getZ());
    }

    public static void afterHostAi(Mob mob) {
        // Does nothing when beforeHostAi didn't shift this mob, so it can be called after every AI
        // pass.
        double[] was = SHIFTED.remove(mob);
        if (was == null) return;
        mob.setPos(was[0], was[1], was[2]);
    }

    /** Host → its real position for the AI pass ({@link #beforeHostAi}/{@link #afterHostAi}). */
    private static final Map<Mob, double[]> SHIFTED = new IdentityHashMap<>();

    /**
     * Values for the weatherMode option; the default is OWN.
     */
    public enum WeatherMode {
        OWN,
        REAL,
        BOTH,
        CLEAR,
        RAIN,
        THUNDER
    }

    /**
     * Values for the precipitation option; the default is BIOME.
     */
    public enum Precipitation {
        BIOME,
        RAIN,
        SNOW
    }

    /**
     * Values for the placedBlocks option; the default is KEEP.
     */
    public enum PlacedBlocks {
        KEEP,
        GIVE_BACK
    }
}
