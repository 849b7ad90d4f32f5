package com.milelor.fwip.dart.behavior.absurd.meta;

import com.mojang.serialization.Codec;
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
import com.milelor.fwip.dart.behavior.absurd.terrain.ComicPop;
import com.milelor.fwip.dart.behavior.elemental.FrostDart;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FrostedIceBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Weather Organ — a little cloud bound to the target for {@code duration}. Players tickle it;
 * past the cooldown it sneezes, with a comic "ACHOO!", and chains a randomly picked weather: a mini
 * thundercloud, a blizzard cone, or a mini tornado. After {@code maxSneezes} sneezes it is spent.
 * Destroying the cloud removes the effect. Blizzard snow and ice are ledger-backed.
 */
public final class WeatherOrganDart extends DartBehavior {

    /**
     * STATE is used both for registering the codec and for state lookup, so the two must stay the
     * same id.
     */
    static final String STATE = "fwip:weather_organ";
    /** Ledger owner tag for blizzard snow layers. */
    public static final String SNOW_OWNER = "fwip:weather_organ_snow";

    // ---- Lifecycle --------------------------------------------------------------------
    public final ConfigValue.Int duration = cfg.ticks("duration", 600);

    // ---- The cloud + tickle -----------------------------------------------------------
    private final ConfigSpec.Builder cloudCfg = cfg.section("cloud");
    /** Cooldown between accepted tickles on the same cloud. */
    public final ConfigValue.Int tickleCooldown = cloudCfg.ticks("tickleCooldown", 60);
    /** Sneezes before the organ is spent. */
    public final ConfigValue.Int maxSneezes = cloudCfg.integer("maxSneezes", 5, 1, 64);
    public final ConfigValue.Dbl hoverHeight = cloudCfg.blocks("hoverHeight", 0.6);
    /** Giggle time. */
    public final ConfigValue.Int giggleTicks = cloudCfg.ticks("giggleTime", 10);
    /** Wind-up before the storm move. */
    public final ConfigValue.Int windupTicks = cloudCfg.ticks("windupTime", 20);
    // ---- Weathers (weights are relative chances per sneeze) ---------------------------
    private final ConfigSpec.Builder weatherCfg = cfg.section("weathers");
    public final ConfigValue.Int weightThunder = weatherCfg.integer("weightThundercloud", 1, 0, 100);
    public final ConfigValue.Int weightBlizzard = weatherCfg.integer("weightBlizzard", 1, 0, 100);
    public final ConfigValue.Int weightTornado = weatherCfg.integer("weightTornado", 1, 0, 100);

    // ---- Thundercloud -----------------------------------------------------------------
    private final ConfigSpec.Builder thunderCfg = cfg.section("thundercloud");
    public final ConfigValue.Dbl thunderDistance = thunderCfg.blocks("thundercloudDistance", 12.0);
    public final ConfigValue.Int thunderTicks = thunderCfg.ticks("thundercloudTravelTime", 60);
    public final ConfigValue.Int thunderStrikes = thunderCfg.integer("thundercloudStrikes", 2, 1, 16);
    /** Whether the thundercloud uses real lightning bolts. */
    public final ConfigValue.Bool realLightning = thunderCfg.bool("realLightning", true);
    // ---- Blizzard ---------------------------------------------------------------------
    private final ConfigSpec.Builder blizzardCfg = cfg.section("blizzard");
    public final ConfigValue.Dbl blizzardLength = blizzardCfg.blocks("blizzardLength", 8.0);
    public final ConfigValue.Dbl blizzardAngle = blizzardCfg.number("blizzardHalfAngle", 35.0, 5, 89, ConfigValue.Unit.DEGREES);
    public final ConfigValue.Int blizzardTicks = blizzardCfg.ticks("blizzardTime", 30);
    public final ConfigValue.Int blizzardFrost = blizzardCfg.integer("blizzardFrostStacks", 2, 0, 32);
    private final ConfigValue.Bool freezesWater = blizzardCfg.bool("blizzardFreezesWater", true);
    private final ConfigValue.Bool snowLayers = blizzardCfg.bool("blizzardSnowLayers", true);
    public final ConfigValue.Int snowLife = blizzardCfg.ticks("blizzardSnowLife", 1200);
    public final ConfigValue.Int iceLife = blizzardCfg.ticks("blizzardIceLedgerTicks", 2400);

