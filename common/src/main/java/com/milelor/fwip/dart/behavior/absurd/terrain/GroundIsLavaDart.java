/*
 * Drives a mob hit by this dart into a timed panic run in which it treats the ground as lava and
 * lays short-lived stones to stand on. A hit applies a harmful effect and a saved PanicState that
 * remembers the shooter. When the effect starts, a per-entity Run holding heading and fall data is
 * built, and a MindAi program pushes the mob along that heading. Each tick the state calls
 * tickRun, which zigzags the heading, turns away when stuck, and places stones underfoot, ahead,
 * while falling or in fluid through the world-change ledger. The static instance and the runs map
 * are shared by the static state and helper code.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * GROUND IS LAVA · 地面を溶岩だと思い込んだモブが走り回り、足元と進路に一時的な石を置いて進む効果。
 */
public final class GroundIsLavaDart extends DartBehavior {
    /**
     * OWNER is the owner tag on ledger entries for placed stones. STATE keys the saved state and
     * its codec. VISUAL keys the client visual flag.
     */
    public static final String OWNER = "fwip:ground_is_lava_dart";
    public static final String STATE = "fwip:ground_is_lava";
    public static final String VISUAL = "fwip:ground_is_lava";
    /**
     * Key under which the panic program is set on and cleared from MindAi. It must match in start
     * and effectEnded.
     */
    private static final String PROGRAM = "fwip:ground_is_lava_panic";

    /** パニック中に置かれる一時的な足場ブロック(<pre>fwip:panic_stone</pre>)。 */
    public static final RegistryEntry<Block, PanicStoneBlock> PANIC_STONE = Reg.block("panic_stone",
            PanicStoneBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(0.8F).sound(SoundType.TUFF).noOcclusion().pushReaction(PushReaction.BLOCK)
                    .noLootTable());

    /**
     * Set by the constructor and read by the static PanicState.tick and stoneFx. It stays null
     * until an instance is built, and the last instance built wins.
     */
    private static @Nullable GroundIsLavaDart instance;
    /** パニックの持続(既定20秒)。 */
    private final ConfigValue.Int duration = cfg.ticks("duration", 400);

