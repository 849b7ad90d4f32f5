/*
 * Turns a dart hit into a harmful effect that makes a walker "moonwalk". While the effect lasts,
 * the entity is held at an anchor point, and the distance it tries to walk is banked. Each full
 * step either shifts the ground under and ahead of it one column backward, or, when ground moving
 * is off or mob griefing is denied, only plays treadmill effects. A step first builds a full plan
 * in step, planLane and heapCells, then commits it in apply. Every change goes through
 * WorldChangeLedger under a per-effect handle, and restore undoes all of it when the effect ends.
 * Per-entity MoonwalkState is stored through DartDataManager and ticked once per game tick, and
 * that tick drives tickWalk.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class MoonwalkDart extends DartBehavior {

    /**
     * Owner tag written on every ledger entry this dart makes. movable, free and restore compare
     * against it so they only reuse or undo this dart's own changes.
     */
    public static final String OWNER = "fwip:moonwalk_dart";
    /**
     * Key under which MoonwalkState and the visual value are stored in DartDataManager. The state
     * codec is registered under it.
     */
    public static final String STATE = "fwip:moonwalk";
    public static final String VISUAL = "fwip:moonwalk";

    /**
     * Effect id for DartFxPayload. treadmill sends it with a last argument of 0, and apply sends
     * it with 1 after a real shift.
     */
    public static final Identifier FX_STEP = Fwip.id("moonwalk_step");

    /**
     * Placeholder block that a moved block turns into while it slides. Negative strength makes it
     * unbreakable, and that negative destroy speed also makes movable reject it. pushReaction
     * BLOCK stops pistons from moving it, and noLootTable means it drops nothing.
     */
    public static final RegistryEntry<Block, MoonwalkSlideBlock> SLIDE = Reg.block("moonwalk_slide", MoonwalkSlideBlock::new,
            () -> BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F).noOcclusion().noLootTable()
                    .sound(SoundType.ROOTED_DIRT).pushReaction(PushReaction.BLOCK).isValidSpawn((s, l, p, t) -> false).dynamicShape());
    /**
     * Block entity type bound only to SLIDE. apply fills in each instance with the real block
     * state and where it came from.
     */
    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<MoonwalkSlideBlockEntity>> SLIDE_ENTITY =
            Reg.of(Registries.BLOCK_ENTITY_TYPE, "moonwalk_slide",
                    () -> new BlockEntityType<>(MoonwalkSlideBlockEntity::new, Set.of(SLIDE.get())));

    /**
     * Set by the constructor. Read by get() and by MoonwalkState.tick, which stops ticking
     * (returns false) while this is still null.
     */
    private static @Nullable MoonwalkDart instance;

    /**
     * Used for fresh hits, and as the fallback remaining life in apply when the effect is missing.
     */
    private final ConfigValue.Int duration = cfg.ticks("duration", 300);
    private final ConfigValue.Dbl stepDistance = cfg.blocks("stepDistance", 1.0);
    private final ConfigSpec.Builder groundCfg = cfg.section("moving_ground");
    private final ConfigValue.Bool movesGround = groundCfg.bool("movesTheGround", true);
    /**
     * How many blocks deep a column's stack is lifted. It also bounds landing height at
     * feet+1+layers, and heap height at feet+layers*3.
     */
    private final ConfigValue.Int layers = groundCfg.integer("layers", 2, 1, 8);
    /**
     * Number of side-by-side lanes shifted per step. areaDepth is how many columns ahead of the
     * walker each lane shifts.
     */
    private final ConfigValue.Int areaWidth = groundCfg.integer("areaWidth", 3, 1, 9);
    private final ConfigValue.Int areaDepth = groundCfg.integer("areaDepth", 3, 1, 9);
    /**
     * Number of columns behind the walker that heapCells may pile the walker's own column into.
     */
    private final ConfigValue.Int pileReach = groundCfg.integer("pileReach", 6, 1, 16, ConfigValue.Unit.BLOCKS);
    /**
     * How far below the feet the column scans (topLayers, topOf, heapTop) look for ground before
     * giving up.
     */
    private final ConfigValue.Int bandDown = groundCfg.integer("bandDown", 4, 1, 16, ConfigValue.Unit.BLOCKS);
    /**
     * Added to the remaining effect time to get the ledger expiry of each change, so recorded
     * changes outlive the effect.
     */
    private final ConfigValue.Int ledgerMargin = groundCfg.integer("ledgerMargin", 600, 1, 72_000, ConfigValue.Unit.TICKS);
    private final ConfigSpec.Builder feedbackCfg = cfg.section("feedback");
    /**
     * Minimum game ticks between two steps, and also the slide animation length for shifted
     * blocks. tossTicks is the length for blocks heaped behind the walker.
     */
    private final ConfigValue.Int slideTicks = feedbackCfg.integer("slideTicks", 4, 1, 40, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int tossTicks = feedbackCfg.integer("tossTicks", 6, 1, 40, ConfigValue.Unit.TICKS);
    private final ConfigValue.Bool moonwalkSounds = feedbackCfg.bool("moonwalkSounds", true);

    /**
     * Registers the effect color, publishes this instance, registers the state codec, and adds a
     * debug command.
     */
    public MoonwalkDart() {
        super(DartTypes.MOONWALK);
        registerEffect(MobEffectCategory.HARMFUL, 0x5E4A9E);
        instance = this;
        DartStates.register(STATE, MoonwalkState.CODEC);
        // The "moonwalk step" subcommand calls step directly along the stored lane. It skips the
        // banked distance, the slideTicks spacing and the griefing check.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("moonwalk").then(Commands.literal("step").then(Commands.argument("entity", EntityArgument.entity())
                .executes(c -> {
                    Entity e = EntityArgument.getEntity(c, "entity");
                    // Only living entities that already carry moonwalk state can be stepped.
                    // Anything else reports failure and returns 0.
                    MoonwalkState st = e instanceof LivingEntity l ? DartDataManager.state(l, STATE, MoonwalkState.class) : null;
                    if (st == null) {
                        c.getSource().sendFailure(Component.translatable("fwip.command.moonwalk.not_moonwalking"));
                        return 0;
                    }
                    int moved = step((ServerLevel) e.level(), (LivingEntity) e, st, st.lane());
                    // Reports the number of blocks moved, as returned by apply.
                    c.getSource().sendSuccess(() -> Component.translatable("fwip.command.moonwalk.stepped", e.getDisplayName(), moved), true);
                    return 1;
                }))));
    }

    public static @Nullable MoonwalkDart get() {
        return instance;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // Dead targets are ignored. Player targets go to controlBlocked instead of receiving the
        // effect.
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        if (hit.targetIsPlayer()) {
            controlBlocked(hit);
            return;
        }
        applyEffect(t, hit.shooter(), duration.i(), 1);
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // A target that already has state keeps its anchor, handle and facing, and only its
        // shooter is updated. A new state is anchored at the target's current X/Z and facing.
        MoonwalkState st = DartDataManager.state(target, STATE, MoonwalkState.class);
        if (st == null) {
            st = new MoonwalkState(target.getX(), target.getZ(), Optional.ofNullable(shooter == null ? null : shooter.getUUID()),
                    Optional.empty(), target.getYRot());
            DartDataManager.putState(target, st);
        } else if (shooter != null) {
            st.shooter = shooter.getUUID();
        }
        // The effect is always added at amplifier 0, whatever stacks is. Re-applying it sets a
        // fresh duration of ticks.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return AbsurdTerrain.MOONWALK_DUST.get();
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // Runs the base clear first. Any remaining state then goes through finish, which needs a
        // server level to undo ledger changes.
        super.clearEffect(target);
        MoonwalkState st = DartDataManager.state(target, STATE, MoonwalkState.class);
        if (st != null && target.level() instanceof ServerLevel level) finish(level, target, st);
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        MoonwalkState st = DartDataManager.state(e, STATE, MoonwalkState.class);
        // Covers the effect arriving without applyEffect: a state with no shooter is created at
        // the current position.
        if (st == null) DartDataManager.putState(e, new MoonwalkState(e.getX(), e.getZ(), Optional.empty(), Optional.empty(), e.getYRot()));
        // Stopping navigation keeps a mob from resuming a path it had already planned.
        if (e instanceof Mob m) m.getNavigation().stop();
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        MoonwalkState st = DartDataManager.state(e, STATE, MoonwalkState.class);
        if (st != null) finish(level, e, st);
    }

    @Override
    public boolean endPuff() {
        return false;
    }

    /**
     * Example: anchor (10, 5), entity now at (10.3, 5.4). Then dx=0.3, dz=0.4, dist=0.5. On the
     * ground and walking, walked grows by 0.5, yaw turns 35% toward the walk heading, stride
     * becomes 0.7*stride+0.15, and the entity is snapped back to the anchor with its horizontal
     * speed zeroed.
     */
    private void tickWalk(ServerLevel level, LivingEntity e, MoonwalkState st) {
        double dx = e.getX() - st.anchorX, dz = e.getZ() - st.anchorZ;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Mobs count as walking by their movement inputs. Other entities, such as players, count
        // as walking by their displacement from the anchor.
        boolean walking = e instanceof Mob m ? (m.zza != 0 || m.xxa != 0) : dist > 1.0E-3;
        if (e.onGround() && walking && dist <= 1.5) {
            // Walking but with almost no displacement: nothing is banked, and stride only decays.
            if (dist > 1.0E-4) {
                st.walked += dist;
                float heading = TerrainUtil.dirYaw(new Vec3(dx, 0, dz));
                st.yaw = Mth.rotLerp(0.35F, st.yaw, heading);
                st.stride = st.stride * 0.7F + (float) dist * 0.3F;
                e.setPos(st.anchorX, e.getY(), st.anchorZ);
                e.setDeltaMovement(0.0, e.getDeltaMovement().y, 0.0);
            } else st.stride *= 0.8F;
        } else {
            // In the air, idle, or moved more than 1.5 blocks at once (for example knockback or
            // teleport): the anchor follows the entity instead of pulling it back.
            st.anchorX = e.getX();
            st.anchorZ = e.getZ();
            st.stride *= 0.8F;
        }
        long now = level.getGameTime();
        boolean griefing = movesGround.on() && Protection.mobGriefing(level, e);
        // Stride is scaled to a byte. For example, a stride of 0.15 gives a speed of 15, and
        // anything above 2.55 clamps to 255.
        int speed = Mth.clamp(Math.round(st.stride * 100.0F), 0, 255);
        // Bit 0: moving, bit 1: moves the ground, bits 4-5: 2D lane, bits 8-15: speed.
        int visual = (speed > 1 ? 1 : 0) | (griefing ? 2 : 0) | st.lane().get2DDataValue() << 4 | speed << 8;
        // The visual is resent only when it changes, or on every tick while it is 0. Bit 16 is
        // always OR'd in, so the sent value is never zero.
        if (visual != st.visual || visual == 0) {
            st.visual = visual;
            DartDataManager.setVisual(e, STATE, visual | 0x10000);
        }
        // A step needs a full stepDistance banked and at least slideTicks since the last one. The
        // initial lastStep of -1,000,000 lets the first step happen at once.
        if (st.walked >= stepDistance.d() && now - st.lastStep >= slideTicks.i()) {
            // Spends one step and caps the leftover at one step. With stepDistance 1, a banked 3.4
            // becomes 2.4 and then 1.0, so a long walk yields at most one extra queued step.
            st.walked -= stepDistance.d();
            if (st.walked > stepDistance.d()) st.walked = stepDistance.d();
            st.lastStep = now;
            Direction lane = st.lane();
            if (griefing) step(level, e, st, lane);
            else treadmill(level, e, lane);
        }
    }

    /**
     * Feedback only, with no block changes: the step payload flagged 0, plus a sound pitched
     * between 0.9 and 1.1.
     */
    private void treadmill(ServerLevel level, LivingEntity e, Direction lane) {
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(e, new DartFxPayload(FX_STEP, e.getId(), -1, e.position(), Vec3.atLowerCornerOf(lane.getUnitVec3i()), 0));
        if (moonwalkSounds.on()) level.playSound(null, e.getX(), e.getY(), e.getZ(), AbsurdTerrain.MOONWALK_TREADMILL.get(),
                SoundSource.NEUTRAL, 0.5F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
    }

    /**
     * The movable blocks at the top of a column, at most {@code layers} deep.
     * Collected TOP-FIRST.
     */
    private List<Piece> topLayers(ServerLevel level, BlockPos column, int feet, @Nullable Entity shooter, @Nullable UUID handle) {
        List<Piece> out = new ArrayList<>();
        // Starts one block above the feet. With feet 64, bandDown 4 and layers 2, the scan runs
        // from y 65 down to 60, skips air, and takes the surface block and the one under it if
        // both are movable.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(column.getX(), feet + 1, column.getZ());
        int bottom = feet - bandDown.i();
        while (p.getY() >= bottom && level.getBlockState(p).isAir()) p.move(Direction.DOWN);      // skip the air above the surface
        while (p.getY() >= bottom && out.size() < layers.i()) {
            BlockState s = level.getBlockState(p);
            // The stack ends at the first air or unmovable block, so an unmovable surface yields
            // an empty list.
            if (s.isAir() || !movable(level, p, s, shooter, handle)) break;
            out.add(new Piece(p.immutable(), s));
            p.move(Direction.DOWN);
        }
        return out;
    }

    /**
     * Searches from one above the feet down to bandDown below them.
     */
    private int topOf(ServerLevel level, BlockPos column, int feet) {
        return topOf(level, column, feet + 1, feet - bandDown.i());
    }

    /**
     * Returns the highest non-air y in [bottom, from], or Integer.MIN_VALUE when the whole range
     * is air. Callers test for that sentinel.
     */
    private static int topOf(ServerLevel level, BlockPos column, int from, int bottom) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(column.getX(), from, column.getZ());
        while (p.getY() >= bottom) {
            if (!level.getBlockState(p).isAir()) return p.getY();
            p.move(Direction.DOWN);
        }
        return Integer.MIN_VALUE;
    }

    private boolean movable(ServerLevel level, BlockPos pos, BlockState s, @Nullable Entity shooter, @Nullable UUID handle) {
        // Rejects unloaded cells, liquids, tagged exclusions, blocks with block entities, slide
        // blocks in motion and unbreakable blocks.
        if (!TerrainUtil.isLoaded(level, pos)) return false;
        if (s.getBlock() instanceof LiquidBlock || s.is(FwipTags.MOONWALK_EXCLUDED) || s.hasBlockEntity() || s.is(SLIDE.get())) return false;
        if (s.getDestroySpeed(level, pos) < 0) return false;
        WorldChangeLedger.Entry en = WorldChangeLedger.entry(level, pos);
        // A cell already in the ledger may move again only if this dart owns it under the same
        // handle. Blocks shifted earlier in this effect can keep moving, while changes made by
        // anything else stay put.
        if (en != null && (!OWNER.equals(en.owner()) || handle == null || !en.handle().map(handle::equals).orElse(false))) return false;
        return Protection.canBreak(level, pos, shooter);
    }

    // A free landing cell, honoring cells THIS step has already claimed.
    private boolean free(ServerLevel level, BlockPos pos, Map<BlockPos, Change> plan, @Nullable UUID handle) {
        if (!TerrainUtil.isLoaded(level, pos)) return false;
        Change c = plan.get(pos);
        // A cell planned in this step decides by the plan: planned air is free, and a planned
        // block is taken.
        if (c != null) return c.state().isAir();
        BlockState s = level.getBlockState(pos);
        // An unplanned cell must be air, or replaceable with no fluid in it.
        if (!(s.isAir() || s.canBeReplaced() && s.getFluidState().isEmpty())) return false;
        WorldChangeLedger.Entry en = WorldChangeLedger.entry(level, pos);
        // Ledger cells are only usable when they belong to this dart's current handle, the same
        // rule movable uses.
        return en == null || OWNER.equals(en.owner()) && handle != null && en.handle().map(handle::equals).orElse(false);
    }

    /**
     * Shift the ground under and ahead of the walker one column backward, lane by lane.
     * <p>
     * All lanes are planned first and only then committed. Returns the number of blocks moved.
     */
    int step(ServerLevel level, LivingEntity e, MoonwalkState st, Direction lane) {
        // A handle is created when none is present or the last one was released by restore, so
        // each moonwalk run groups its changes under one handle.
        if (st.handle == null || !st.live) {
            st.handle = WorldChangeLedger.newHandle();
            st.live = true;
        }
        Entity shooter = TerrainUtil.find(level, st.shooter);
        // The small offset keeps a y that sits a hair below a whole number from rounding into the
        // block under the feet. base uses the anchor, not the entity's current X/Z.
        BlockPos base = BlockPos.containing(st.anchorX, e.getY() + 0.001, st.anchorZ);
        int feet = base.getY();
        // Lanes are offset sideways along the clockwise direction of the walking lane.
        Direction side = lane.getClockWise();
        // Offsets run from -half to width-half-1. Width 3 gives -1, 0, 1, and width 4 gives -2 to
        // 1.
        int half = areaWidth.i() / 2;
        int depth = areaDepth.i();
        // A linked map keeps planning order, which survives apply's stable sort within each group.
        Map<BlockPos, Change> plan = new LinkedHashMap<>();
        for (int j = -half; j < areaWidth.i() - half; j++) planLane(level, base, lane, side, j, depth, feet, shooter, st.handle, plan);
        // If nothing could move, no effects or sounds play and 0 is returned.
        if (plan.isEmpty()) return 0;
        return apply(level, e, st, plan, lane);
    }

    /** One lane: the walker's own column is heaped behind, each column ahead shifts one column back. */
    private void planLane(ServerLevel level, BlockPos base, Direction lane, Direction side, int j, int depth, int feet,
            @Nullable Entity shooter, @Nullable UUID handle, Map<BlockPos, Change> plan) {
        // Index 0 is the walker's own column, and index k is k columns ahead along the lane.
        List<List<Piece>> stacks = new ArrayList<>();   // stacks[k], k = column depth ahead
        List<BlockPos> cols = new ArrayList<>();
        for (int k = 0; k <= depth; k++) {
            BlockPos col = base.relative(lane, k).relative(side, j);
            cols.add(col);
            stacks.add(topLayers(level, col, feet, shooter, handle));
        }
        // left[k] is true when column k's whole stack is planned to leave. Column k+1 may then
        // sink into the space it frees.
        boolean[] left = new boolean[depth + 1];

        List<Piece> own = stacks.get(0);
        if (!own.isEmpty()) {
            List<BlockState> bottomFirst = new ArrayList<>();
            // heapCells places blocks bottom-first, so the top-first stack is reversed here.
            for (int i = own.size() - 1; i >= 0; i--) bottomFirst.add(own.get(i).state());
            List<BlockPos> heap = heapCells(level, base, lane, side, j, feet, bottomFirst, plan, handle, shooter);
            // A null heap leaves the walker's column untouched and left[0] false.
            if (heap != null) {
                for (int i = 0; i < own.size(); i++) {
                    Piece p = own.get(own.size() - 1 - i);   // bottom-most first
                    // putIfAbsent keeps any change already planned for the source cell. put on the
                    // destination replaces whatever was planned there.
                    plan.putIfAbsent(p.from(), new Change(Blocks.AIR.defaultBlockState(), null, false));
                    plan.put(heap.get(i), new Change(p.state(), p.from(), true));
                }
                left[0] = true;
            }
        }
        for (int k = 1; k <= depth; k++) {
            List<Piece> stack = stacks.get(k);
            if (stack.isEmpty()) continue;
            BlockPos dest = cols.get(k - 1);
            List<Piece> destStack = stacks.get(k - 1);
            // Height of the surface the moved stack lands on in the column behind it.
            int remaining;
            // If the column behind is leaving, land on what remains under its bottom piece. If it
            // has no movable stack, land on its surface. Otherwise land on top of its staying
            // stack. Example: pieces at 63 and 62 leave, so remaining is 61 and this stack lands
            // at 62 and up.
            if (left[k - 1] || destStack.isEmpty()) {
                remaining = left[k - 1] ? destStack.get(destStack.size() - 1).from().getY() - 1 : topOf(level, dest, feet);
            } else remaining = destStack.get(0).from().getY();
            // No ground within bandDown in the column behind, so this column stays.
            if (remaining == Integer.MIN_VALUE) continue;

            List<BlockPos> cells = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < stack.size(); i++) {
                // Cells are stacked upward from just above the landing surface, matching the
                // bottom-first order of the pieces.
                BlockPos c = new BlockPos(dest.getX(), remaining + 1 + i, dest.getZ());
                boolean vacating = false;
                // A cell still held by a piece that is leaving the column behind counts as free.
                for (Piece p : destStack) if (left[k - 1] && p.from().equals(c)) vacating = true;
                // Cells must also stay at or below feet+1+layers. With feet 64 and layers 2, that
                // is y 67.
                if (!vacating && !free(level, c, plan, handle) || c.getY() > feet + 1 + layers.i()) {
                    ok = false;
                    break;
                }
                // Reads the stack from its bottom, so cell i receives the i-th block from the
                // bottom.
                BlockState moving = stack.get(stack.size() - 1 - i).state();
                if (!Protection.canPlace(level, c, moving, shooter, Direction.UP)) {
                    ok = false;
                    break;
                }
                cells.add(c);
            }

            // All or nothing per column: one bad cell keeps the whole stack in place and left[k]
            // false, so the next column lands on top of it.
            if (ok) {
                for (int i = 0; i < stack.size(); i++) {
                    Piece p = stack.get(stack.size() - 1 - i);
                    plan.putIfAbsent(p.from(), new Change(Blocks.AIR.defaultBlockState(), null, false));
                    // put can overwrite an air change planned for a vacating piece behind, turning
                    // that vacated cell into this block's destination.
                    plan.put(cells.get(i), new Change(p.state(), p.from(), false));
                }
                left[k] = true;
            }
        }
    }

    /** Heap a lane's own stack in the columns behind the walker; null when not every block finds a cell. */
    private @Nullable List<BlockPos> heapCells(ServerLevel level, BlockPos base, Direction lane, Direction side, int j, int feet,
                                               List<BlockState> blocks, Map<BlockPos, Change> plan, @Nullable UUID handle, @Nullable Entity shooter) {
        int reach = pileReach.i();
        // Index 0 is unused. The extra slot at reach+1 lets top[r+1] be read when r equals reach.
        int[] top = new int[reach + 2];
        BlockPos[] col = new BlockPos[reach + 2];
        for (int r = 1; r <= reach + 1; r++) {
            col[r] = base.relative(lane, -r).relative(side, j);
            top[r] = heapTop(level, col[r], feet, plan);
        }
        List<BlockPos> out = new ArrayList<>();
        // Bottom-most first: each block takes the nearest column that is no higher than the next one out,
        // or the last column in reach.
        for (BlockState block : blocks) {
            BlockPos cell = null;
            for (int r = 1; r <= reach; r++) {
                // Skips columns with no ground in the band, or where the next block would rise
                // above feet+layers*3.
                if (top[r] == Integer.MIN_VALUE || top[r] + 1 > feet + layers.i() * 3) continue;
                boolean last = r == reach;
                // A column takes a block only while it is no higher than the next column out.
                // Example: flat ground at 63 with two blocks puts the first at column 1, y 64, and
                // the second at column 2, y 64.
                boolean rests = top[r + 1] == Integer.MIN_VALUE || top[r] <= top[r + 1];
                if (!rests && !last) continue;
                BlockPos c = new BlockPos(col[r].getX(), top[r] + 1, col[r].getZ());
                // The cell must be free against the world and the plan, unused by this heap, and
                // placeable there. Otherwise the next column out is tried.
                if (free(level, c, plan, handle) && !out.contains(c) && Protection.canPlace(level, c, block, shooter, Direction.UP)) {
                    cell = c;
                    // Raising this column's height lets the next block see the pile grow.
                    top[r]++;
                    break;
                }
            }
            // One block without a cell cancels the whole heap.
            if (cell == null) return null;
            out.add(cell);
        }
        return out;
    }

    private int heapTop(ServerLevel level, BlockPos column, int feet, Map<BlockPos, Change> plan) {
        // Begins at the block under the feet.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos(column.getX(), feet - 1, column.getZ());
        int top;
        if (!level.getBlockState(q).isAir()) {
            // Ground at foot level: climb to the top of whatever already stands on it.
            while (q.getY() < feet + layers.i() * 3 && !level.getBlockState(q.above()).isAir()) q.move(Direction.UP);
            top = q.getY();
        } else top = topOf(level, column, feet - 1, feet - bandDown.i());
        if (top == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        // Blocks PROMISED earlier in this very step are not in the world yet.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(column.getX(), top + 1, column.getZ());
        // Climbs over cells this plan already fills with blocks.
        while (plan.containsKey(p) && !plan.get(p).state().isAir()) {
            top++;
            p.move(Direction.UP);
        }
        return top;
    }

    private int apply(ServerLevel level, LivingEntity e, MoonwalkState st, Map<BlockPos, Change> plan, Direction lane) {
        long now = level.getGameTime();
        // Ledger expiry is the remaining effect time plus ledgerMargin. For example, 120 ticks
        // left plus 600 gives 720.
        int life = e.hasEffect(effectHolder()) ? e.getEffect(effectHolder()).getDuration() : duration.i();
        int ticks = life + ledgerMargin.i();
        // Suppressing drops keeps replaced blocks from spilling items.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
        int moved = 0;
        List<Map.Entry<BlockPos, Change>> order = new ArrayList<>(plan.entrySet());
        // Removals commit before placements. The stable sort keeps plan order within each group.
        order.sort(Comparator.comparingInt(en -> en.getValue().state().isAir() ? 0 : 1));
        for (Map.Entry<BlockPos, Change> en : order) {
            BlockPos pos = en.getKey();
            Change c = en.getValue();
            // A cell the ledger refuses is skipped, unless the world already holds the target
            // state.
            if (!WorldChangeLedger.place(level, pos, c.state(), OWNER, ticks, st.handle, flags) && !level.getBlockState(pos).equals(c.state()))
                continue;
            // Cleared cells, and placements with no source, are neither animated nor counted.
            if (c.from() == null || c.state().isAir()) continue;
            // The real block is placed through the ledger first, then swapped for the slide block.
            // Its entity gets the real state, the source position, the start tick, the animation
            // length, the toss flag and the walker's id.
            level.setBlock(pos, SLIDE.get().defaultBlockState(), flags);
            if (level.getBlockEntity(pos) instanceof MoonwalkSlideBlockEntity be) {
                be.setup(c.state(), c.from(), now, c.toss() ? tossTicks.i() : slideTicks.i(), c.toss(), e.getId());
                level.sendBlockUpdated(pos, c.state(), SLIDE.get().defaultBlockState(), 2);
            }
            // Counts only animated placements. This is the value step, walkStep and the command
            // return.
            moved++;
        }
        // Dust kicked up behind the walker.
        Vec3 back = Vec3.atLowerCornerOf(lane.getOpposite().getUnitVec3i());
        // Six dust particles 0.6 blocks behind the walker, opposite to the lane.
        level.sendParticles(AbsurdTerrain.MOONWALK_DUST.get(), e.getX() + back.x * 0.6, e.getY() + 0.1, e.getZ() + back.z * 0.6, 6, 0.4, 0.05, 0.4, 0.04);
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(e, new DartFxPayload(FX_STEP, e.getId(), -1, e.position(), Vec3.atLowerCornerOf(lane.getUnitVec3i()), 1));
        if (moonwalkSounds.on()) level.playSound(null, e.getX(), e.getY(), e.getZ(), AbsurdTerrain.MOONWALK_SHIFT.get(),
                SoundSource.BLOCKS, 0.7F, 0.85F + FwipRandom.get(level).nextFloat() * 0.3F);
        return moved;
    }

    private void finish(ServerLevel level, LivingEntity e, MoonwalkState st) {
        // restore needs st.handle, so it runs before the state is removed.
        restore(level, e, st);
        DartDataManager.clearVisual(e, STATE);
        DartDataManager.removeState(e, STATE);
    }

    private void restore(ServerLevel level, LivingEntity e, MoonwalkState st) {
        UUID handle = st.handle;
        if (handle == null) return;
        List<BlockPos> mine = new ArrayList<>();
        // Iterates a copy, because WorldChangeLedger.restore changes the entries while the loop
        // runs.
        for (WorldChangeLedger.Entry en : new ArrayList<>(WorldChangeLedger.entries(level))) {
            // Only this dart's entries under this handle in loaded chunks are undone.
            if (OWNER.equals(en.owner()) && en.handle().map(handle::equals).orElse(false) && level.isLoaded(en.pos())) mine.add(en.pos());
        }
        // Lowest cells are restored first, so blocks come back bottom-up.
        mine.sort(Comparator.comparingInt(Vec3i::getY));
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
        for (BlockPos p : mine) WorldChangeLedger.restore(level, p, flags);

        Map<Long, Integer> columns = new HashMap<>();
        for (BlockPos p : mine) {
            // Entities caught in a restored cell are unstuck. The map keeps the highest restored y
            // for each X/Z column.
            TerrainUtil.unstick(level, p, null);
            columns.merge(BlockPos.asLong(p.getX(), 0, p.getZ()), p.getY(), Math::max);
        }
        // The handle is released and cleared, even when nothing was restored, so a later step or
        // tick starts a new handle.
        WorldChangeLedger.releaseHandle(handle);
        st.handle = null;
        st.live = false;
        if (mine.isEmpty()) return;
        for (Map.Entry<Long, Integer> c : columns.entrySet()) {
            BlockPos col = BlockPos.of(c.getKey());
            // One dust puff just above the highest restored block of each column.
            level.sendParticles(AbsurdTerrain.MOONWALK_DUST.get(), col.getX() + 0.5, c.getValue() + 1.05, col.getZ() + 0.5, 1, 0.3, 0.02, 0.3, 0.02);
        }
        if (moonwalkSounds.on()) level.playSound(null, e.getX(), e.getY(), e.getZ(), AbsurdTerrain.MOONWALK_RESTORE.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    public boolean isMoonwalking(LivingEntity e) {
        return e.hasEffect(effectHolder());
    }

    /**
     * Y comes from the entity, since only X/Z are anchored. Returns null without state.
     */
    public @Nullable Vec3 anchor(LivingEntity e) {
        MoonwalkState st = DartDataManager.state(e, STATE, MoonwalkState.class);
        return st == null ? null : new Vec3(st.anchorX, e.getY(), st.anchorZ);
    }

    /** Drive one step down a given lane. */
    public int walkStep(LivingEntity e, Direction lane) {
        MoonwalkState st = DartDataManager.state(e, STATE, MoonwalkState.class);
        if (st == null || !(e.level() instanceof ServerLevel level)) return -1;
        // Turns the stored facing to the requested lane before stepping.
        st.yaw = lane.toYRot();
        if (movesGround.on() && Protection.mobGriefing(level, e)) return step(level, e, st, lane);
        treadmill(level, e, lane);
        return 0;
    }

    public @Nullable UUID handle(LivingEntity e) {
        MoonwalkState st = DartDataManager.state(e, STATE, MoonwalkState.class);
        return st == null ? null : st.handle;
    }

    /**
     * The longer of the two animation lengths, so waiting this long covers both slides and tosses.
     */
    public int slideTicks() {
        return Math.max(slideTicks.i(), tossTicks.i());
    }

    /**
     * Per-entity moonwalk data.
     */
    public static final class MoonwalkState implements DartDataManager.TickingState {
        /**
         * Only the anchor, shooter, handle and yaw are saved. walked, lastStep, stride, live and
         * visual start fresh after decoding.
         */
        static final MapCodec<MoonwalkState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.DOUBLE.fieldOf("x").forGetter(s -> s.anchorX),
                Codec.DOUBLE.fieldOf("z").forGetter(s -> s.anchorZ),
                UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(s -> Optional.ofNullable(s.shooter)),
                UUIDUtil.CODEC.optionalFieldOf("handle").forGetter(s -> Optional.ofNullable(s.handle)),
                Codec.FLOAT.optionalFieldOf("yaw", 0.0F).forGetter(s -> s.yaw)
        ).apply(i, MoonwalkState::new));

        /**
         * The X/Z the walker is pinned to while it walks on the ground.
         */
        double anchorX;
        double anchorZ;
        @Nullable UUID shooter;
        @Nullable UUID handle;
        float yaw;
        double walked;
        /**
         * Far in the past, so slideTicks never delays the first step.
         */
        long lastStep = -1_000_000;
        float stride;
        /**
         * False for new or decoded states, and after restore. step and tick then assign a new
         * ledger handle.
         */
        boolean live;
        int visual;

        MoonwalkState(double x, double z, Optional<UUID> shooter, Optional<UUID> handle, float yaw) {
            this.anchorX = x;
            this.anchorZ = z;
            this.shooter = shooter.orElse(null);
            this.handle = handle.orElse(null);
            this.yaw = yaw;
        }

        /**
         * Yaw snaps to the nearest horizontal direction.
         */
        public Direction lane() {
            return Direction.fromYRot(yaw);
        }

        @Override
        public String stateId() {
            return STATE;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            MoonwalkDart d = instance;
            if (d == null) return false;
            if (!host.isAlive() || !host.hasEffect(d.effectHolder())) {
                d.restore(level, host, this);
                DartDataManager.clearVisual(host, STATE);
                return false;
            }
            if (!live) {
                handle = WorldChangeLedger.newHandle();
                live = true;
            }
            d.tickWalk(level, host, this);
            return true;
        }
    }

    /**
     * A block lifted from a column: where it was and what it is.
     */
    private record Piece(BlockPos from, BlockState state) {
    }

    /**
     * A planned cell: the state to set, the source for an animated move (null when the cell is
     * cleared), and whether it was tossed behind the walker rather than shifted.
     */
    private record Change(BlockState state, @Nullable BlockPos from, boolean toss) {
    }
}
