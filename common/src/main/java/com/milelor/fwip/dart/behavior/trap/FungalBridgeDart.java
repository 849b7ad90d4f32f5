package com.milelor.fwip.dart.behavior.trap;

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
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Fungal Bridge</b> ({@code fwip:fungal_bridge_dart}).
 * <ul>
 *   <li><b>vs entity:</b> struck entities sprout mushroom caps (a visual
 *       overlay, optionally with slowness).</li>
 *   <li><b>vs wall:</b> a row-by-row shelf of fwip:fungal_shelf slabs jutting
 *       outward from the struck face.</li>
 *   <li><b>vs floor:</b> a small square <i>fungal pad</i> on top of the
 *       struck block.</li>
 * </ul>
 * Growth takes <i>time</i> — rows are placed one after another over
 * {@code growTicks}, driven by the level tick. Every cell is a
 * {@link WorldChangeLedger} placement with a staggered crumble; cells closest
 * to the strike crumble last, so the outer edge goes first.
 * {@link BlockOutcome#CONSUMED}: the dart is used up by the growth.
 */
public final class FungalBridgeDart extends DartBehavior {
    /**
     * Ledger owner tag for every placed cell. FungalShelfBlock.crumble restores a cell only when
     * its ledger entry carries this owner.
     */
    public static final String OWNER = "fwip:fungal_bridge_dart";
    public static final String VISUAL = "fwip:fungal_caps";

    /** The mushroom bracket shelf — slab-shaped, red. */
    public static final RegistryEntry<Block, FungalShelfBlock> FUNGAL_SHELF =
            Reg.block("fungal_shelf", FungalShelfBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_RED)
                            .strength(0.4f).sound(SoundType.FUNGUS)
                            .noOcclusion().pushReaction(PushReaction.BLOCK).noLootTable());
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPORE =
            FwipParticles.simple("fungal_spore");

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int capsDuration = onMob.ticks("duration", 100);
    private final ConfigValue.Bool capsSlow = onMob.bool("capsSlow", true);
    private final ConfigValue.Int slownessAmplifier = onMob.integer("slownessAmplifier", 0, 0, 255);

    private final ConfigSpec.Builder shelfCfg = cfg.section("shelf");
    private final ConfigValue.Bool wallShelves = shelfCfg.bool("wallShelves", true);
    /** Horizontal reach of the shelf, in cells. */
    private final ConfigValue.Int length = shelfCfg.integer("shelfLength", 5, 1, 16);
    /** Width of each shelf row, in cells (centred on the strike). */
    private final ConfigValue.Int width = shelfCfg.integer("shelfWidth", 3, 1, 9);

    private final ConfigSpec.Builder padCfg = cfg.section("pad");
    private final ConfigValue.Bool floorPads = padCfg.bool("floorPads", true);
    /** Pad width (square) in cells. */
    private final ConfigValue.Int padSize = padCfg.integer("padSize", 3, 1, 9);
    /** Pad thickness in cells. */
    private final ConfigValue.Int padHeight = padCfg.integer("padHeight", 1, 1, 4);

    private final ConfigSpec.Builder growthCfg = cfg.section("growth");
    /** Ticks the growth takes to place all of its rows. */
    private final ConfigValue.Int growTicks = growthCfg.ticks("growTicks", 20);
    /** Ticks before growth begins crumbling. */
    private final ConfigValue.Int lifetime = growthCfg.ticks("lifetime", 1200);
    /** Ticks between one crumble step and the next. */
    private final ConfigValue.Int crumbleInterval =
            growthCfg.integer("crumbleInterval", 4, 1, 200, ConfigValue.Unit.TICKS);
    /** Extra ledger expiry past the scheduled crumble, ticks. */
    private final ConfigValue.Int ledgerMargin =
            growthCfg.integer("ledgerMargin", 40, 1, 1200, ConfigValue.Unit.TICKS);

    private final ConfigValue.Bool growSounds = cfg.section("feedback").bool("growSounds", true);

    /** In-flight growths in every dimension; the tick driver advances them. */
    private final List<Growth> growing = new ArrayList<>();

    public FungalBridgeDart() {
        super(DartTypes.FUNGAL_BRIDGE);
        registerEffect(MobEffectCategory.NEUTRAL, 0xC4302B);
        pullAffects(MobEffects.SLOWNESS);
        // One driver serves all dimensions. tickGrowth advances only the growths that belong to
        // the ticking level.
        FwipServerHooks.onLevelTick(this::tickGrowth);
        // Growths hold ServerLevel references, so the list is emptied on server stop rather than
        // carried into the next server run.
        FwipServerHooks.onServerStopped(s -> growing.clear());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity target = hit.target();
        if (!target.isAlive()) return;
        sprout(target, hit.shooter(), hit.duration(capsDuration.i()));
    }

    /** Caps + slowness, with sound and spore particles. */
    private void sprout(LivingEntity target, @Nullable Entity shooter, int ticks) {
        // The caps effect always has amplifier 0. Only the optional slowness uses the configured
        // amplifier.
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        if (capsSlow.on()) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    ticks, slownessAmplifier.i()), shooter);
        }
        if (target.level() instanceof ServerLevel level) {
            if (growSounds.on()) {
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        FwipSounds.FUNGAL_GROW.get(), SoundSource.NEUTRAL, 0.7f,
                        1.2f + FwipRandom.get(level).nextFloat() * 0.2f);
            }
            level.sendParticles(SPORE.get(), target.getX(), target.getY() + target.getBbHeight() * 0.8,
                    target.getZ(), 8, target.getBbWidth() * 0.3, 0.15, target.getBbWidth() * 0.3, 0.01);
        }
    }

    @Override public void effectAdded(LivingEntity e, int a) {
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    @Override public void effectResumed(LivingEntity e, int a) {
        DartDataManager.setVisual(e, VISUAL, 1);
    }

    /**
     * A spore puff only on tick counts divisible by 25.
     */
    @Override public boolean effectTicksEvery(int t, int a) { return t % 25 == 0; }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int a) {
        level.sendParticles(SPORE.get(), e.getX(), e.getY() + e.getBbHeight() * 0.85, e.getZ(),
                1, e.getBbWidth() * 0.25, 0.1, e.getBbWidth() * 0.25, 0.005);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        DartDataManager.clearVisual(e, VISUAL);
        // An entity that died with the caps on gets no closing puff.
        if (e.isAlive()) {
            level.sendParticles(SPORE.get(), e.getX(), e.getY() + e.getBbHeight() * 0.8,
                    e.getZ(), 6, e.getBbWidth() * 0.3, 0.15, e.getBbWidth() * 0.3, 0.02);
        }
    }

    @Override protected @Nullable ParticleOptions immuneParticle() { return SPORE.get(); }

    // ---- vs block: grow ------------------------------------------------------

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        final List<List<Cell>> rows;
        if (hit.isWall() && wallShelves.on()) {
            rows = shelfRows(hit);
        } else if (hit.isFloor() && floorPads.on()) {
            rows = padRows(hit);
        } else {
            // Any other face, or a mode switched off in config, leaves the dart stuck and
            // unconsumed.
            return BlockOutcome.STICK;
        }
        int cells = 0;
        for (List<Cell> r : rows) cells += r.size();
        // Every candidate cell was blocked, so nothing grows and the dart sticks instead of being
        // used up.
        if (cells == 0) return BlockOutcome.STICK;

        ServerLevel level = hit.level();
        long now = level.getGameTime();
        Growth g = new Growth(level, rows, now,
                hit.shooter() == null ? null : hit.shooter().getUUID(),
                hit.face(), hit.isFloor());
        growing.add(g);
        // Row 0 is due at the start tick itself. If this call already places every row, the growth
        // stays listed until its level's next tick removes it.
        g.advance(this, now);  // the inner row sprouts on impact
        Vec3 at = hit.location();
        if (growSounds.on()) {
            level.playSound(null, at.x, at.y, at.z, FwipSounds.FUNGAL_GROW.get(),
                    SoundSource.BLOCKS, 1f, 0.9f + hit.random().nextFloat() * 0.2f);
        }
        return BlockOutcome.CONSUMED;
    }

    /** One growth cell: position, the state to set, and its crumble ordinal. */
    record Cell(BlockPos pos, BlockState state, int crumbleOrder) {}

    /**
     * Shelf rows: {@code length} rows jutting from the struck wall, each
     * {@code width} cells wide. The slab half follows the hit height rounded
     * to half blocks — top-half on a whole block height, bottom-half otherwise.
     * Once a column meets a cell it cannot grow into, that column stays empty
     * in all outer rows.
     */
    private List<List<Cell>> shelfRows(DartBlockHit hit) {
        ServerLevel level = hit.level();
        // The hit height rounded to the half-block grid picks the cell and slab half.
        double surface = Math.round(hit.location().y * 2) / 2.0;
        int cellY = (int) Math.ceil(surface) - 1;
        // rint rounds halves to even, so an x.5 surface is never a whole height and always gives a
        // bottom slab.
        boolean top = Math.abs(surface - Math.rint(surface)) < 1e-6;
        BlockState state = FUNGAL_SHELF.get().defaultBlockState()
                .setValue(FungalShelfBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);

        Direction out = hit.face();
        Direction side = out.getClockWise();
        int len = length.i();
        // Odd width centres cleanly, even width biases one side.
        int half = width.i() / 2;
        int w0 = -half;
        // Width 3 gives offsets -1..1. Width 4 gives -2..1, so the extra column lies
        // counter-clockwise. col therefore always runs 0..width-1.
        int w1 = width.i() - 1 - half;
        BlockPos base = new BlockPos(hit.pos().getX(), cellY, hit.pos().getZ());

        List<List<Cell>> rows = new ArrayList<>();
        boolean[] blocked = new boolean[width.i()];
        for (int d = 1; d <= len; d++) {
            List<Cell> row = new ArrayList<>();
            for (int w = w0; w <= w1; w++) {
                int col = w - w0;
                // Once a column is blocked it stays blocked outward, so the shelf never continues
                // past an obstacle.
                if (blocked[col]) continue;
                BlockPos p = base.relative(out, d).relative(side, w);
                if (!canGrowAt(level, p)) {
                    // Mark it so the outer rows respect the obstacle.
                    blocked[col] = true;
                    continue;
                }
                // The innermost row (d = 1) gets len-1 and the outermost gets 0. Since lower
                // orders crumble earlier, the outer edge goes first.
                row.add(new Cell(p, state, len - d));
            }
            // Rows are kept even when empty, so each distance keeps its own growth time slot.
            rows.add(row);
        }
        return rows;
    }

    /** Floor pad rows, one per ring around the strike, innermost ring first. */
    private List<List<Cell>> padRows(DartBlockHit hit) {
        ServerLevel level = hit.level();
        int size = padSize.i();
        int half = size / 2;
        // Size 3 gives offsets -1..1 and 2 rings. Size 4 gives offsets -2..1, rings up to 2, so 3
        // rings.
        int rings = half + 1;  // ring k = Chebyshev distance k from centre
        BlockState state = FUNGAL_SHELF.get().defaultBlockState()
                .setValue(FungalShelfBlock.TYPE, SlabType.DOUBLE);
        List<List<Cell>> rows = new ArrayList<>();
        for (int i = 0; i < rings; i++) rows.add(new ArrayList<>());

        BlockPos base = hit.pos().above();  // the layer above the struck block
        for (int dx = -half; dx < size - half; dx++) {
            for (int dz = -half; dz < size - half; dz++) {
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                for (int dy = 0; dy < padHeight.i(); dy++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    if (!canGrowAt(level, p)) break;  // the column stops at the first obstacle
                    // ring never exceeds half, so the min only guards the index. The centre gets
                    // the highest crumble order and crumbles last.
                    rows.get(Math.min(ring, rings - 1)).add(new Cell(p, state, rings - 1 - ring));
                }
            }
        }
        return rows;
    }

    private static boolean canGrowAt(ServerLevel level, BlockPos p) {
        if (!level.isLoaded(p) || level.isOutsideBuildHeight(p)) return false;
        BlockState s = level.getBlockState(p);
        // Cells already in the ledger are refused, so two growths never claim the same cell.
        return s.isAir() && s.getFluidState().isEmpty()
                && !WorldChangeLedger.isRecorded(level, p);
    }

    /** Advances every in-flight growth; finished ones leave the list. */
    private void tickGrowth(ServerLevel level) {
        if (growing.isEmpty()) return;
        long now = level.getGameTime();
        // advance returns true once all rows are placed, and removeIf then drops that growth.
        growing.removeIf(g -> g.level == level && g.advance(this, now));
    }

    /** A bridge mid-growth: rows before {@link #next} have been placed. */
    private static final class Growth {
        final ServerLevel level;
        final List<List<Cell>> rows;
        final long start;
        final @Nullable UUID shooter;
        final Direction face;
        final boolean pad;
        int next;

        Growth(ServerLevel level, List<List<Cell>> rows, long start,
                @Nullable UUID shooter, Direction face, boolean pad) {
            this.level = level;
            this.rows = rows;
            this.start = start;
            this.shooter = shooter;
            this.face = face;
            this.pad = pad;
        }

        /** Grows every row whose slot has come due. Returns true when finished. */
        boolean advance(FungalBridgeDart dart, long now) {
            int n = rows.size();
            int grow = dart.growTicks.i();
            // Every cell shares one crumble baseline at start + growTicks, however late its row
            // was placed.
            long grown = start + grow;
            Entity who = shooterEntity();
            // Row k is due at start + growTicks*k/n. The long cast keeps the product from
            // overflowing. Example: 20 ticks over 5 rows gives slots +0, +4, +8, +12, +16. Several
            // rows can come due in one call.
            while (next < n && now >= start + (long) grow * next / n) {
                for (Cell c : rows.get(next)) dart.growCell(level, c, who, face, now, grown);
                // One grow sound per row, from its middle cell.
                if (!rows.get(next).isEmpty()) {
                    Cell c = rows.get(next).get(rows.get(next).size() / 2);
                    if (dart.growSounds.on()) {
                        level.playSound(null, c.pos(), FwipSounds.FUNGAL_GROW.get(),
                                SoundSource.BLOCKS, 0.5f, 1.0f + next * 0.08f);
                    }
                }
                next++;
            }
            return next >= n;
        }

        private @Nullable Entity shooterEntity() {
            if (shooter == null) return null;
            Entity e = level.getEntity(shooter);
            // A shooter not found in this level is taken from the player list, so protection
            // checks still see a player who changed dimension.
            return e != null ? e : level.getServer().getPlayerList().getPlayer(shooter);
        }
    }

    /** Places one grown cell + schedules its staggered crumble. */
    private void growCell(ServerLevel level, Cell c, @Nullable Entity shooter, Direction face,
            long now, long grown) {
        // The cell may have been filled since the rows were planned.
        if (!canGrowAt(level, c.pos())) return;  // occupied since the rows were planned
        if (!Protection.canPlace(level, c.pos(), c.state(), shooter, face)) return;
        // Example: growTicks 20, lifetime 1200, order 4, interval 4 gives start + 1236.
        long crumbleAt = grown + lifetime.i() + (long) c.crumbleOrder() * crumbleInterval.i();
        // The delay is at least one tick, even when the crumble time has already passed.
        int delay = (int) Math.max(1, crumbleAt - now);
        // Ledger expiry outlasts the scheduled crumble by ledgerMargin, so the block tick normally
        // fires first. If placement is refused, no tick is scheduled.
        if (!WorldChangeLedger.place(level, c.pos(), c.state(), OWNER,
                delay + ledgerMargin.i(), null, Block.UPDATE_ALL)) return;
        level.scheduleTick(c.pos(), c.state().getBlock(), delay);
        sporeBurst(level, c.pos(), c.state(), 3);
    }

    /** A puff of spores off a shelf cell, at the height of its slab. */
    static void sporeBurst(ServerLevel level, BlockPos pos, BlockState state, int n) {
        // A state without the slab property gets the double-slab height.
        double y = pos.getY() + switch (state.hasProperty(FungalShelfBlock.TYPE)
                ? state.getValue(FungalShelfBlock.TYPE) : SlabType.DOUBLE) {
            case BOTTOM -> 0.4;
            case TOP -> 0.85;
            case DOUBLE -> 0.9;
        };
        level.sendParticles(SPORE.get(), pos.getX() + 0.5, y, pos.getZ() + 0.5,
                n, 0.3, 0.1, 0.3, 0.01);
    }

    // ---- casing / injection --------------------------------------------------

    @Override public int defaultDuration() { return capsDuration.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter,
            int duration, int stacks) {
        sprout(target, shooter, duration);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        // Slowness is applied alongside the caps, so it is removed with them.
        target.removeEffect(MobEffects.SLOWNESS);
    }

    // ---- probes ---------------------------------------------------------------

    /** In-flight growth count in every dimension — idle steady state is 0. */
    public int growingCount() { return growing.size(); }

    /** Configured growth time in ticks. */
    public int growTicks() { return growTicks.i(); }

    /** Configured lifetime before crumbling starts, in ticks. */
    public int lifetime() { return lifetime.i(); }

    public boolean isPlayerCaps(LivingEntity e) {
        // Only players count, whatever else carries the effect.
        return e instanceof Player && e.hasEffect(effectHolder());
    }
}