    private final ConfigSpec.Builder panicCfg = cfg.section("panic");
    /** 走る速度の倍率(既定1.6)。 */
    private final ConfigValue.Dbl runSpeed = panicCfg.multiplier("runSpeed", 1.6);
    /** ジグザグに向きを変えるか(既定true)。 */
    private final ConfigValue.Bool zigZags = panicCfg.bool("zigZags", true);
    /** 向きを変えるまでの間隔の下限/上限(既定30〜60tick)。 */
    private final ConfigValue.Int turnMin = panicCfg.integer("turnMin", 30, 1, 1200, ConfigValue.Unit.TICKS);
    /**
     * nextTurnIn orders the two bounds itself, so a turnMin above turnMax still gives a valid
     * range.
     */
    private final ConfigValue.Int turnMax = panicCfg.integer("turnMax", 60, 1, 1200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder stonesCfg = cfg.section("panic_stones");
    /** 石を置くか(既定true)。 */
    private final ConfigValue.Bool stonesOn = stonesCfg.bool("placesStones", true);
    /** 深い穴の上に石で橋を架けるか(既定true)。 */
    private final ConfigValue.Bool bridges = stonesCfg.bool("bridgesGaps", true);
    /** 落下中に石の階段を置くか(既定true)。 */
    private final ConfigValue.Bool staircase = stonesCfg.bool("staircaseDown", true);
    /** 石の寿命(既定600tick)。 */
    private final ConfigValue.Int stoneLife = stonesCfg.ticks("stoneLife", 600);
    /** この深さ未満の穴は一段下に石を置いて渡る(既定2)。 */
    private final ConfigValue.Dbl gapDepth = stonesCfg.number("gapDepth", 2, 1, 64, ConfigValue.Unit.BLOCKS);
    /** 前方を調べる距離(既定1マス)。 */
    private final ConfigValue.Dbl lookAhead = stonesCfg.blocks("lookAhead", 1);
    /** 台帳に記録する寿命へ足す余白(既定40tick)。 */
    private final ConfigValue.Int ledgerMargin = stonesCfg.integer("ledgerMargin", 40, 1, 1200, ConfigValue.Unit.TICKS);

    /** 効果音を鳴らすか(既定on)。 */
    private final ConfigValue.Bool lavaSounds = cfg.section("feedback").bool("lavaSounds", true);

    /** 個体ごとの走行状態。 */
    private final Map<LivingEntity, Run> runs = new IdentityHashMap<>();

    /**
     * The hooks drop a Run when its entity leaves the level and drop all runs when the server
     * stops. This keeps the identity map from holding removed entities.
     */
    public GroundIsLavaDart() {
        super(DartTypes.GROUND_IS_LAVA);
        registerEffect(MobEffectCategory.HARMFUL, 0xF2682A);
        instance = this;
        DartStates.register(STATE, PanicState.CODEC);
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l) runs.remove(l);
        });
        FwipServerHooks.onServerStopped(s -> runs.clear());
    }

    public static @Nullable GroundIsLavaDart get() {
        return instance;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // プレイヤーは操作を奪えないので弾く。
        if (hit.targetIsPlayer()) {
            controlBlocked(hit);
            return;
        }
        // Players are turned away above, so only non-player living targets get the full configured
        // duration as one stack.
        applyEffect(t, hit.shooter(), duration.i(), 1);
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // A re-hit reuses the saved state and overwrites the shooter only when the new hit has
        // one. A shooterless reapply therefore keeps the earlier shooter for flee direction and
        // protection checks.
        PanicState st = DartDataManager.state(target, STATE, PanicState.class);
        UUID who = shooter != null ? shooter.getUUID() : null;
        if (st == null) DartDataManager.putState(target, new PanicState(Optional.ofNullable(who)));
        else if (who != null) st.shooter = who;
        // The amplifier is always 0, whatever stacks is.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        if (target.level() instanceof ServerLevel level) {
            RandomSource r = FwipRandom.get(level);
            if (lavaSounds.on()) level.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.8,
                    target.getZ(), AbsurdTerrain.LAVA_PANIC.get(), SoundSource.NEUTRAL, 1f, 1f + r.nextFloat() * 0.2f);
            level.sendParticles(AbsurdTerrain.PANIC_SWEAT.get(), target.getX(), target.getY() + target.getBbHeight(),
                    target.getZ(), 8, target.getBbWidth() * 0.4, 0.1, target.getBbWidth() * 0.4, 0.08);
        }
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return AbsurdTerrain.PANIC_STEAM.get();
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        // The saved state goes together with the effect, so its tick does not rebuild a Run
        // afterwards.
        DartDataManager.removeState(target, STATE);
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        // Both a new effect and a resumed one restart the run, which picks a fresh heading.
        start(e);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        start(e);
    }

    private void start(LivingEntity e) {
        // The visual is set for any living entity, but only a Mob on a server level gets a Run and
        // the steering program.
        DartDataManager.setVisual(e, VISUAL, 1);
        if (e instanceof Mob mob && e.level() instanceof ServerLevel level) {
            Run run = runs.computeIfAbsent(e, k -> new Run());
            PanicState st = DartDataManager.state(e, STATE, PanicState.class);
            if (st == null) DartDataManager.putState(e, st = new PanicState(Optional.empty()));
            Entity shooter = TerrainUtil.find(level, st.shooter);
            RandomSource r = FwipRandom.get(level);
            // 射手が近ければ射手から離れる向きに走り出す。
            Vec3 away = shooter != null && shooter.distanceToSqr(e) < 48 * 48
                    ? e.position().subtract(shooter.position()) : Vec3.ZERO;
            // Dropping y keeps the heading horizontal. A shooter straight above gives a near-zero
            // vector, which the next line treats as no direction.
            away = new Vec3(away.x, 0, away.z);
            float yaw = away.lengthSqr() > 1.0E-4 ? TerrainUtil.dirYaw(away.normalize()) : e.getYRot();
            // Adds up to 30 degrees either way; for example nextFloat 0.75 gives (0.25)·60 = +15
            // degrees.
            run.yaw = yaw + (r.nextFloat() - 0.5f) * 60f;
            run.nextTurn = level.getGameTime() + nextTurnIn(r);
            // Starting height is the baseline fallStaircase uses to measure how far the mob has
            // dropped.
            run.airStartY = e.getY();
            MindAi.set(mob, PROGRAM, new PanicProgram(this, run));
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL);
        DartDataManager.removeState(e, STATE);
        runs.remove(e);
        if (e instanceof Mob mob) MindAi.clear(mob, PROGRAM);
        if (e.isAlive()) {
            if (lavaSounds.on()) level.playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.8, e.getZ(),
                    AbsurdTerrain.LAVA_PHEW.get(), SoundSource.NEUTRAL, 0.8f, 1f + FwipRandom.get(level).nextFloat() * 0.15f);
            level.sendParticles(AbsurdTerrain.PANIC_SWEAT.get(), e.getX(), e.getY() + e.getBbHeight() * 1.05,
                    e.getZ(), 3, 0.15, 0.05, 0.15, 0.02);
        }
    }

    @Override
    public boolean endPuff() {
        return false;
    }

    private int nextTurnIn(RandomSource r) {
        // With defaults 30 and 60 this returns 30 + nextInt(31), so 30 to 60 ticks inclusive;
        // equal bounds return the bound itself.
        int lo = Math.min(turnMin.i(), turnMax.i());
        int hi = Math.max(turnMin.i(), turnMax.i());
        return lo + (hi > lo ? r.nextInt(hi - lo + 1) : 0);
    }

    /** 走行の揮発状態。 */
    static final class Run {
        /**
         * Heading in degrees, turned into a direction by TerrainUtil.yawDir, and changed by
         * zigzag, stuck turns and steer.
         */
        float yaw;
        /**
         * Game time before which zigzag turns do not happen.
         */
        long nextTurn;
        double airStartY;   // 直近に地面にいた高さ——落下の深さ測定の基準。
        boolean descending; // 崖を下っている最中か。
        int blockedTicks;   // 進行チェックまでのtick数。
        @Nullable Vec3 lastCheck; // 前回の進行チェック時の位置。
        /**
         * Set by stepAhead after stacking a stone on a step, and used and cleared later in the
         * same tickRun.
         */
        boolean jump;       // 次のtickで跳ぶ。
        /**
         * Starts true so the first grounded tick is not taken as a landing.
         */
        boolean wasOnGround = true;
    }

    /** 向いた方向へまっすぐ走らせるMindAi行動(priority=90)。 */
    record PanicProgram(GroundIsLavaDart dart, Run run) implements MindAi.Program {
        @Override
        public int priority() {
            // Priority 90 is passed to MindAi, which decides how it ranks against other programs.
            return 90;
        }

        @Override
        public MindAi.@Nullable Move move(Mob mob) {
            Vec3 d = TerrainUtil.yawDir(run.yaw);
            Vec3 to = mob.position().add(d.scale(3));
            // Recomputed on every call from the current yaw, so heading changes take effect at
            // once. The target is 3 blocks ahead at the mob's own height, at the configured speed
            // multiplier.
            return MindAi.Move.direct(new Vec3(to.x, mob.getY(), to.z), dart.runSpeed.d());
        }

        @Override
        public @Nullable Vec3 look(Mob mob) {
            Vec3 d = TerrainUtil.yawDir(run.yaw);
            // Looks 4 blocks ahead along the heading from eye height, so the head follows the run.
            return mob.getEyePosition().add(d.scale(4));
        }

        @Override
        public boolean blocksAllTargets(Mob mob) {
            // Returning true keeps the panicking mob from taking any target for the whole run.
            return true;
        }
    }

    /** 射手だけを保存するパニック状態。 */
    public static final class PanicState implements DartDataManager.TickingState {
        /**
         * The shooter is optional in saved data, so a state with no shooter round-trips to null.
         */
        static final MapCodec<PanicState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(s -> Optional.ofNullable(s.shooter))
        ).apply(i, PanicState::new));

        @Nullable UUID shooter;

        PanicState(Optional<UUID> shooter) {
            this.shooter = shooter.orElse(null);
        }

        @Override
        public String stateId() {
            return STATE;
        }

        /** 効果が切れたら状態を終える。走行状態が無ければ作り直す。 */
        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            GroundIsLavaDart d = instance;
            // Returning false ends the state when no instance exists, the host died or the effect
            // is gone.
            if (d == null || !host.isAlive() || !host.hasEffect(d.effectHolder())) return false;
            // Runs live only in memory and are dropped on leave or server stop, while the state
            // has a codec. A missing Run is rebuilt by start.
            Run run = d.runs.get(host);
            if (run == null) {
                d.start(host);
                run = d.runs.get(host);
                // start makes a Run only for a Mob on a server level. Any other host keeps the
                // state ticking without a run.
                if (run == null) return true;
            }
            d.tickRun(level, host, this, run);
            return true;
        }
    }

    private void tickRun(ServerLevel level, LivingEntity e, PanicState st, Run run) {
        long now = level.getGameTime();
        RandomSource r = FwipRandom.get(level);
        // Zigzag turns 20 to 70 degrees to a random side, then waits another nextTurnIn interval.
        if (now >= run.nextTurn && zigZags.on()) {
            run.yaw += (r.nextBoolean() ? 1 : -1) * (20f + r.nextFloat() * 50f);
            run.nextTurn = now + nextTurnIn(r);
        }
        // Sweat appears every third game tick, even for hosts that the next checks leave without
        // stones.
        if (now % 3L == 0) // 汗
            level.sendParticles(AbsurdTerrain.PANIC_SWEAT.get(), e.getX(), e.getY() + e.getBbHeight() * 1.02,
                    e.getZ(), 1, e.getBbWidth() * 0.3, 0.05, e.getBbWidth() * 0.3, 0.05);

        // Riders, no-gravity mobs and mobs with flying or water navigation keep only zigzag and
        // sweat; stones and stuck checks are skipped.
        if (!(e instanceof Mob mob) || e.isPassenger() || e.isNoGravity() || floatsOrSwims(mob)) return;
        if (!stonesOn.on()) return;
        Entity shooter = TerrainUtil.find(level, st.shooter);
        // In water or lava, wasOnGround is forced false so leaving the fluid counts as a landing.
        if (e.isInWater() || e.isInLava()) {
            tickFluid(level, mob, run, shooter);
            run.wasOnGround = false;
            return;
        }
        if (e.onGround()) {
            // A landing ends a descent only when ground lies one or two blocks below. Otherwise
            // the mob stays in descending mode for the next cells ahead.
            if (!run.wasOnGround && run.descending && groundClose(level, e)) run.descending = false;
            // Each grounded tick resets the fall baseline to the current height.
            run.airStartY = e.getY();
            standOnStones(level, mob, shooter);
            stepAhead(level, mob, run, shooter);
            // stepAhead runs first, so a stone stacked on a step makes the mob jump onto it the
            // same tick.
            if (run.jump) {
                mob.getJumpControl().jump();
                run.jump = false;
            }
        } else if (staircase.on()) fallStaircase(level, mob, run, shooter);

        // 10tickごとに進み具合を測り、ほとんど動けていなければ大きく向きを変える。
        if (++run.blockedTicks >= 10) {
            run.blockedTicks = 0;
            // The check reuses the old y, so only horizontal travel counts. Under 0.5 blocks in 10
            // ticks means stuck and turns the mob 100 to 260 degrees.
            if (run.lastCheck != null && run.lastCheck.distanceToSqr(e.position().x, run.lastCheck.y, e.position().z) < 0.25) {
                run.yaw += 100f + r.nextFloat() * 160f;
                run.nextTurn = now + nextTurnIn(r);
            }
            run.lastCheck = e.position();
        }
        // Recorded last so the next tick can tell a fresh landing from continued standing.
        run.wasOnGround = e.onGround();
    }

    /** 飛ぶものと泳ぐものは地面を走らない。 */
    private static boolean floatsOrSwims(Mob mob) {
        return mob.getNavigation() instanceof FlyingPathNavigation
                || mob.getNavigation() instanceof WaterBoundPathNavigation;
    }

    /** 足元のブロックの高さ。 */
    private static int walkLevel(LivingEntity e) {
        // The small lift keeps float error from sinking a level: Y 63.99995 floors to 64, not 63.
        return Mth.floor(e.getY() + 1.0E-4);
    }

    /** 当たり判定の底面が重なるブロック。 */
    private static List<BlockPos> footprint(AABB box, int y) {
        List<BlockPos> out = new ArrayList<>();
        // Shrinking the box by 0.001 keeps an edge on a block boundary from adding the next
        // column. A box from x 0.0 to 1.0 gives floor(0.001)=0 and floor(0.999)=0, one column.
        int x0 = Mth.floor(box.minX + 1.0E-3), x1 = Mth.floor(box.maxX - 1.0E-3);
        int z0 = Mth.floor(box.minZ + 1.0E-3), z1 = Mth.floor(box.maxZ - 1.0E-3);
        for (int x = x0; x <= x1; ++x)
            for (int z = z0; z <= z1; ++z) out.add(new BlockPos(x, y, z));
        return out;
    }

    /** 足元に石を置き、置けたら石の天面へ持ち上げる。 */
    private void standOnStones(ServerLevel level, Mob mob, @Nullable Entity shooter) {
        int y = walkLevel(mob);
        boolean placed = false;
        for (BlockPos p : footprint(mob.getBoundingBox(), y)) {
            BlockState s = level.getBlockState(p);
            // Stones go only into replaceable cells on a solid top, and existing stones are
            // skipped, so nothing is stacked twice.
            if (s.is(PANIC_STONE.get()) || !TerrainUtil.replaceable(s) || !TerrainUtil.solidTop(level, p.below())) continue;
            if (placeStone(level, p, shooter)) placed = true;
        }
        // The code treats a stone's top as its cell plus 0.1875. After placing, a mob below that
        // is lifted onto it.
        if (placed && mob.getY() < y + 0.1875) {
            mob.setPos(mob.getX(), y + 0.1875, mob.getZ());
            stoneFx(level, mob.getX(), y + 0.1875, mob.getZ(), true);
        }
    }

    /** 進路の前方に石を置く。段差には上に石を置いて跳び、浅い穴は一段下に、深い穴には橋を置く。 */
    private void stepAhead(ServerLevel level, Mob mob, Run run, @Nullable Entity shooter) {
        int y = walkLevel(mob);
        Vec3 d = TerrainUtil.yawDir(run.yaw);
        AABB box = mob.getBoundingBox();
        Set<BlockPos> ahead = new LinkedHashSet<>();
        double reach = lookAhead.d();
        // Footprints at half and full reach catch the cells passed on the way. With lookAhead 1
        // the offsets are 0.5 and 1. The linked set removes duplicates and keeps the nearer cells
        // first.
        for (double t : new double[]{reach * 0.5, reach})
            ahead.addAll(footprint(box.move(d.x * t, 0, d.z * t), y));
        // Cells under the mob are left to standOnStones.
        ahead.removeAll(footprint(box, y));
        for (BlockPos c : ahead) {
            BlockState here = level.getBlockState(c);
            // Cells that hold a stone or stand on one are skipped so stones do not pile up.
            if (here.is(PANIC_STONE.get()) || level.getBlockState(c.below()).is(PANIC_STONE.get())) continue;
            if (!TerrainUtil.replaceable(here)) { // 前が段差:その上に石を置いて跳ぶ
                BlockPos up = c.above();
                // Stepping up needs a solid top on the obstacle, a free cell above it and headroom
                // one higher, so the jump lands somewhere passable.
                if (TerrainUtil.solidTop(level, c) && TerrainUtil.replaceable(level.getBlockState(up))
                        && !TerrainUtil.blocksMovement(level, up.above()) && !level.getBlockState(up).is(PANIC_STONE.get())) {
                    if (placeStone(level, up, shooter)) run.jump = true;
                }
            } else if (run.descending) { // 下り中
                // While descending, a stone goes on a solid top, else one lower into open
                // non-fluid space, else at this level, so the mob keeps stepping down.
                if (TerrainUtil.solidTop(level, c.below())) placeStone(level, c, shooter);
                else if (TerrainUtil.replaceable(level.getBlockState(c.below())) && !isFluid(level, c.below())) placeStone(level, c.below(), shooter);
                else placeStone(level, c, shooter);
            } else {
                BlockPos below = c.below();
                // When the block two below c has a solid top, dropBelow returns 1. The stone then
                // goes one lower whenever gapDepth exceeds 1; at gapDepth 1 the case falls through
                // to the bridge branch.
                if (TerrainUtil.solidTop(level, below)) placeStone(level, c, shooter);
                else if (!isFluid(level, below) && TerrainUtil.replaceable(level.getBlockState(below))
                        && dropBelow(level, below) < gapDepth.d() && TerrainUtil.solidTop(level, below.below())) {
                    placeStone(level, below, shooter); // 浅い穴:一段下に置く
                } else if (bridges.on()) placeStone(level, c, shooter); // 深い穴:橋を架ける
            }
        }
    }

    /** 下にある足場か液体までの距離(最大64)。 */
    private static int dropBelow(ServerLevel level, BlockPos c) {
        // Returns how many blocks down the first solid top or fluid is, or 64 if it leaves build
        // height or finds none within 64.
        BlockPos.MutableBlockPos p = c.mutable();
        for (int i = 1; i <= 64; i++) {
            p.move(Direction.DOWN);
            if (level.isOutsideBuildHeight(p)) return 64;
            if (TerrainUtil.solidTop(level, p) || isFluid(level, p)) return i;
        }
        return 64;
    }

    private static boolean isFluid(ServerLevel level, BlockPos p) {
        return !level.getFluidState(p).isEmpty();
    }

    /** 足元の1〜2段下に足場があるか。 */
    private static boolean groundClose(ServerLevel level, LivingEntity e) {
        // Checks the blocks one and two below the feet.
        BlockPos under = BlockPos.containing(e.getX(), e.getY() + 1.0E-4, e.getZ()).below();
        return TerrainUtil.solidTop(level, under) || TerrainUtil.solidTop(level, under.below());
    }

    /** 1段以上落ちたら足元に石を置いて受け止め、階段状に下りる。 */
    private void fallStaircase(ServerLevel level, Mob mob, Run run, @Nullable Entity shooter) {
        // While rising or level, the baseline climbs to the peak, so the drop is measured from the
        // top of a jump.
        if (mob.getDeltaMovement().y >= 0) {
            run.airStartY = Math.max(run.airStartY, mob.getY());
            return;
        }
        // Falls under one block are ignored.
        if (run.airStartY - mob.getY() < 1) return;
        int y = Mth.floor(mob.getY() - 1.0E-3);
        double top = y + 0.1875;
        boolean placed = false;
        for (BlockPos p : footprint(mob.getBoundingBox(), y)) {
            BlockState s = level.getBlockState(p);
            // A stone already in the layer counts as a catch, so the mob is snapped to it without
            // another being placed.
            if (s.is(PANIC_STONE.get())) { placed = true; continue; }
            if (!TerrainUtil.replaceable(s)) continue;
            if (placeStone(level, p, shooter)) placed = true;
        }
        if (!placed) return;
        if (mob.getY() < top) {
            mob.setPos(mob.getX(), top, mob.getZ());
            // Zeroing vertical speed and resetting fall distance make the catch a landing with no
            // fall damage.
            mob.setDeltaMovement(mob.getDeltaMovement().multiply(1, 0, 1));
        }
        mob.resetFallDistance();
        run.airStartY = top;
        // Descent continues while ground is not within two blocks or the drop below the stone is
        // over one. For example, a stone 3 blocks above a floor keeps descending true.
        run.descending = !groundClose(level, mob) || dropBelow(level, BlockPos.containing(mob.getX(), top, mob.getZ())) > 1;
        stoneFx(level, mob.getX(), top, mob.getZ(), true);
    }

    /** 液中では水面に石を置いてそこへ跳び出す。水面が遠ければ少し浮かせる。 */
    private void tickFluid(ServerLevel level, Mob mob, Run run, @Nullable Entity shooter) {
        // Looks up to three blocks above the feet for the first non-fluid cell, which is taken as
        // the surface.
        BlockPos feet = BlockPos.containing(mob.getX(), mob.getY() + 0.1, mob.getZ());
        BlockPos surface = null;
        for (int i = 0; i <= 3; i++) {
            BlockPos p = feet.above(i);
            if (!isFluid(level, p)) { surface = p; break; }
        }
        // With no surface found, or one more than 1.6 above the mob, it only gets a gentle upward
        // push of at least 0.06.
        if (surface == null || surface.getY() - mob.getY() > 1.6) {
            Vec3 v = mob.getDeltaMovement();
            mob.setDeltaMovement(v.x, Math.max(v.y, 0.06), v.z);
            return;
        }
        Vec3 d = TerrainUtil.yawDir(run.yaw);
        // The hop cell lies half the width plus 0.6 ahead at surface height. If that cell is solid
        // or fluid, the surface cell is used.
        BlockPos hop = BlockPos.containing(mob.getX() + d.x * (mob.getBbWidth() * 0.5 + 0.6), surface.getY(),
                mob.getZ() + d.z * (mob.getBbWidth() * 0.5 + 0.6));
        if (!TerrainUtil.replaceable(level.getBlockState(hop)) || (isFluid(level, hop) && !level.getBlockState(hop).is(PANIC_STONE.get())))
            hop = surface;
        if (level.getBlockState(hop).is(PANIC_STONE.get()) || placeStone(level, hop, shooter)) {
            double need = hop.getY() + 0.1875 - mob.getY();
            // Jump speed grows with the climb: a need of 1.0 gives 0.3 + 0.45 = 0.75, capped at
            // 0.9.
            double vy = Math.min(0.9, 0.3 + Math.max(0.0, need) * 0.45);
            mob.setDeltaMovement(d.x * 0.25, vy, d.z * 0.25);
            // Marks the new velocity to be sent to clients.
            mob.needsSync = true;
        }
    }

    /** 一時的な石を置く。既に石があればtrue、置けなければfalse。 */
    public boolean placeStone(ServerLevel level, BlockPos pos, @Nullable Entity shooter) {
        // Returns false for unloaded positions, so no chunk is touched.
        if (!TerrainUtil.isLoaded(level, pos)) return false;
        BlockState now = level.getBlockState(pos);
        if (now.is(PANIC_STONE.get())) return true;
        // A cell the ledger already records is left alone, so another pending change is not
        // overwritten.
        if (!TerrainUtil.replaceable(now) || WorldChangeLedger.isRecorded(level, pos)) return false;
        BlockState stone = PANIC_STONE.get().defaultBlockState();
        if (!Protection.canPlace(level, pos, stone, shooter, Direction.UP)) return false;
        // The ledger entry lasts the stone life plus a margin. With defaults that is 600 + 40 =
        // 640 ticks.
        int life = Math.max(1, stoneLife.i());
        // 2ブロックの植物などはもう半分も消す
        BlockPos other = TerrainUtil.otherHalf(now, pos);
        // For a two-block plant or similar, the other half is checked and cleared to air first.
        if (other != null) {
            if (WorldChangeLedger.isRecorded(level, other) || !Protection.canBreak(level, other, shooter)) return false;
            WorldChangeLedger.place(level, other, Blocks.AIR.defaultBlockState(), OWNER, life + ledgerMargin.i(), null, 50);
        }
        if (!WorldChangeLedger.place(level, pos, stone, OWNER, life + ledgerMargin.i(), null, 35)) return false;
        // Schedules a block tick on the stone once its life runs out; PanicStoneBlock decides what
        // that tick does.
        level.scheduleTick(pos, PANIC_STONE.get(), life);
        stoneFx(level, pos.getX() + 0.5, pos.getY() + 0.1875, pos.getZ() + 0.5, false);
        return true;
    }

    /** 石の音と蒸気。{@code heavy}なら蒸気を増やしジュッという音も鳴らす。 */
    private static void stoneFx(ServerLevel level, double x, double y, double z, boolean heavy) {
        RandomSource r = FwipRandom.get(level);
        GroundIsLavaDart self = instance;
        // With no instance, sounds default to on.
        boolean loud = self == null || self.lavaSounds.on();
        if (loud) level.playSound(null, x, y, z, AbsurdTerrain.LAVA_STONE.get(), SoundSource.BLOCKS,
                0.5f, 0.9f + r.nextFloat() * 0.4f);
        level.sendParticles(AbsurdTerrain.PANIC_STEAM.get(), x, y + 0.05, z, heavy ? 3 : 1, 0.25, 0.02, 0.25, 0.01);
        if (heavy && loud) level.playSound(null, x, y, z, AbsurdTerrain.LAVA_SIZZLE.get(), SoundSource.NEUTRAL,
                0.4f, 1.4f + r.nextFloat() * 0.3f);
    }

    /** パニック中か。 */
    public boolean isPanicking(LivingEntity e) {
        // True whenever the effect is present, even for a non-mob that has no Run.
        return e.hasEffect(effectHolder());
    }

    /** 石の寿命(tick)。 */
    public int stoneLife() {
        return stoneLife.i();
    }

    /** 走っている向き。走行状態が無ければ{@link Float#NaN}。 */
    public float heading(LivingEntity e) {
        Run r = runs.get(e);
        // NaN tells callers no Run exists, for example a non-mob or an entity whose run was
        // dropped.
        return r == null ? Float.NaN : r.yaw;
    }

    /** 走る向きを設定し、<pre>holdTicks</pre>の間は向きを変えさせない。 */
    public void steer(LivingEntity e, float yaw, int holdTicks) {
        Run r = runs.get(e);
        if (r == null) return;
        r.yaw = yaw;
        // holdTicks delays only zigzag turns. The stuck check in tickRun can still turn the mob
        // during the hold.
        r.nextTurn = e.level().getGameTime() + holdTicks;
    }

    /** 崖を下っている最中か。 */
    public boolean isDescending(LivingEntity e) {
        Run r = runs.get(e);
        // False when no Run exists.
        return r != null && r.descending;
    }
}
