package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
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
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * <h2>Balloon Dart</h2>
 * <p>
 * A hit ties balloons to the target — one per hit, several for wide
 * creatures. Each balloon is its own {@link BalloonEntity}, hung on a ring
 * slot above the host (see {@link #balloonSpot}).
 * </p>
 * <p>
 * Every fully inflated balloon adds {@code riseSpeed} of lift, and the host
 * drifts with a shared wind. With {@code cantWalk} the host is rooted through
 * a {@link MobControl} hold.
 * </p>
 * <p>
 * The wind heading is rolled per {@code windChangeTicks} period from the level
 * seed and dimension, and eased from the previous heading over the first
 * {@code windTurnTicks}.
 * </p>
 * <p>
 * When the effect ends the balloons come loose (or pop if almost expired),
 * and depending on {@code slowFallingAfterPop} the host gets slow falling and
 * no fall damage until it lands.
 * </p>
 */
public final class BalloonDart extends DartBehavior {

    /** The hold reason registered with {@link MobControl}. */
    public static final String HOLD = "fwip:balloon";

    /**
     * The visual key carrying the wind heading (tenths of a degree) and the
     * lifting flag.
     */
    public static final String VISUAL = "fwip:balloon";

    /**
     * The visual key carrying the rise rate and the wind speed, both in
     * thousandths of a block per tick.
     */
    public static final String VISUAL_SPEED = "fwip:balloon_speed";

    /**
     * The fall-damage modifier for a soft landing.
     */
    public static final Identifier SOFT_LANDING_ID = Fwip.id("balloon_soft_landing");

    /**
     * An update interval of 1 sends the balloon's position every tick so it keeps up with its
     * moving host.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<BalloonEntity>> BALLOON = Reg.keyed(
            Registries.ENTITY_TYPE,
            "balloon",
            key -> EntityType.Builder.of(BalloonEntity::new, MobCategory.MISC)
                    .noLootTable().noSummon().sized(0.8F, 1.0F).clientTrackingRange(10).updateInterval(1).build(key)
    );

    public static final RegistryEntry<ParticleType<?>, ParticleType<RubberScrap>> SCRAP = RubberScrap.TYPE;

    public enum SoftFall { PLAYERS, EVERYONE, NOBODY }

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    /**
     * Upward velocity per inflated balloon, in blocks per tick; wide mobs
     * get a scaled share (see {@link #perBalloonRise}).
     */
    private final ConfigValue.Dbl riseSpeed = onMob.number("riseSpeed", 0.10D, 0.0D, 2.0D, ConfigValue.Unit.BLOCKS_PER_TICK);
    /**
     * How long an attached balloon takes to inflate.
     */
    private final ConfigValue.Int inflateTicks = onMob.ticks("inflateTicks", 10);

    /**
     * Whether a ballooned mob is rooted through MobControl's hold.
     */
    private final ConfigValue.Bool cantWalk = onMob.bool("cantWalk", true);
    private final ConfigValue.Dbl wideWidth = onMob.blocks("wideMobWidth", 2.0D);
    private final ConfigValue.Int wideBalloons = onMob.integer("wideMobBalloons", 2, 1, 16);
    private final ConfigValue.Dbl wideRise = onMob.multiplier("wideMobRiseMultiplier", 0.5D);
    private final ConfigSpec.Builder windCfg = cfg.section("wind");
    private final ConfigValue.Dbl windSpeed = windCfg.number("windSpeed", 0.05D, 0.0D, 2.0D, ConfigValue.Unit.BLOCKS_PER_TICK);
    /**
     * The minimum of 20 keeps the period positive for the division in windAngle.
     */
    private final ConfigValue.Int windChangeTicks = windCfg.integer("windChangeTicks", 1000, 20, 1728000, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int windTurnTicks = windCfg.integer("windTurnTicks", 60, 0, 1000, ConfigValue.Unit.TICKS);
    private final ConfigSpec.Builder landCfg = cfg.section("landing");
    private final ConfigValue.Choice<SoftFall> softFall = landCfg.choice("slowFallingAfterPop", SoftFall.class, SoftFall.PLAYERS);
    /**
     * How long the slow falling after the last balloon lasts.
     */
    private final ConfigValue.Int slowFallTicks = landCfg.ticks("slowFallingTicks", 60);
    /**
     * The longest the fall-damage protection lasts after the last balloon,
     * if the host has not landed before.
     */
    private final ConfigValue.Int softLandingMax = landCfg.ticks("softLandingMaxTicks", 400);
    private final ConfigSpec.Builder looseCfg = cfg.section("loose_balloons");

    /**
     * How long a loose balloon lives.
     */
    private final ConfigValue.Int looseLife = looseCfg.ticks("looseBalloonLife", 200);
    /**
     * How fast a loose balloon rises, in blocks per tick.
     */
    private final ConfigValue.Dbl looseRise = looseCfg.number("looseBalloonRise", 0.10D, 0.0D, 2.0D, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigSpec.Builder lookCfg = cfg.section("look");
    /**
     * How far above the host's head a fully inflated balloon hangs; each
     * balloon adds a small per-slot variation on top.
     */
    private final ConfigValue.Dbl stringLength = lookCfg.blocks("stringLength", 1.6D);
    /**
     * The horizontal distance between the rings of balloons around the host.
     */
    private final ConfigValue.Dbl bunchSpread = lookCfg.blocks("bunchSpread", 0.55D);
    /**
     * The scrap count puffed at a moment of pop.
     */
    private final ConfigValue.Int scrapParticles = lookCfg.integer("scrapParticles", 14, 0, 128);
    private final ConfigValue.Bool stretchSound = lookCfg.bool("stretchSound", true);

    /**
     * The most recently constructed behaviour is used; balloonGone does nothing until one exists.
     */
    private static @Nullable BalloonDart instance;

    /**
     * The balloons tied to each host. Not saved; rebuilt by a scan in
     * {@link #balloons} when empty.
     */
    private final Map<LivingEntity, List<BalloonEntity>> tied = new IdentityHashMap<>();

    /**
     * Hosts with a pending soft landing, mapped to its deadline in game time.
     */
    private final Map<LivingEntity, Long> landing = new IdentityHashMap<>();

    /**
     * How many ticks a ballooned host has gone without any balloon; the
     * effect is removed after a short grace.
     */
    private final Map<LivingEntity, Integer> missing = new IdentityHashMap<>();

    /**
     * The lift code last published per host, so changes are sent promptly.
     */
    private final Map<LivingEntity, Integer> sentLift = new IdentityHashMap<>();

    /**
     * Builds the behaviour and wires the server hooks it owns.
     */
    public BalloonDart() {
        super(DartTypes.BALLOON);
        registerEffect(MobEffectCategory.HARMFUL, 0xE23B3B);
        instance = this;
        FwipServerHooks.onLevelTick(this::tickLandings);
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l) {
                tied.remove(l);
                missing.remove(l);
                sentLift.remove(l);
                // The landing map no longer tracks this entity, so its fall-damage modifier is
                // removed now.
                if (landing.remove(l) != null) {
                    softLanding(l, false);
                }
            }
        });
        FwipServerHooks.onServerStopped(s -> {
            tied.clear();
            landing.clear();
            missing.clear();
            sentLift.clear();
        });
    }

    /**
     * The live behaviour, once registered.
     */
    public static @Nullable BalloonDart get() {
        return instance;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) {
            return;
        }
        balloon(hit.level(), t, hit.shooter(), hit.duration(duration.i()), StuckDarts.toLocal(t, hit.pos()));
    }

    /**
     * Applies the effect and ties new balloons to the host: one, or
     * {@code wideMobBalloons} for a wide host.
     */
    public void balloon(ServerLevel level, LivingEntity t, @Nullable Entity shooter, int ticks, Vec3 attachLocal) {
        if (ticks <= 0) {
            return;
        }

        // The effect is added before the balloons exist. The missing-balloon grace counter is
        // cleared below, so the first ticks do not count against it.
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        List<BalloonEntity> have = balloons(t);
        RandomSource r = FwipRandom.get(level);
        int n = isWide(t) ? wideBalloons.i() : 1;
        for (int i = 0; i < n; i++) {
            BalloonEntity b = BALLOON.get().create(level, EntitySpawnReason.TRIGGERED);
            if (b != null) {
                // have grows after each spawn, so the balloons from one call get distinct slots
                // and colours. When create returns null, that balloon is skipped.
                int slot = freeSlot(have);
                b.tie(t, freshColour(have, r), slot, attachLocal, ticks);
                Vec3 p = balloonSpot(t, slot, 0.0F);
                b.snapTo(p.x, p.y, p.z, 0.0F, 0.0F);
                level.addFreshEntity(b);
                have.add(b);
            }
        }
        if (stretchSound.on()) {
            level.playSound(null, t.getX(), t.getY() + t.getBbHeight(), t.getZ(),
                    FwipSounds.BALLOON_STRETCH.get(), SoundSource.NEUTRAL, 1.0F, 0.9F + r.nextFloat() * 0.2F);
        }
        hold(t);
        missing.remove(t);
        updateVisual(level, t);
    }

    /**
     * The lowest bunch slot no live tied balloon holds.
     */
    private static int freeSlot(List<BalloonEntity> have) {
        // The loop always ends: n balloons occupy at most n slots, so slot n is free at the
        // latest.
        for (int slot = 0; ; slot++) {
            boolean used = false;
            for (BalloonEntity b : have) {
                if (!b.isRemoved() && b.slot() == slot) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                return slot;
            }
        }
    }

    /**
     * A random colour the bunch does not already have; once all six are
     * taken it is plain random.
     */
    private static int freshColour(List<BalloonEntity> have, RandomSource r) {
        boolean[] used = new boolean[6];
        int free = 6;
        for (BalloonEntity b : have) {
            // floorMod maps any stored colour, including a negative one, into 0..5 before it is
            // used as an index.
            int c = Math.floorMod(b.colour(), 6);
            if (!b.isRemoved() && !used[c]) {
                used[c] = true;
                free--;
            }
        }
        if (free <= 0) {
            return r.nextInt(6);
        }
        // pick counts down only across free colours, so each unused colour is equally likely.
        int pick = r.nextInt(free);
        for (int c = 0; c < 6; c++) {
            if (!used[c] && pick-- == 0) {
                return c;
            }
        }
        return r.nextInt(6);
    }

    /**
     * Whether the host is wider than {@code wideMobWidth}.
     */
    public boolean isWide(LivingEntity t) {
        // The comparison is strict: a host exactly wideMobWidth wide is not wide.
        return t.getBbWidth() > wideWidth.d();
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return new RubberScrap(0);
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // A block hit releases a loose balloon in a random colour.
        ServerLevel level = hit.level();
        BalloonEntity b = BALLOON.get().create(level, EntitySpawnReason.TRIGGERED);
        if (b != null) {
            RandomSource r = hit.random();
            b.loose(r.nextInt(6), looseLife.i());
            // Off the struck face; a hit on a block's underside moves it a
            // further block down so it clears the block.
            Vec3 out = Vec3.atLowerCornerOf(hit.face().getUnitVec3i()).scale(0.45D);
            // A balloon is 1.0 tall and positioned at its base. Under a block it must sit a full
            // block lower to clear the block.
            Vec3 p = hit.location().add(out)
                    .add(0.0D, hit.face() == Direction.DOWN ? -1.0D : 0.0D, 0.0D);
            b.snapTo(p.x, p.y, p.z, 0.0F, 0.0F);
            level.addFreshEntity(b);
            if (stretchSound.on()) {
                level.playSound(null, p.x, p.y, p.z,
                        FwipSounds.BALLOON_STRETCH.get(), SoundSource.NEUTRAL, 0.9F, 1.0F + r.nextFloat() * 0.2F);
            }
        }
        // The result is STICK even when no balloon could be created.
        return BlockOutcome.STICK;
    }

    /**
     * The live balloons tied to a host. When the map has none, nearby
     * balloons naming this host are found by a scan, so balloons survive
     * unloads and reloads.
     */
    public List<BalloonEntity> balloons(LivingEntity t) {
        List<BalloonEntity> l = tied.computeIfAbsent(t, k -> new ArrayList<>());
        // Removed and loose balloons are pruned on every call, so callers only see tied, live
        // ones.
        l.removeIf(b -> b.isRemoved() || b.isLoose());
        if (l.isEmpty() && t.level() instanceof ServerLevel level) {
            // With the defaults the reach is 4 + 1.6 + 0.55 * 6 = 8.9 blocks, which covers a bunch
            // out to the sixth ring. The scan runs only when the list is empty.
            double reach = 4.0D + stringLength.d() + bunchSpread.d() * 6.0D;
            for (BalloonEntity b : level.getEntitiesOfClass(BalloonEntity.class,
                    t.getBoundingBox().inflate(reach),
                    b -> t.getUUID().equals(b.hostUuid()))) {
                l.add(b);
            }
        }
        return l;
    }

    /**
     * Whether the host currently has the balloon effect.
     */
    public boolean isBallooned(LivingEntity t) {
        Holder<MobEffect> e = effectHolder();
        // effectHolder can be null before registration, and then the host is never ballooned.
        return e != null && t.hasEffect(e);
    }

    /**
     * Where a balloon hangs: slot 0 straight above the host, the others on
     * rings around it, turned with the host's body. Less inflated balloons
     * hang closer to the head.
     */
    public Vec3 balloonSpot(LivingEntity host, int slot, float inflation) {
        double ox = 0.0D;
        double oz = 0.0D;
        double drop = 0.0D;
        if (slot > 0) {
            // Ring n holds 6 * n slots; find the ring of this slot and its
            // place on it.
            int ring = 1;
            int first = 1;
            // Ring n starts after 1 + 6 + ... + 6(n-1) slots. Slots 1 to 6 are ring 1, 7 to 18 are
            // ring 2, and 19 to 36 are ring 3. For example, slot 7 is ring 2 with k = 0.
            while (slot >= first + 6 * ring) {
                first += 6 * ring;
                ring++;
            }
            int count = 6 * ring;
            int k = slot - first;
            // Even rings are turned half a position against odd ones.
            double a = (k + (ring % 2 == 0 ? 0.5D : 0.0D)) * Math.PI * 2.0D / count;
            double radius = bunchSpread.d() * ring;
            ox = Math.cos(a) * radius;
            oz = Math.sin(a) * radius;
            // Outer rings hang a little lower.
            drop = 0.12D * ring;
        }

        // A fixed per-slot variation so the balloons don't hang level.
        double own = (slot * 37) % 7 / 7.0D * 0.18D;
        double yaw = Math.toRadians(host.yBodyRot);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        // Rotate the ring offset onto the host's body yaw.
        double sx = ox * cos - oz * sin;
        double sz = ox * sin + oz * cos;
        // A balloon hangs at 35% of its string when uninflated and at 100% when full. For example,
        // with the defaults, slot 0 at inflation 0 hangs 1.6 * 0.35 = 0.56 above the head.
        double lift = host.getBbHeight() + (stringLength.d() + own - drop) * (0.35D + 0.65D * inflation);
        return new Vec3(host.getX() + sx, host.getY() + lift, host.getZ() + sz);
    }

    /**
     * Called when a tied balloon leaves the bunch; lets the host down when it
     * was the last one, otherwise republishes the lift.
     */
    static void balloonGone(ServerLevel level, LivingEntity host, BalloonEntity b) {
        BalloonDart d = instance;
        if (d == null) {
            return;
        }
        List<BalloonEntity> l = d.tied.get(host);
        if (l != null) {
            l.remove(b);
        }
        // A host without the effect only loses this balloon from its list.
        if (!d.isBallooned(host)) {
            return;
        }
        if (d.balloons(host).isEmpty()) {
            host.removeEffect(d.effectHolder());
            d.letDown(level, host);
        } else {
            d.updateVisual(level, host);
        }
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true;
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        hold(e);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        hold(e);
    }

    private void hold(LivingEntity e) {
        if (cantWalk.on()) {
            MobControl.hold(e, HOLD, MobControl.Hold.ROOTED);
        }
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        List<BalloonEntity> have = balloons(e);
        if (have.isEmpty()) {
            // Effect without balloons: remove it after a short grace.
            if (missing.merge(e, 1, Integer::sum) > 40) {
                missing.remove(e);
                e.removeEffect(effectHolder());
            }
            return;
        }
        missing.remove(e);
        int code = liftCode(level, e);
        Integer sent = sentLift.get(e);
        // The wind heading is not part of the code, so the visual is republished every 20 ticks
        // even when the lift is unchanged. This keeps the heading current.
        if (sent == null || sent != code || level.getGameTime() % 20L == 0L) {
            updateVisual(level, e);
        }

        if (e instanceof Player) {
            // Players are not moved here; only their fall distance is reset.
            e.resetFallDistance();
            return;
        }
        Vec3 v = liftVelocity(level, e);
        if (v != null) {
            // This replaces the host's whole movement each tick: sideways it follows only the
            // wind, and upward only the rise.
            e.setDeltaMovement(v);
            e.resetFallDistance();
        }
    }

    /**
     * Rise per inflated balloon — scaled down for wide creatures, which get
     * several balloons per hit.
     */
    public double perBalloonRise(LivingEntity e) {
        // For example, with the defaults a wide host gets 0.10 * 0.5 / 2 = 0.025 per balloon. Two
        // balloons give 0.05, which is half of a normal host with one balloon.
        return isWide(e) ? riseSpeed.d() * wideRise.d() / Math.max(1, wideBalloons.i()) : riseSpeed.d();
    }

    /**
     * The current rise of a host: its inflated balloons times the rise per
     * balloon.
     */
    public double rise(ServerLevel level, LivingEntity e) {
        return inflatedCount(level, balloons(e)) * perBalloonRise(e);
    }

    /**
     * The rise {@code count} balloons would give, the same formula as
     * {@link #rise} for a given count.
     */
    public double riseFor(int count, boolean wide) {
        // This must stay the same formula as perBalloonRise, or predicted and actual rise will
        // disagree.
        return count * (wide ? riseSpeed.d() * wideRise.d() / Math.max(1, wideBalloons.i()) : riseSpeed.d());
    }

    /**
     * The velocity the balloons give the host — wind sideways, rise upward —
     * or null while no balloon is fully inflated.
     */
    public @Nullable Vec3 liftVelocity(ServerLevel level, LivingEntity e) {
        List<BalloonEntity> have = balloons(e);
        int n = inflatedCount(level, have);
        if (n == 0) {
            return null;
        }
        Vec3 w = windVector(level);
        return new Vec3(w.x, n * perBalloonRise(e), w.z);
    }

    /**
     * The number of live, tied, fully inflated balloons.
     */
    private static int inflatedCount(ServerLevel level, List<BalloonEntity> have) {
        int n = 0;
        long now = level.getGameTime();
        for (BalloonEntity b : have) {
            if (!b.isRemoved() && !b.isLoose() && b.inflation(now, 0.0F) >= 1.0F) {
                n++;
            }
        }
        return n;
    }

    /**
     * Blocks from {@code feet} down to the nearest fluid surface or collision
     * top at or below it, scanning down from the feet's block; {@code max}
     * when nothing is found within range or below the world.
     */
    public static double heightAboveGround(Level level, Vec3 feet, double max) {
        BlockPos.MutableBlockPos p = BlockPos.containing(feet).mutable();
        // max = 3.2 gives steps = 5, so six blocks are examined. The 0.001 tolerance counts feet
        // resting exactly on a surface, returning 0.
        int steps = (int) Math.ceil(max) + 1;
        for (int i = 0; i <= steps; i++) {
            if (p.getY() < level.getMinY()) {
                return max;
            }
            BlockState s = level.getBlockState(p);
            // A fluid counts by its surface.
            if (!s.getFluidState().isEmpty()) {
                double top = p.getY() + s.getFluidState().getHeight(level, p);
                if (top <= feet.y + 0.001D) {
                    return feet.y - top;
                }
            }
            // A solid block counts by its collision top, only if that is not
            // above the feet.
            VoxelShape shape = s.getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                double top = p.getY() + shape.max(Direction.Axis.Y);
                if (top <= feet.y + 0.001D) {
                    return feet.y - top;
                }
            }
            p.move(Direction.DOWN);
        }
        return max;
    }

    /**
     * The shared wind heading in radians. A new heading is rolled every
     * {@code windChangeTicks}; over the first {@link #windTurnTicks} of each
     * period it eases from the previous heading the short way round.
     */
    public double windAngle(ServerLevel level) {
        long t = level.getGameTime();
        long period = windChangeTicks.i();
        // floorDiv keeps into within [0, period) even for a negative game time. windChangeTicks
        // has a minimum of 20, so period is never zero.
        long hour = Math.floorDiv(t, period);
        double now = hourAngle(level, hour);
        long into = t - hour * period;
        int turn = windTurnTicks.i();
        // If windTurnTicks is longer than the period, into never reaches turn, and every period
        // ends partway through its ease.
        if (turn <= 0 || into >= turn) {
            return now;
        }
        double before = hourAngle(level, hour - 1);
        float f = (float) into / turn;
        // Smoothstep: f = 0.25 gives 0.156 and f = 0.5 gives 0.5, and the slope is zero at both
        // ends.
        f = f * f * (3.0F - 2.0F * f); // smoothstep: at rest at both ends
        // Eases by the signed short-way difference, so the heading never swings the long way
        // round. For example, from 350° to 10° the difference wraps to +20°, passing through 0°
        // rather than 180°.
        return before + Mth.wrapDegrees(Math.toDegrees(now - before)) * Mth.DEG_TO_RAD * f;
    }

    /**
     * The wind heading for one period, derived from the level seed, the
     * period index and the dimension.
     */
    private static double hourAngle(ServerLevel level, long hour) {
        // The seed uses only the level seed, the period index and the dimension id. Every call in
        // the same period therefore gives every host the same heading, and the same heading after
        // a restart. Shifting the dimension hash left by 17 bits makes dimensions differ.
        long seed = level.getSeed()
                ^ (hour * 0x9E3779B97F4A7C15L)
                ^ ((long) level.dimension().identifier().hashCode() << 17);
        return new XoroshiroRandomSource(seed).nextDouble() * Math.PI * 2.0D;
    }

    /**
     * The shared wind as a horizontal vector at full wind speed.
     */
    public Vec3 windVector(ServerLevel level) {
        double a = windAngle(level);
        return new Vec3(Math.cos(a) * windSpeed.d(), 0.0D, Math.sin(a) * windSpeed.d());
    }

    /**
     * The packed lift of a host: the rise in thousandths of a block per tick
     * (16 bits), plus bit 20 while it rises at all.
     */
    private int liftCode(ServerLevel level, LivingEntity e) {
        double rise = rise(level, e);
        // For example, two balloons at 0.10 give 200 | 1 << 20. The 16-bit clamp caps the rise at
        // 65.535 blocks per tick. Bit 20 keeps a tiny rise flagged even when it rounds to 0.
        return Mth.clamp((int) Math.round(rise * 1000.0D), 0, 0xFFFF)
                | (rise > 0.0D ? 1 << 20 : 0);
    }

    private void updateVisual(ServerLevel level, LivingEntity e) {
        int code = liftCode(level, e);
        sentLift.put(e, code);
        boolean lifting = (code & (1 << 20)) != 0;
        // The heading in tenths of a degree, the lifting flag in bit 18.
        int angle = Math.floorMod((int) Math.round(Math.toDegrees(windAngle(level)) * 10.0), 3600);
        // Bit 30 keeps the value non-zero even at heading 0 and not lifting, because decode treats
        // 0 as unset. Headings run from 0 to 3599, which fits in the low 12 bits that decode
        // reads. For example, -90° gives -900, which floorMod turns into 2700.
        int v = angle | (lifting ? (1 << 18) : 0) | (1 << 30);
        DartDataManager.setVisual(e, VISUAL, v);

        // The rise in the low 16 bits, the wind speed in thousandths of a
        // block per tick in the 12 bits above.
        int s = (code & 0xFFFF)
                | (Mth.clamp((int) Math.round(windSpeed.d() * 1000.0), 0, 0xFFF) << 16)
                | (1 << 30);
        DartDataManager.setVisual(e, VISUAL_SPEED, s);
    }

    /**
     * The two packed lift ints, decoded for whoever reads them.
     *
     * @param windAngle the wind heading, radians
     * @param lifting   whether the host is rising
     * @param rise      the rise rate, blocks per tick
     * @param wind      the wind speed, blocks per tick
     */
    public record Lift(double windAngle, boolean lifting, double rise, double wind) {

        /**
         * Unpacks the visual/speed pair, or null when either is unset.
         */
        public static @Nullable Lift decode(int visual, int speed) {
            if (visual == 0 || speed == 0) {
                return null;
            }
            double angle = Math.toRadians((visual & 0xFFF) / 10.0D);
            // The masks drop bit 30. The speed shift leaves bit 30 at bit 14, which the 0xFFF mask
            // removes.
            return new Lift(angle, (visual & (1 << 18)) != 0,
                    (speed & 0xFFFF) / 1000.0D, ((speed >> 16) & 0xFFF) / 1000.0D);
        }

        /**
         * The velocity these values describe.
         */
        public Vec3 velocity() {
            return new Vec3(Math.cos(windAngle) * wind, lifting ? rise : 0.0D, Math.sin(windAngle) * wind);
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        letDown(level, e);
    }

    private void letDown(ServerLevel level, LivingEntity e) {
        // This is read before release and before tied.remove, because both clear what it tests.
        boolean lifted = tied.containsKey(e) || MobControl.isHeld(e, HOLD);
        MobControl.release(e, HOLD);
        DartDataManager.clearVisual(e, VISUAL);
        DartDataManager.clearVisual(e, VISUAL_SPEED);
        sentLift.remove(e);
        // This iterates a copy, so the tied list can change while balloons are popped or untied.
        for (BalloonEntity b : new ArrayList<>(balloons(e))) {
            if (!b.isRemoved() && !b.isLoose()) {
                if (b.lifeLeft() <= 2) {
                    // Almost expired anyway — just pop.
                    b.pop(level, false);
                } else {
                    b.untie(looseLife.i());
                }
            }
        }
        tied.remove(e);
        missing.remove(e);
        if (lifted && e.isAlive()) {
            boolean soft = switch (softFall.get()) {
                case PLAYERS -> e instanceof Player;
                case EVERYONE -> true;
                case NOBODY -> false;
            };
            if (!soft) {
                return;
            }
            // Slow falling, and no fall damage until landing or the deadline.
            e.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, slowFallTicks.i(), 0));
            softLanding(e, true);
            // The deadline is stored, and tickLandings recovers the start as the deadline minus
            // softLandingMax. Changing softLandingMax while a landing is pending shifts that
            // start.
            landing.put(e, level.getGameTime() + softLandingMax.i());
        }
    }

    /**
     * Adds or removes the modifier that zeroes
     * {@link Attributes#FALL_DAMAGE_MULTIPLIER}.
     */
    private static void softLanding(LivingEntity e, boolean on) {
        AttributeInstance a = e.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER);
        if (a == null) {
            return;
        }
        if (!on) {
            a.removeModifier(SOFT_LANDING_ID);
        } else if (!a.hasModifier(SOFT_LANDING_ID)) {
            // ADD_MULTIPLIED_TOTAL with -1 multiplies the total by 1 - 1 = 0. The hasModifier
            // check keeps a single copy under this id.
            a.addTransientModifier(new AttributeModifier(SOFT_LANDING_ID, -1.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Releases the soft landing on touchdown, at the deadline, or when the entity is gone. */
    private void tickLandings(ServerLevel level) {
        if (landing.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // Touchdown only counts more than two ticks after the landing began
        // and while the host is not ballooned again.
        landing.entrySet().removeIf(en -> {
            LivingEntity e = en.getKey();
            // Entries for hosts in other levels wait for their own level's tick.
            if (e.level() != level) {
                return false;
            }
            boolean down = e.onGround() || e.isInWater() || e.isInLava() || e.onClimbable() || e.isPassenger();
            // A host standing on the ground when let down keeps its protection for the first two
            // ticks. Being ballooned again blocks touchdown but not the deadline.
            if ((down && !isBallooned(e) && now - (en.getValue() - softLandingMax.i()) > 2L)
                    || now >= en.getValue() || e.isRemoved()) {
                softLanding(e, false);
                return true;
            }
            return false;
        });
    }

    /**
     * Whether this host's fall damage is currently held off.
     */
    public boolean hasSoftLanding(LivingEntity e) {
        return landing.containsKey(e);
    }

    public int inflateTicks() {
        return inflateTicks.i();
    }

    public int looseLife() {
        return looseLife.i();
    }

    public double looseRise() {
        return looseRise.d();
    }

    public int scrapParticles() {
        return scrapParticles.i();
    }

    public double stringLength() {
        return stringLength.d();
    }

    /**
     * The configured rise per balloon ({@link #perBalloonRise} scales this
     * per host).
     */
    public double riseSpeed() {
        return riseSpeed.d();
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (!(target.level() instanceof ServerLevel level)) {
            return;
        }
        // One round of balloons per stack. Without a hit location the
        // balloons are tied at a fixed point on the torso.
        Vec3 attach = new Vec3(0.0D, target.getBbHeight() * 0.7D, target.getBbWidth() * 0.5D);
        // Stacks of 0 or fewer still tie one round.
        for (int i = 0; i < Math.max(1, stacks); i++) {
            balloon(level, target, shooter, ticks, attach);
        }
    }

    /**
     * Pops every balloon tied to the host at once.
     */
    public void popAll(ServerLevel level, LivingEntity t) {
        for (BalloonEntity b : new ArrayList<>(balloons(t))) {
            b.pop(level, true);
        }
    }
}
