package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.BlowgunItem;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Fishing Reality</b>: the dart trails a {@link FishingLine} back to the blowgun, which
 * becomes the reel. What the hook catches decides what reeling does: a creature is pulled in,
 * a block of fishable ground tears loose as a {@link RealityChunk}, anything else holds fast
 * and drags the angler, the moon's reflection on still water gives up a {@link LunarOddity},
 * and a dart that climbs to the clouds by day brings one home as {@link CloudChunks}.
 */
public final class FishingRealityDart extends DartBehavior {

    /**
     * Whether the client's blowgun is the reel right now (set by the client; the server asks
     * {@link FishingLine#blocksBlowgun}).
     */
    public static Predicate<Player> clientBlocks = p -> false;

    // ── The line ───────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder lineCfg = cfg.section("line");
    public final ConfigValue.Dbl maxLineLength = lineCfg.blocks("maxLineLength", 32.0);
    public final ConfigValue.Dbl minLineLength = lineCfg.blocks("minLineLength", 1.5);
    public final ConfigValue.Dbl reelSpeed = lineCfg.number("reelSpeed", 0.5, 0.05, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Int reelClickInterval = lineCfg.integer("reelClickInterval", 4, 0, 100, ConfigValue.Unit.TICKS);

    // ── Pulling creatures ──────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder pullCfg = cfg.section("pulling");
    public final ConfigValue.Dbl mobPull = pullCfg.number("mobPull", 0.15, 0.0, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl holdPull = pullCfg.multiplier("holdPull", 0.1);
    public final ConfigValue.Dbl playerPullFactor = pullCfg.multiplier("playerPullFactor", 0.5);
    /** The body volume pulled at full strength (a player's). */
    public final ConfigValue.Dbl pullReferenceVolume = pullCfg.number("pullReferenceVolume", 0.648, 0.01, 100.0);
    public final ConfigValue.Dbl pullMinFactor = pullCfg.multiplier("pullMinFactor", 0.25);
    public final ConfigValue.Dbl pullMaxFactor = pullCfg.multiplier("pullMaxFactor", 2.0);
    /** The most a fixed point drags the angler per tick. */
    public final ConfigValue.Dbl anchorPull = pullCfg.number("anchorPull", 0.1, 0.0, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);

    // ── Tearing terrain ────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder terrainCfg = cfg.section("terrain");
    /** Ticks of reeling on a terrain hook before the ground tears. */
    public final ConfigValue.Int ripTension = terrainCfg.ticks("ripTension", 40);
    public final ConfigValue.Int chunkWidth = terrainCfg.integer("chunkWidth", 3, 1, 7, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Int chunkDepth = terrainCfg.integer("chunkDepth", 2, 1, 7, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Dbl chunkLift = terrainCfg.blocks("chunkLift", 0.6);
    public final ConfigValue.Dbl chunkSpeed = terrainCfg.number("chunkSpeed", 0.6, 0.05, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Int chunkMaxFlight = terrainCfg.ticks("chunkMaxFlight", 200);

    // ── Clouds ─────────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder cloudCfg = cfg.section("clouds");
    public final ConfigValue.Int cloudSize = cloudCfg.integer("cloudSize", 3, 1, 7, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Int cloudLifetime = cloudCfg.ticks("cloudLifetime", 1200);
    public final ConfigValue.Dbl cloudArrive = cloudCfg.blocks("cloudArrive", 2.0);
    public final ConfigValue.Dbl cloudPlaceReach = cloudCfg.blocks("cloudPlaceReach", 6.0);

    // ── The moon ───────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder moonCfg = cfg.section("moon");
    public final ConfigValue.Dbl moonMinElevation = moonCfg.degrees("moonMinElevation", 5.0, 0.0, 90.0);
    public final ConfigValue.Bool newMoonReflects = moonCfg.bool("newMoonReflects", false);
    /** Rain above this level hides the moon. */
    public final ConfigValue.Dbl rainHidesMoon = moonCfg.number("rainHidesMoon", 0.5, 0.0, 1.0);
    /** How close to the reflection the hook must land. */
    public final ConfigValue.Dbl reflectionRadius = moonCfg.blocks("reflectionRadius", 2.0);
    /** How far the angler sees the reflection shimmer. */
    public final ConfigValue.Dbl shimmerRange = moonCfg.blocks("shimmerRange", 48.0);

    // ── The Lunar Oddity ───────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder oddityCfg = cfg.section("lunar_oddity");
    public final ConfigValue.Dbl oddityHealth = oddityCfg.health("oddityHealth", 12.0);
    public final ConfigValue.Dbl oddityHover = oddityCfg.blocks("oddityHover", 1.0);
    public final ConfigValue.Dbl odditySpeed = oddityCfg.number("odditySpeed", 0.03, 0.0, 1.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl oddityWander = oddityCfg.blocks("oddityWander", 8.0);
    public final ConfigValue.Dbl oddityArrive = oddityCfg.blocks("oddityArrive", 1.5);
    public final ConfigValue.Dbl oddityFleeSpeed = oddityCfg.number("oddityFleeSpeed", 0.12, 0.0, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Int oddityFleeTicks = oddityCfg.ticks("oddityFleeTicks", 80);
    public final ConfigValue.Dbl oddityStingRange = oddityCfg.blocks("oddityStingRange", 6.0);
    public final ConfigValue.Dbl oddityStingDamage = oddityCfg.health("oddityStingDamage", 2.0);
    public final ConfigValue.Int oddityStingSlowness = oddityCfg.ticks("oddityStingSlowness", 40);
    public final ConfigValue.Int oddityLight = oddityCfg.integer("oddityLight", 10, 0, 15);
    public final ConfigValue.Int oddityDimLight = oddityCfg.integer("oddityDimLight", 4, 0, 15);

    // ── Moon jelly ─────────────────────────────────────────────────────────────────────────────
    private final ConfigSpec.Builder jellyCfg = cfg.section("moon_jelly");
    public final ConfigValue.Int jellyNutrition = jellyCfg.integer("jellyNutrition", 2, 0, 20);
    public final ConfigValue.Dbl jellySaturation = jellyCfg.number("jellySaturation", 0.3, 0.0, 5.0, ConfigValue.Unit.MULTIPLIER);
    public final ConfigValue.Int jellyNightVision = jellyCfg.ticks("jellyNightVision", 600);

    private static @Nullable FishingRealityDart instance;

    public FishingRealityDart() {
        super(DartTypes.FISHING_REALITY);
        instance = this;
        // Each call loads its class, which performs that class's registrations.
        FishingSounds.init();
        FishingContent.init();
        MoonJellyItem.Glow.register();
        FishingCommands.register();

        // While the blowgun is the reel it neither fires nor uses the block it points at.
        FwipServerHooks.onItemClick((player, stack, hand) ->
                stack.getItem() instanceof BlowgunItem && reelBlocks(player) ? InteractionResult.FAIL : null);
        FwipServerHooks.onUseItemOnBlock((player, hand, hit) ->
                player.getItemInHand(hand).getItem() instanceof BlowgunItem && reelBlocks(player)
                        ? InteractionResult.FAIL : null);
        FwipServerHooks.onServerStopped(s -> FishingLine.clearAll());
    }

    /** The registered behaviour, or null before it exists. */
    public static @Nullable FishingRealityDart get() {
        if (instance != null) return instance;
        return DartBehaviors.get(DartTypes.FISHING_REALITY) instanceof FishingRealityDart d ? d : null;
    }

    private static boolean reelBlocks(Player player) {
        return player.level().isClientSide() ? clientBlocks.test(player) : FishingLine.blocksBlowgun(player);
    }

    // ── Casting ────────────────────────────────────────────────────────────────────────────────

    /** A shot from a blowgun casts: the line runs from the hand that holds it. */
    @Override
    public void onFired(DartEntity dart, Player shooter) {
        if (!(shooter.level() instanceof ServerLevel level)) return;
        InteractionHand hand = shooter.getMainHandItem().getItem() instanceof BlowgunItem
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        FishingLine.cast(level, shooter, hand, dart);
    }

    /** In flight the hook may meet still water under the moon, or the clouds by day. */
    @Override
    public void tickFlight(DartEntity dart) {
        if (!(dart.level() instanceof ServerLevel level)) return;
        FishingLine line = FishingLine.ofDart(dart);
        if (line == null || line.kind() != FishingLine.FLYING) return;
        Vec3 to = dart.position();
        Vec3 from = to.subtract(dart.getDeltaMovement());

        boolean inFluid = !level.getFluidState(BlockPos.containing(to)).isEmpty();
        if (inFluid && !line.inFluidLast) {
            // From here on a block the hook reaches holds as a fixed point.
            line.fluidCast = true;
            Vec3 moonAt = moonHook(level, line, from, to);
            if (moonAt != null) {
                line.hookMoon(level, dart, moonAt);
                return;
            }
        }
        line.inFluidLast = inFluid;

        if (FishingSky.isDay(level, to) && to.y >= FishingSky.cloudHeight(level, to)) {
            line.hookCloud(level, dart, this);
        }
    }

    /**
     * Where the hook, entering water between {@code from} and {@code to}, lands in the moon's
     * reflection as its owner sees it; null when it does not.
     */
    private @Nullable Vec3 moonHook(ServerLevel level, FishingLine line, Vec3 from, Vec3 to) {
        Player owner = line.owner();
        if (owner == null) return null;
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.WATER, owner));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos water = hit.getBlockPos();
        if (!level.getFluidState(water).is(FluidTags.WATER) || !MoonReflection.isStillOpenWater(level, water)) {
            return null;
        }
        double surface = MoonReflection.surfaceY(level, water);
        Vec3 entry = new Vec3(hit.getLocation().x, surface, hit.getLocation().z);
        Vec3 moon = MoonReflection.visibleMoon(level, entry, moonMinElevation.d(), newMoonReflects.on(),
                rainHidesMoon.d());
        if (moon == null) return null;
        Vec3 reflection = MoonReflection.reflectionPoint(owner.getEyePosition(), surface, moon);
        if (reflection == null || MoonReflection.offReflection(entry, reflection) > reflectionRadius.d()) return null;
        return entry;
    }

    // ── Hooking ────────────────────────────────────────────────────────────────────────────────

    /** A creature on the hook. */
    @Override
    public void onHitEntity(DartHit hit) {
        FishingLine line = flying(hit.dart());
        if (line != null) line.hookMob(hit.target());
    }

    /** A creature immune to control is not held: the hook slips off and the line ends. */
    @Override
    public void controlBlocked(DartHit hit) {
        super.controlBlocked(hit);
        FishingLine line = flying(hit.dart());
        if (line != null) line.cut(hit.level());
    }

    /** The line of a dart still in flight, or null. */
    private static @Nullable FishingLine flying(@Nullable DartEntity dart) {
        FishingLine line = dart == null ? null : FishingLine.ofDart(dart);
        return line != null && line.kind() == FishingLine.FLYING ? line : null;
    }

    /** A block on the hook: fishable ground can be torn loose, anything else holds fast. */
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        FishingLine line = flying(hit.dart());
        if (line != null) {
            line.hookBlock(hit.dart(), hit.pos(), hit.face(), TerrainRip.fishable(hit.level(), hit.pos(), hit.state()));
        }
        return BlockOutcome.STICK;
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return FishingContent.MOON_SPARK.get();
    }
}