    // ---- Mini tornado -----------------------------------------------------------------
    private final ConfigSpec.Builder tornadoCfg = cfg.section("tornado");
    public final ConfigValue.Dbl tornadoDistance = tornadoCfg.blocks("tornadoDistance", 16.0);
    public final ConfigValue.Int tornadoTicks = tornadoCfg.ticks("tornadoTime", 100);
    /** How high it lifts victims. */
    public final ConfigValue.Dbl tornadoLift = tornadoCfg.blocks("tornadoLiftHeight", 6.0);
    public final ConfigValue.Int tornadoLiftTicks = tornadoCfg.ticks("tornadoLiftTime", 30);
    public final ConfigValue.Dbl tornadoRadius = tornadoCfg.blocks("tornadoRadius", 1.5);
    public final ConfigValue.Dbl tornadoFling = tornadoCfg.number("tornadoFlingSpeed", 1.1, 0, 8, ConfigValue.Unit.BLOCKS_PER_TICK);
    /** Eligibility: players are lifted too. */
    public final ConfigValue.Bool tornadoPlayers = tornadoCfg.bool("tornadoLiftsPlayers", true);
    /** Eligibility: item entities. */
    public final ConfigValue.Bool tornadoItems = tornadoCfg.bool("tornadoLiftsItems", true);

    // ---- Shared -----------------------------------------------------------------------
    /** Organ sounds (appear, giggle, sneeze, blizzard). */
    public final ConfigValue.Bool organSounds = cfg.section("feedback").bool("organSounds", true);

    // ---- The per-target cloud state ---------------------------------------------------
    /** Persisted: the per-target cloud state. */
    public static final class OrganState implements DartState {
        /**
         * The last-tickle default sits far in the past, so a fresh state passes the cooldown on
         * its first tickle. It is well above Long.MIN_VALUE, so "now - lastTickle" cannot overflow
         * for real game times.
         */
        static final MapCodec<OrganState> CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.INT.optionalFieldOf("sneezes", 0)
                                .forGetter(s -> s.sneezes),
                        Codec.LONG
                                .optionalFieldOf("last_tickle", -4611686018427387904L)
                                .forGetter(s -> s.lastTickle)
                ).apply(i, (sneezes, last) -> {
                    OrganState s = new OrganState();
                    s.sneezes = sneezes;
                    s.lastTickle = last;
                    return s;
                }));

        /** Sneezes fired so far. */
        public int sneezes;
        /** {@code level.getGameTime()} of the last accepted tickle (cooldown). */
        public long lastTickle = -4611686018427387904L;
        /** Transient: the live cloud, or null. */
        @Nullable OrganCloudEntity cloud;
        @Override public String stateId() { return STATE; }
    }

    /** The cloud state for a target, or null. */
    public static @Nullable OrganState state(LivingEntity e) { return DartDataManager.state(e, STATE, OrganState.class); }

    /**
     * The instance is set in the constructor; get falls back to the registry lookup before that.
     */
    private static @Nullable WeatherOrganDart instance;

    /** @return this dart. */
    public static WeatherOrganDart get() { return instance != null ? instance : (WeatherOrganDart) DartBehaviors.get(DartTypes.WEATHER_ORGAN); }

    /** The three weathers a sneeze can chain. */
    public enum Weather {
        /** A mini thundercloud. */
        THUNDERCLOUD,
        /** An angled snow cone from the cloud. */
        BLIZZARD,
        /** A mini tornado. */
        TORNADO;

        /** @return the lower-case name of this weather. */
        public String path() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Live blizzards, per level. */
    private final Map<ServerLevel, List<Blizzard>> blizzards = new IdentityHashMap<>();

    public WeatherOrganDart() {
        super(DartTypes.WEATHER_ORGAN);
        registerEffect(MobEffectCategory.NEUTRAL, 0x9FC6E8);
        instance = this;
        DartStates.register(STATE, OrganState.CODEC);
        FwipServerHooks.onLevelTick(level -> {
            List<Blizzard> list = blizzards.get(level);
            if (list == null || list.isEmpty()) return;
            // This loops over a copy because a blizzard may be removed from the live list
            // mid-loop. Removing from the list being iterated would throw.
            for (Blizzard b : new ArrayList<>(list))
                // Fault-isolated: a failing blizzard is dropped instead of breaking the others.
                try {
                    // tick returns false once the blizzard has run its full time, which drops it
                    // from the level's list.
                    if (!b.tick(level)) list.remove(b);
                } catch (RuntimeException ex) {
                    Fwip.LOGGER.warn("Fwip: a Weather Organ blizzard failed", ex);
                    list.remove(b);
                }
        });
        // Dart behaviors outlive servers, so the map is cleared on stop.
        FwipServerHooks.onServerStopped(s -> blizzards.clear());
    }

    // ---- Hooks ------------------------------------------------------------------------

    /**
     * hit: grant the cloud for {@code duration} ticks.
     */
    @Override public void onHitEntity(DartHit hit) {
        if (MetaUtil.playerImmune(this, hit)) return;
        LivingEntity target = hit.target();
        if (target instanceof TemporaryEntity) return;
        start(hit.level(), target, hit.duration(duration.i()));
    }

    /**
     * Grant (or re-grant) the cloud for {@code ticks}: create the state, apply the effect and
     * spawn the cloud right away.
     */
    public void start(ServerLevel level, LivingEntity target, int ticks) {
        OrganState s = state(target);
        if (s == null) {
            s = new OrganState();
            DartDataManager.putState(target, s);
        }
        // The effect lasts at least one tick even when a zero or negative duration is passed.
        target.addEffect(new MobEffectInstance(effectHolder(), Math.max(1, ticks), 0, false, true, true));
        ensureCloud(level, target, s);
    }

    private OrganCloudEntity ensureCloud(ServerLevel level, LivingEntity host, OrganState s) {
        // An existing cloud is reused only if it is still alive and in the host's current level.
        // Otherwise a new one spawns, for example after the host changes dimension.
        if (s.cloud != null && !s.cloud.isRemoved() && s.cloud.level() == level) return s.cloud;
        OrganCloudEntity c = OrganCloudEntity.spawn(level, host);
        // A respawned cloud carries over the sneeze count from the persisted state.
        c.setSneezes(s.sneezes);
        s.cloud = c;
        level.sendParticles(ParticleTypes.CLOUD, c.getX(), c.getY() + 0.2, c.getZ(), 10, 0.3, 0.1, 0.3, 0.02);
        if (organSounds.on())
            MetaUtil.sound(level, c.position(), MetaSounds.ORGAN_APPEAR.get(), SoundSource.NEUTRAL, 0.8F, 1.3F);
        return c;
    }

    /** The live cloud for a host, or null. */
    public @Nullable OrganCloudEntity cloudOf(LivingEntity host) {
        OrganState s = state(host);
        return (s == null || s.cloud == null || s.cloud.isRemoved()) ? null : s.cloud;
    }

    /**
     * The cloud check runs every 10 ticks, not every tick.
     */
    @Override public boolean effectTicksEvery(int tickCount, int amplifier) { return tickCount % 10 == 0; }

    @Override public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        OrganState s = state(e);
        if (s == null) return;
        // A spent organ no longer respawns its cloud; the effect just runs out.
        if (spent(e)) return;
        ensureCloud(level, e, s);
    }

    // ---- Tickle -> sneeze -------------------------------------------------------------

    /**
     * Player contact with the cloud: giggle now, and (past the cooldown) a sneeze
     * toward where they looked.
     */
    public void tickle(ServerLevel level, OrganCloudEntity cloud, Player by) {
        // The host is found by UUID in this level. A missing or non-living host, or one without
        // state, ignores the tickle.
        LivingEntity host = cloud.hostUuid() != null && level.getEntity(cloud.hostUuid()) instanceof LivingEntity l ? l : null;
        OrganState s = host != null ? state(host) : null;
        if (s == null) return;
        // A cloud that is mid-giggle or mid-sneeze ignores contact, and so does a spent organ.
        if (cloud.busy()) return;
        if (s.sneezes >= maxSneezes.i()) return;
        long now = level.getGameTime();
        // The giggle and puff play before the cooldown check, so every contact gets feedback even
        // when no sneeze follows.
        if (organSounds.on())
            MetaUtil.sound(level, cloud.position(), MetaSounds.ORGAN_GIGGLE.get(),
                    SoundSource.NEUTRAL, 1.0F, 1.2F + FwipRandom.get(level).nextFloat() * 0.3F);
        level.sendParticles(ParticleTypes.CLOUD, cloud.getX(), cloud.getY() + 0.2, cloud.getZ(), 3, 0.25, 0.1, 0.25, 0.01);
        // Only an accepted tickle moves lastTickle, so tickling during the cooldown never extends
        // it. Example: cooldown 60 and last tickle at 1000: a tickle at 1040 gives 40 < 60 and is
        // refused, while one at 1060 is accepted.
        if (now - s.lastTickle < tickleCooldown.i()) {
            cloud.notYet();
            return;
        }
        s.lastTickle = now;
        cloud.startSneeze(by, forward(by, cloud), pick(FwipRandom.get(level)));
    }

    /**
     * Horizontal "facing" vector: the player's look flattened, else from the player toward the
     * cloud, else +Z.
     * @return a unit horizontal vector.
     */
    static Vec3 forward(Entity by, Entity cloud) {
        Vec3 look = by.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // A look pointing nearly straight up or down has almost no horizontal part (squared length
        // below 0.001), so the direction from the player to the cloud is used instead. If they
        // share x/z as well, +Z is the last fallback, so normalize never divides by zero.
        if (flat.lengthSqr() < 1.0e-3) flat = new Vec3(cloud.getX() - by.getX(), 0, cloud.getZ() - by.getZ());
        if (flat.lengthSqr() < 1.0e-6) flat = new Vec3(0, 0, 1);
        return flat.normalize();
    }

    /**
     * Weighted three-way weather pick (a weight of 0 excludes that weather).
     * @return the weather to chain.
     */
    public Weather pick(RandomSource r) {
        // Negative weights count as 0. Example: weights 2, 0, 1 give total 3; roll 0–1 picks
        // thundercloud, roll 2 picks tornado, and blizzard can never be picked.
        int a = Math.max(0, weightThunder.i()), b = Math.max(0, weightBlizzard.i()), c = Math.max(0, weightTornado.i());
        int total = a + b + c;
        // When all weights are 0, the pick falls back to a uniform choice over the three, so a
        // sneeze always chains some weather.
        if (total <= 0) return Weather.values()[r.nextInt(3)]; // all zeroed: fall back to uniform
        int roll = r.nextInt(total);
        if (roll < a) return Weather.THUNDERCLOUD;
        if (roll < a + b) return Weather.BLIZZARD;
        return Weather.TORNADO;
    }

    /**
     * Fire one sneeze: a forward wind burst, then the chained weather from the muzzle.
     * @param level the level.
     * @param cloud the sneezing cloud.
     * @param host the cloud's host (state store).
     * @param by the tickling player, when any.
     * @param dir horizontal forward direction.
     * @param weather the weather to chain.
     */
    public void sneeze(ServerLevel level, OrganCloudEntity cloud, LivingEntity host, @Nullable Entity by,
                       Vec3 dir, Weather weather) {
        OrganState s = state(host);
        if (s == null) return;
        // The count rises before the weather fires. This method does not check maxSneezes itself;
        // the callers gate on it.
        s.sneezes++;
        cloud.setSneezes(s.sneezes);
        Vec3 at = cloud.position().add(0, 0.2, 0);

        if (organSounds.on()) MetaUtil.sound(level, at, FwipSounds.SNEEZE.get(), SoundSource.NEUTRAL, 1.2F, 1.4F);

        // Wind burst: a forward cone of drifting motes (directional via `count 0`).
        for (int i = 0; i < 12; i++) {
            // Motes speed up from 0.30 to 0.63 blocks per tick across the 12 steps, with a small
            // random spread.
            Vec3 v = dir.scale(0.30 + i * 0.03)
                    .add((level.getRandom().nextDouble() - 0.5) * 0.15,
                            (level.getRandom().nextDouble() - 0.5) * 0.10,
                            (level.getRandom().nextDouble() - 0.5) * 0.15);
            level.sendParticles(MetaParticles.ORGAN_WIND.get(), at.x, at.y, at.z, 0, v.x, v.y, v.z, 1.0);
        }
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 6, 0.2, 0.1, 0.2, 0.05);
        // Comic relief: an "ACHOO!" just downwind of the cloud.
        ComicPop.spawn(level, at.add(dir.scale(0.7)).add(0, 0.35, 0), "fwip.comic.achoo", -1);

        switch (weather) {
            case THUNDERCLOUD -> MiniThundercloudEntity.launch(level, at.add(dir.scale(0.8)), dir, by);
            case BLIZZARD -> blizzard(level, at, dir, by, host);
            case TORNADO -> {
                // Ground it at the surface just ahead of the cloud (bounded search), else at the host's height.
                double g = MetaUtil.surfaceBelow(level, at.x + dir.x * 1.5, at.y, at.z + dir.z * 1.5, 12);
                // A NaN surface means no ground was found, so the tornado starts at the host's
                // height instead.
                Vec3 base = new Vec3(at.x + dir.x * 1.5, Double.isNaN(g) ? host.getY() : g, at.z + dir.z * 1.5);
                MiniTornadoEntity.launch(level, base, dir);
            }
        }
    }

    /** @return whether this host's cloud has used up its sneezes. */
    public boolean spent(LivingEntity host) {
        OrganState s = state(host);
        return s != null && s.sneezes >= maxSneezes.i();
    }

    /** The cloud entity vanished: drop the cloud reference and remove the effect. */
    void cloudGone(LivingEntity host) {
        OrganState s = state(host);
        // The cloud reference is dropped before the effect is removed.
        if (s != null) s.cloud = null;
        Holder<MobEffect> eff = effectHolder();
        if (eff != null && host.hasEffect(eff)) host.removeEffect(eff);
    }

    /**
     * The effect resumed: respawn the cloud unless the organ is spent.
     */
    @Override public void effectResumed(LivingEntity e, int amplifier) {
        OrganState s = state(e);
        if (s == null || !(e.level() instanceof ServerLevel level) || spent(e)) return;
        // Clearing the reference forces a fresh cloud to spawn, even if the old reference still
        // looks live.
        s.cloud = null;
        ensureCloud(level, e, s);
    }

    /** The effect ended: dissolve the cloud and drop the state. */
    @Override public void effectEnded(ServerLevel level, LivingEntity e) {
        OrganState s = state(e);
        if (s == null) return;
        if (s.cloud != null && !s.cloud.isRemoved()) s.cloud.dissolve(level);
        // The state is removed only after the cloud dissolves, so nothing respawns it from
        // leftover state.
        DartDataManager.removeState(e, STATE);
    }

    @Override public boolean endPuff() { return false; }
    @Override protected @Nullable ParticleOptions immuneParticle() { return ParticleTypes.CLOUD; }

    @Override public int defaultDuration() { return duration.i(); }

    @Override public void applyEffect(LivingEntity e, @Nullable Entity by, int dur, int stacks) {
        if (!(e.level() instanceof ServerLevel level) || e instanceof TemporaryEntity || DartHit.isControlImmune(e)) return;
        start(level, e, dur);
    }

    /**
     * Fire a sneeze right away (spawning the cloud if needed), facing from {@code by} or along the
     * host's yaw; a null {@code weather} picks one at random.
     * @return false when the host has no organ or it is spent.
     */
    public boolean sneezeNow(ServerLevel level, LivingEntity host, @Nullable Entity by, @Nullable Weather weather) {
        OrganState s = state(host);
        if (s == null || spent(host)) return false;
        OrganCloudEntity cloud = ensureCloud(level, host, s);
        // With no tickler, the direction comes from the host's yaw with zero pitch.
        Vec3 dir = by != null ? forward(by, cloud) : Vec3.directionFromRotation(0, host.getYRot());
        sneeze(level, cloud, host, by, new Vec3(dir.x, 0, dir.z).normalize(),
                weather != null ? weather : pick(FwipRandom.get(level)));
        // This sneeze used the last one, so the cloud is marked spent right away.
        if (spent(host)) cloud.spend();
        return true;
    }

    // ---- Blizzard
    /**
     * One live {@code blizzard()} event: a snow front advances along a flat cone, chilling each
     * column once as it passes (snow layers on surfaces, frosted ice on open source water) and
     * frosting each caught entity once.
     */
    private final class Blizzard {

        final Vec3 origin, dir;
        final @Nullable Entity by;
        final @Nullable LivingEntity host; // the organ's host — never frosted by its own blizzard
        final List<int[]> columns = new ArrayList<>(); // {x, z}, nearest-first
        final Set<Entity> frosted = Collections.newSetFromMap(new IdentityHashMap<>());
        int age, done;

        Blizzard(ServerLevel level, Vec3 origin, Vec3 dir, @Nullable Entity by, @Nullable LivingEntity host) {
            this.origin = origin;
            this.dir = dir;
            this.by = by;
            this.host = host;
            double len = blizzardLength.d();
            // The scan square reaches one block past the cone length. Example: length 8 gives r =
            // 9, a 19×19 grid of column centres tested against the cone.
            int r = (int) Math.ceil(len) + 1;
            BlockPos o1 = BlockPos.containing(origin);
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Each column is tested at its block centre, at the origin's height.
                    Vec3 c = new Vec3(o1.getX() + dx + 0.5, origin.y, o1.getZ() + dz + 0.5);
                    if (inCone(origin, dir, len, blizzardAngle.d(), c)) columns.add(new int[] { o1.getX() + dx, o1.getZ() + dz });
                }
            // Columns are sorted nearest-first so the advance loop in tick can stop at the first
            // column beyond the front. "done" then marks every column before it as chilled exactly
            // once.
            columns.sort((a, b) -> Double.compare(dist2(a), dist2(b)));
        }

        double dist2(int[] c) {
            double dx = c[0] + 0.5 - origin.x, dz = c[1] + 0.5 - origin.z;
            return dx * dx + dz * dz;
        }

        boolean tick(ServerLevel level) {
            age++;
            // Clamping to at least 1 keeps the front formula from dividing by zero when the time
            // is configured as 0.
            int total = Math.max(1, blizzardTicks.i());
            double len = blizzardLength.d();
            // The front reaches full length at 60% of the run and then holds. Example: length 8
            // and 30 ticks gives full reach at tick 18; at age 9 the front is 8 * 9/18 = 4 blocks,
            // and from tick 18 to 30 it stays at 8.
            double front = len * Math.min(1.0, age / (total * 0.6)); // snow travels to 60%, then lingers

            // Drifting flakes across the passed part of the cone, slanted downward.
            RandomSource r = FwipRandom.get(level);
            for (int i = 0; i < 10; i++) {
                double d = r.nextDouble() * front;
                // The sideways spread grows with distance along the cone. At 35° (tan ≈ 0.7) and d
                // = 4, flakes land up to about ±2.8 blocks off the axis.
                double side = (r.nextDouble() * 2.0 - 1.0) * Math.tan(Math.toRadians(blizzardAngle.d())) * d;
                // (-dir.z, dir.x) is the horizontal perpendicular to dir. The random downward
                // offset of up to 1.5 makes the snow fall on a slant.
                Vec3 p = origin.add(dir.scale(d)).add(-dir.z * side, -r.nextDouble() * 1.5, dir.x * side);
                Vec3 v = dir.scale(0.35);
                level.sendParticles(MetaParticles.ORGAN_SNOW.get(), p.x, p.y, p.z, 0, v.x, -0.05, v.z, 1.0);
                if (i % 3 == 0)
                    level.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 1, 0.1, 0.1, 0.1, 0.02);
            }

            // Advance: chill each column once as the front passes it.
            while (done < columns.size() && Math.sqrt(dist2(columns.get(done))) <= front + 0.5)
                chill(level, columns.get(done)[0], columns.get(done++)[1]);

            // Entities: flat cone test within 4.5 blocks vertically; each entity is frosted once.
            AABB box = new AABB(origin, origin).inflate(len + 1, 4, len + 1);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    x -> x.isAlive() && x != host && !x.isSpectator()
                            && !(x instanceof TemporaryEntity) && !frosted.contains(x))) {
                Vec3 p = e.position();
                // Entities with feet more than 4.5 blocks above or below the origin are skipped.
                if (Math.abs(p.y - origin.y) > 4.5) continue;
                // The cone length is capped at the current front, so entities ahead of the snow
                // are not frosted yet. The frosted set keeps a later tick from frosting them
                // again.
                if (inCone(origin, dir, Math.min(front + 0.5, len), blizzardAngle.d(), p)) {
                    frosted.add(e);
                    frost(e);
                    e.clearFire(); // the blizzard puts out fire
                }
            }
            if (age % 10 == 0 && WeatherOrganDart.get().organSounds.on())
                MetaUtil.sound(level, origin.add(dir.scale(front * 0.5)), MetaSounds.ORGAN_BLIZZARD.get(),
                        SoundSource.WEATHER, 0.6F, 1.2F);
            // The blizzard stays in the list until its age reaches the configured time.
            return age < total;
        }

        void frost(LivingEntity e) {
            int n = blizzardFrost.i();
            // Zero configured stacks, or a frost-immune target, means no frost at all; the fire is
            // still put out.
            if (n <= 0 || FrostDart.isImmune(e)) {
                return;
            }
          FrostDart frost = (FrostDart) DartBehaviors.get(DartTypes.FROST);
          // Frost is added on top of the target's current stacks rather than replacing them.
          frost.applyEffect(e, by, DartHit.scaledDuration(e, frost.defaultDuration()),
                        frost.stacks(e) + n);
        }

        void chill(ServerLevel level, int x, int z) {
            // Climb up to four blocks out of solid blocks, then find the surface below.
            double fromY = origin.y;
            BlockPos p = BlockPos.containing(x + 0.5, fromY, z + 0.5);
            int climb = 0;
            // This climbs at most four blocks out of solid collision. If the spot is still solid
            // after that, the column is skipped.
            while (!level.getBlockState(p).getCollisionShape(level, p).isEmpty() && climb < 4) {
                p = p.above();
                climb++;
            }
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty())
                return; // boxed in
            double top = MetaUtil.surfaceBelow(level, x + 0.5, p.getY() + 0.5, z + 0.5, 8);
            if (Double.isNaN(top)) return; // no surface found
            // Nudging just below the surface height selects the block whose top forms the surface.
            BlockPos surface = BlockPos.containing(x + 0.5, top - 0.01, z + 0.5);
            FluidState fluid = level.getFluidState(surface);
            // Only a still water source block with air above it becomes frosted ice. Other
            // surfaces fall through to the snow path.
            if (fluid.is(Fluids.WATER) && fluid.isSource()
                    && level.getBlockState(surface).is(Blocks.WATER) && level.getBlockState(surface.above()).isAir()) {
                if (!freezesWater.on()) return;             // water freezing off: the surface stays untouched
                BlockState ice = Blocks.FROSTED_ICE.defaultBlockState().setValue(FrostedIceBlock.AGE, 0);
                // Spots the ledger already records are left alone. The ice counts as placed by the
                // tickler for the protection check.
                if (!WorldChangeLedger.isRecorded(level, surface) && Protection.canPlace(level, surface, ice, by, Direction.UP))
                    WorldChangeLedger.place(level, surface, ice, "fwip:frost_ice", Math.max(1, WeatherOrganDart.this.iceLife.i()), null, 3);
                return;
            }
            BlockPos above = surface.above();
            // Snow goes only into air not already recorded, so overlapping blizzards don't stack
            // ledger entries on one spot.
            if (snowLayers.on() && level.getBlockState(above).isAir() && !WorldChangeLedger.isRecorded(level, above)) {
                BlockState snow = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1);
                // Snow that couldn't stand on the surface below, or that protection refuses, is
                // skipped for this column.
                if (!snow.canSurvive(level, above) || !Protection.canPlace(level, above, snow, by, Direction.UP)) return;
                WorldChangeLedger.place(level, above, snow, SNOW_OWNER, Math.max(1, snowLife.i()), null, 3);
            }
        }
    }

    /**
     * Start a blizzard from {@code origin} along {@code dir}; it runs on the level tick.
     */
    public void blizzard(ServerLevel level, Vec3 origin, Vec3 dir, @Nullable Entity by, @Nullable LivingEntity host) {
        // A blizzard fixes its cone shape from the length and angle configured at creation; its
        // run time is read on every tick.
        blizzards.computeIfAbsent(level, k -> new ArrayList<>()).add(new Blizzard(level, origin, dir, by, host));
        if (organSounds.on())
            MetaUtil.sound(level, origin, MetaSounds.ORGAN_BLIZZARD.get(), SoundSource.WEATHER, 1.2F, 1.0F);
    }

    /**
     * Point-in-cone test: ahead of the origin (at least 0.2), within {@code length}, within
     * {@code halfAngle} degrees of {@code dir} plus half a block (flat plane).
     */
    static boolean inCone(Vec3 origin, Vec3 dir, double length, double halfAngleDeg, Vec3 p) {
        double dx = p.x - origin.x, dz = p.z - origin.z;
        double along = dx * dir.x + dz * dir.z;
        // Points closer than 0.2 along dir, or behind the origin, are excluded. Example: dir +Z,
        // half-angle 35°, point offset (0.3, 5): along = 5 and side = 0.3 ≤ 5 * tan 35° + 0.5 ≈
        // 4.0, so it is inside.
        if (along < 0.2 || along > length) return false;
        double side = Math.abs(-dx * dir.z + dz * dir.x);
        // The half-block slack keeps the narrow tip near the origin wide enough to catch whole
        // block columns.
        return side <= along * Math.tan(Math.toRadians(halfAngleDeg)) + 0.5;
    }

}
