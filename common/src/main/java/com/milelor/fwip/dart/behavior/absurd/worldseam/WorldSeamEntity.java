package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.mojang.serialization.Codec;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalLink;
import com.milelor.fwip.portal.PortalOwner;
import com.milelor.fwip.portal.PortalShape;
import com.milelor.fwip.portal.PortalShapeSource;
import com.milelor.fwip.portal.Portals;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A seam drawn between two darts. One dart plants the first stop, a second draws the seam to its own
 * stop and stitches it. Pulling a closed seam seeks a destination, opens a {@code PortalLink} whose far
 * end is a {@link SeamRiftEntity}, and unzips: blocks behind the seam are carved through
 * {@code SeamCarve.take} and entities in them are taken down through {@code Hung}. Pulling again (or
 * the auto-zip timer) zips it closed: blocks come back after {@code SeamPushOut} clears the way and the
 * hung entities are hung back.
 */
public class WorldSeamEntity extends Entity implements TemporaryEntity, PortalOwner, PortalShapeSource {

    public enum Phase {
        /** One dart planted, waiting for the second. */
        WAITING,
        /** Second dart landed; the seam is being stitched. */
        STITCHING,
        /** Stitched and idle. */
        CLOSED,
        /** Choosing where the far side lands, and opening the portal there. */
        SEEKING,
        /** Opening: blocks are cut out behind the advancing slider. */
        UNZIPPING,
        /** Open; lost cells are pruned periodically. */
        OPEN,
        /** Still open, but chattering until the zip starts. */
        WARNING,
        /** Closing: blocks are restored and the portal narrows. */
        ZIPPING,
        /** Coming apart: the darts drop and the entity discards. */
        UNSTITCHING;

        public static Phase byId(int id) {
            Phase[] v = values();
            // Out-of-range ids fall back to CLOSED.
            return id >= 0 && id < v.length ? v[id] : CLOSED;
        }

        /** Whether the seam is at least partly open. */
        public boolean open() {
            return this == UNZIPPING || this == OPEN || this == WARNING || this == ZIPPING;
        }
    }

    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_START =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LENGTH =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> DATA_BASE =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> DATA_A =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_B =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_NORMAL =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> DATA_WIDTH =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LINK =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_MASK =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<BlockState> DATA_FABRIC =
            SynchedEntityData.defineId(WorldSeamEntity.class, EntityDataSerializers.BLOCK_STATE);

    /** One thread-tooth per quarter block of seam. */
    public static final int TEETH_PER_BLOCK = 4;

    /** How far the slider sits in from each end of the seam. */
    public static final double SLIDER_INSET = 0.1875;

    static final double TAB_OUT = 0.06;

    int age;
    int limit;
    /** Ticks spent open; drives the warning and auto-zip timers. */
    int openAge;

    /** Whether this seam has ever started unzipping. */
    boolean everOpened;

    @Nullable UUID shooter;
    ItemStack dartA = ItemStack.EMPTY;
    ItemStack dartB = ItemStack.EMPTY;
    /** What each dart hangs from, so breaking the anchor collapses the seam. A null anchor block never breaks. */
    BlockPos anchorA = BlockPos.ZERO;
    BlockPos anchorB = BlockPos.ZERO;
    @Nullable Block anchorBlockA;
    @Nullable Block anchorBlockB;

    /** Ledger handle minted when unzipping starts; saved with the entity. */
    @Nullable UUID handle;
    /** Blocks this seam has carved out under {@code this.handle}. */
    final List<BlockPos> cells = new ArrayList<>();
    /** Cells that refused to be carved; the mask routes around them. */
    final Set<BlockPos> stayed = new LinkedHashSet<>();
    /** Entities taken down by the cut, hung back when the seam closes. */
    final List<Hung> hung = new ArrayList<>();
    /** Cells to carve, in order along the seam. */
    List<SeamCarve.Cell> order = List.of();
    /** Next {@link #order} index the zip hasn't reached. */
    int done;
    /** Carve depth and front clearance, fixed when unzipping starts. */
    double depth = 2.0;
    double front = 0.5;

    /** Teeth already clicked, so each tick's cut plays exactly the clicks it earned. */
    int pairsDone;

    private boolean loaded;

    /** Server-only runtime state; not saved. */
    transient SeamDestinations.@Nullable Search search;
    transient SeamDestinations.@Nullable Kind forcedKind;
    transient @Nullable BlockPos forcedSpot;
    transient @Nullable PortalLink link;
    transient @Nullable UUID riftId;
    transient @Nullable ResourceKey<Level> riftLevel;
    transient SeamDestinations.@Nullable Found dest;
    transient int farWait;

    public WorldSeamEntity(EntityType<? extends WorldSeamEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PHASE, Phase.WAITING.ordinal());
        builder.define(DATA_START, 0);
        builder.define(DATA_LENGTH, 0);
        builder.define(DATA_BASE, BlockPos.ZERO);
        builder.define(DATA_A, new Vector3f());
        builder.define(DATA_B, new Vector3f());
        builder.define(DATA_NORMAL, new Vector3f(0f, 1f, 0f));
        builder.define(DATA_WIDTH, 1.6f);
        builder.define(DATA_LINK, -1);
        builder.define(DATA_KIND, -1);
        builder.define(DATA_MASK, "");
        builder.define(DATA_FABRIC, Blocks.STONE.defaultBlockState());
    }

    public Phase phase() {
        return Phase.byId(entityData.get(DATA_PHASE));
    }

    public SeamGeometry geometry() {
        BlockPos base = entityData.get(DATA_BASE);
        Vector3fc a = entityData.get(DATA_A);
        Vector3fc b = entityData.get(DATA_B);
        Vector3fc n = entityData.get(DATA_NORMAL);
        Vec3 o = Vec3.atLowerCornerOf(base);
        return new SeamGeometry(
                o.add(a.x(), a.y(), a.z()), o.add(b.x(), b.y(), b.z()),
                new Vec3(n.x(), n.y(), n.z()));
    }

    public double width() {
        return entityData.get(DATA_WIDTH);
    }

    /** Whether the second dart has landed. */
    public boolean drawn() {
        return phase() != Phase.WAITING;
    }

    /** The portal link's id, or -1 when no portal is open. */
    public int linkId() {
        return entityData.get(DATA_LINK);
    }

    public SeamDestinations.@Nullable Kind destinationKind() {
        int k = entityData.get(DATA_KIND);
        // The -1 synced while no portal is open, or any out-of-range value, reads as null.
        return k < 0 || k >= SeamDestinations.Kind.values().length ? null : SeamDestinations.Kind.values()[k];
    }

    public BlockState fabric() {
        return entityData.get(DATA_FABRIC);
    }

    /** The blocked cells of the opening (synced as a base64 BitSet), or null when none. */
    public @Nullable BitSet mask() {
        String s = entityData.get(DATA_MASK);
        if (s.isEmpty()) return null;
        try {
            // Malformed base64 is treated the same as no mask.
            return BitSet.valueOf(Base64.getDecoder().decode(s));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // --- phase motion ---

    public int phaseStart() {
        return entityData.get(DATA_START);
    }

    public int phaseLength() {
        return entityData.get(DATA_LENGTH);
    }

    /** Fractional ticks since the phase began, wrapped to the synced start's range. */
    public float phaseAge(long gameTime, float partialTick) {
        long start = phaseStart();
        // Game time is folded into 2^30 ticks so it fits the int start that setPhase syncs. The
        // outer floorMod keeps the difference non-negative across the fold: a start of
        // 1_073_741_820 read when the folded time is 5 gives 9 ticks, not a negative age.
        long d = Math.floorMod(Math.floorMod(gameTime, 1_073_741_824L) - start, 1_073_741_824L);
        return (float) d + partialTick;
    }

    /** 0..1 through the current phase; 1 when the phase has no length. */
    public float phaseProgress(long gameTime, float partialTick) {
        int len = phaseLength();
        if (len <= 0) return 1f;
        return Math.min(1f, phaseAge(gameTime, partialTick) / len);
    }

    /** Where the slider stands along the seam, held in from each end by {@link #SLIDER_INSET}. */
    public double sliderAlong(long gameTime, float partialTick) {
        double l = geometry().length();
        // On seams shorter than two insets the slider cannot move. For a 0.3-block seam, lo = 0.15
        // and hi = max(0.15, 0.1125) = 0.15. For 2.0 blocks it runs from 0.1875 to 1.8125.
        double lo = Math.min(SLIDER_INSET, l * 0.5);
        double hi = Math.max(lo, l - SLIDER_INSET);
        return switch (phase()) {
            case WAITING, STITCHING, CLOSED, SEEKING, UNSTITCHING -> lo;
            case UNZIPPING -> lo + (hi - lo) * phaseProgress(gameTime, partialTick);
            case OPEN, WARNING -> hi;
            case ZIPPING -> hi - (hi - lo) * phaseProgress(gameTime, partialTick);
        };
    }

    /** How far the fabric currently hangs open along the seam (0..length: nothing .. the whole line). */
    public double openTo(long gameTime, float partialTick) {
        double l = geometry().length();
        return switch (phase()) {
            case UNZIPPING -> l * phaseProgress(gameTime, partialTick);
            case OPEN, WARNING -> l;
            case ZIPPING -> l * (1 - phaseProgress(gameTime, partialTick));
            default -> 0;
        };
    }

    /** The visible opening right now: lens to {@link #openTo}, with blocked cells masked out. */
    public PortalShape openShape(long gameTime, float partialTick) {
        SeamGeometry g = geometry();
        PortalFrame f = g.frame(width());
        return g.lens(width(), openTo(gameTime, partialTick)).withMask(mask(), f.halfW(), f.halfH());
    }

    @Override
    public @Nullable PortalShape liveShape(int end, float partialTick) {
        // Only the near end (0) takes its shape from here, and only once the seam has been drawn.
        if (end != 0 || !drawn()) return null;
        return openShape(level().getGameTime(), partialTick);
    }

    /** The opening when fully unzipped, mask included. */
    public PortalShape cutShape() {
        SeamGeometry g = geometry();
        PortalFrame f = g.frame(width());
        return g.fullLens(width()).withMask(mask(), f.halfW(), f.halfH());
    }

    // --- seam geometry state machine ---

    private void setGeometry(Vec3 a, Vec3 b, Vec3 normal) {
        // Both stops are synced as float offsets from the block corner containing A, so the floats
        // stay small and keep their precision far from the origin.
        BlockPos base = BlockPos.containing(a);
        Vec3 o = Vec3.atLowerCornerOf(base);
        entityData.set(DATA_BASE, base);
        entityData.set(DATA_A, new Vector3f((float) (a.x - o.x), (float) (a.y - o.y), (float) (a.z - o.z)));
        entityData.set(DATA_B, new Vector3f((float) (b.x - o.x), (float) (b.y - o.y), (float) (b.z - o.z)));
        entityData.set(DATA_NORMAL, new Vector3f((float) normal.x, (float) normal.y, (float) normal.z));
    }

    /** Plant the first dart (a zero-length seam) and wait for the second. */
    void setStopA(Vec3 at, Vec3 normal, BlockPos anchor, @Nullable Block anchorBlock,
                  @Nullable UUID shooter, ItemStack dart, int waitTicks) {
        setGeometry(at, at, normal);
        this.anchorA = anchor.immutable();
        this.anchorBlockA = anchorBlock;
        this.shooter = shooter;
        this.dartA = dart.copy();
        setPhase(Phase.WAITING, waitTicks);
        placeTab();
    }

    /** Stretch the seam to the second dart and start stitching; the fabric is taken from the first anchor. */
    void drawTo(Vec3 b, Vec3 normal, BlockPos anchor, @Nullable Block anchorBlock,
                ItemStack dart, int stitchTicks, double width) {
        SeamGeometry g = geometry();
        setGeometry(g.a(), b, normal);
        this.anchorB = anchor.immutable();
        this.anchorBlockB = anchorBlock;
        this.dartB = dart.copy();
        entityData.set(DATA_WIDTH, (float) width);
        // The fabric is copied from the first anchor only when the second anchor block is known
        // and the first anchor is not plain air. Otherwise the earlier fabric, stone by default,
        // is kept.
        if (anchorBlock != null && level().getBlockState(anchorA).getBlock() != Blocks.AIR) {
            entityData.set(DATA_FABRIC, level().getBlockState(anchorA));
        }
        setPhase(Phase.STITCHING, stitchTicks);
        placeTab();
    }

    /** Whether the entity is this seam's shooter (no entity matches no shooter). */
    boolean sameShooter(@Nullable Entity e) {
        UUID id = e == null ? null : e.getUUID();
        // A null entity matches only a seam with no shooter.
        return id == null ? shooter == null : id.equals(shooter);
    }

    private void setPhase(Phase p, int length) {
        entityData.set(DATA_PHASE, p.ordinal());
        // Stored folded the same way as phaseAge folds the current time, so the two always
        // subtract within one 2^30 range.
        entityData.set(DATA_START, (int) Math.floorMod(level().getGameTime(), 1_073_741_824L));
        // The synced length is floored at 0, and phaseProgress treats 0 as finished. The
        // server-side limit keeps the raw value because tick compares age against it.
        entityData.set(DATA_LENGTH, Math.max(0, length));
        age = 0;
        limit = length;
        pairsDone = 0;
    }

    private void placeTab() {
        SeamGeometry g = geometry();
        Vec3 slider = g.seamPoint(sliderAlong(level().getGameTime(), 0));
        // The tab sits 0.21 in front of the slider along the normal and 0.25 below it.
        Vec3 at = slider.add(g.normal().scale(0.21)).subtract(0.0, 0.25, 0.0);
        // The tab only moves when it shifts by more than 1e-4 blocks (1e-8 squared), so an idle
        // seam does not reposition every tick.
        if (at.distanceToSqr(position()) > 1.0e-8) setPos(at.x, at.y, at.z);
    }

    // --- ticking ---

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        WorldSeamDart cfg = WorldSeamDart.get();
        // Saved state is read outside a tick, so level work is deferred to the first server tick
        // after loading. The load handling may discard the entity.
        if (loaded) {
            loaded = false;
            resumeAfterLoad(level, cfg);
            if (isRemoved()) return;
        }
        age++;
        Phase phase = phase();
        if (phase == Phase.WAITING) {
            // Only the first anchor exists yet.
            if (anchorBroken(level, anchorA, anchorBlockA) || age >= limit) fallOut(level);
            // The WAITING branch returns early, so a waiting seam never touches the rift or the
            // tab.
            return;
        }
        // A broken anchor collapses the seam.
        if (phase != Phase.UNSTITCHING && (anchorBroken(level, anchorA, anchorBlockA)
                || anchorBroken(level, anchorB, anchorBlockB))) {
            // Everything carved is restored and the portal closed before the seam starts coming
            // apart.
            closeAllNow(level);
            startUnstitch(level, cfg);
            return;
        }
        // Keep the far-side rift alive.
        keepRift(level);
        switch (phase) {
            case STITCHING -> {
                // The glint runs along the seam over the stitch time; Math.max guards a zero
                // limit.
                if ((age % 2) == 0) stitchGlint(level, age / (float) Math.max(1, limit));
                if (age >= limit) {
                    setPhase(Phase.CLOSED, cfg.freshWait());
                }
            }
            case CLOSED -> {
                if (age >= limit) startUnstitch(level, cfg);
            }
            case SEEKING -> tickSeek(level, cfg);
            case UNZIPPING -> tickUnzip(level, cfg);
            case OPEN, WARNING -> {
                openAge++;
                // Every second, drop cells the world has taken back.
                if (age % 20 == 0) {
                    pruneLost(level);
                    // pruneLost may have closed the seam and set CLOSED, so the rest of this
                    // branch must not run.
                    if (!phase().open()) break;
                }
                if (!cfg.autoZip()) break;
                // phase is the value read before the switch. phase() below is read afresh because
                // this line may just have moved OPEN to WARNING.
                if (phase == Phase.OPEN && openAge >= cfg.chatterAt()) {
                    // The warning lasts the ticks left until openTicks, never less than one.
                    setPhase(Phase.WARNING, Math.max(1, cfg.openTicks() - openAge));
                    SeamRiftEntity rift = rift(level);
                    if (rift != null) rift.setWarning(true);
                }
                if (phase() == Phase.WARNING && (age % 4) == 0) chatter(level);
                // Zipping starts once openTicks have passed in total, counting time spent both
                // OPEN and WARNING.
                if (openAge >= cfg.openTicks()) startZip(level, cfg);
            }
            case ZIPPING -> tickZip(level, cfg);
            case UNSTITCHING -> {
                // The thread puff walks back from the far end to the start over the unstitch time.
                if ((age % 2) == 0) threadPuff(level, 1f - age / (float) Math.max(1, limit), 2);
                if (age >= limit) {
                    // The darts drop before discard, because onRemoval queues no dart drop for a
                    // plain discard.
                    dropDarts(level);
                    discard();
                }
            }
        }
        placeTab();
    }

    // --- seek ---

    /** Begin choosing a landing. Only from CLOSED. */
    boolean startSeek(ServerLevel level, WorldSeamDart cfg) {
        if (phase() != Phase.CLOSED) return false;
        SeamGeometry g = geometry();
        search = new SeamDestinations.Search(level, g, width(), FwipRandom.get(level), forcedKind, forcedSpot);
        forcedKind = null;
        forcedSpot = null;
        // SEEKING has no fixed length; tickSeek decides when it ends.
        setPhase(Phase.SEEKING, 0);
        Vec3 s = g.seamPoint(SLIDER_INSET);
        WorldSeamDart.sound(level, s.x, s.y, s.z, WorldSeamSounds.STRAIN.get(), SoundSource.BLOCKS, 0.8f, 1f);
        return true;
    }

    private void tickSeek(ServerLevel level, WorldSeamDart cfg) {
        if ((age % 5) == 0) {
            Vec3 p = geometry().seamPoint(SLIDER_INSET).add(geometry().normal().scale(0.1));
            WorldSeamDart.sound(level, p.x, p.y, p.z, WorldSeamSounds.CLICK.get(), SoundSource.BLOCKS,
                    0.35f, 0.6f + FwipRandom.get(level).nextFloat() * 0.3f);
            level.sendParticles(WorldSeamDart.GLINT.get(), p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0);
        }
        PortalLink l = link;
        // Three cases follow. If a portal exists and no search is running, the seam waits for the
        // far side. If neither exists, it falls back to CLOSED. Otherwise the search is still
        // running.
        if (search == null && l != null) {
            // Portal already open: unzip once the far side is ready, or after waiting farSideWait ticks.
            if (Portals.farSideReady(l, 0) || ++farWait >= cfg.farSideWait()) {
                farWait = 0;
                startUnzip(level, cfg);
            }
            return;
        }
        SeamDestinations.Search s = search;
        if (s == null) {
            // No portal and no search: fall back to closed.
            setPhase(Phase.CLOSED, cfg.closedWait());
            return;
        }
        s.tick();
        if (s.failed()) {
            search = null;
            Vec3 p = geometry().seamPoint(SLIDER_INSET);
            WorldSeamDart.sound(level, p.x, p.y, p.z, WorldSeamSounds.FIZZLE.get(), SoundSource.BLOCKS, 0.8f, 0.8f);
            threadPuff(level, 0f, 6);
            setPhase(Phase.CLOSED, cfg.closedWait());
            return;
        }
        SeamDestinations.Found f = s.result();
        // A null result means the search is still running; it is ticked again next tick.
        if (f == null) return;
        if (!openPortal(level, cfg, f)) {
            // A search that found a spot but could not open a portal is released before falling
            // back to CLOSED.
            s.release();
            search = null;
            setPhase(Phase.CLOSED, cfg.closedWait());
            return;
        }
        s.release();
        search = null;
        farWait = 0;
        // Called after link is set by openPortal.
        Portals.wakeWatchers(link, 0);
    }

    /** Open the portal and its far-side rift at the found frame. */
    private boolean openPortal(ServerLevel level, WorldSeamDart cfg, SeamDestinations.Found f) {
        SeamGeometry g = geometry();
        double w = width();
        // The rift is created before the portal, so a failed creation returns before anything
        // needs closing.
        SeamRiftEntity rift = WorldSeamDart.RIFT.get().create(f.level(), EntitySpawnReason.TRIGGERED);
        if (rift == null) return false;
        PortalFrame near = g.frame(w);
        PortalLink l = Portals.open(level,
                near, g.lens(w, 0), f.level(), f.frame(), PortalShape.ellipse(near.halfW(), near.halfW(), 0, 0),
                new Listener());
        rift.setup(f.frame(), near.halfW(), near.halfH(), fabric(), l.id());
        // If the rift cannot be added, the link opened above is closed so it is not left behind.
        if (!f.level().addFreshEntity(rift)) {
            Portals.close(l);
            return false;
        }
        boolean view = cfg.liveView();
        // End 0 belongs to this seam and end 1 to the rift. liveShape answers only for end 0.
        l.owner(0, this).owner(1, rift).viewable(0, view).viewable(1, view)
                .liveShape(0, true).liveShape(1, true);
        this.link = l;
        this.dest = f;
        this.riftId = rift.getUUID();
        this.riftLevel = f.level().dimension();
        entityData.set(DATA_LINK, l.id());
        entityData.set(DATA_KIND, f.kind().ordinal());
        Vec3 c = f.frame().center();
        WorldSeamDart.sound(f.level(), c.x, c.y, c.z, WorldSeamSounds.RIP.get(), SoundSource.BLOCKS, 1f, 1f);
        f.level().sendParticles(WorldSeamDart.THREAD.get(), c.x, c.y, c.z, 10, 0.4, 0.4, 0.4, 0.02);
        return true;
    }

    /** Who may cross, and the sound and particles when they do. */
    private final class Listener implements PortalLink.Listener {
        @Override
        public boolean allow(PortalLink link, int from, Entity e) {
            // Whether anyone may cross comes from the config, read at every crossing attempt.
            return WorldSeamDart.get().creaturesGoThrough();
        }

        @Override
        public void crossed(PortalLink link, int from, Entity after, Vec3 fromPos) {
            if (!(level() instanceof ServerLevel)) return;
            // Sound and particles at both ends.
            for (int i = 0; i < 2; i++) {
                PortalLink.End e = link.end(i);
                // The sound at the starting end plays where the entity left, and at the other end
                // where it arrived. End 1 plays higher pitched.
                Vec3 c = i == from ? fromPos : after.position();
                WorldSeamDart.sound(e.level(), c.x, c.y, c.z, WorldSeamSounds.WHOOSH.get(),
                        SoundSource.NEUTRAL, 0.7f, 0.9f + 0.2f * i);
                e.level().sendParticles(WorldSeamDart.THREAD.get(), c.x, c.y + 0.5, c.z, 3, 0.2, 0.2, 0.2, 0.01);
            }
        }
    }

    private @Nullable SeamRiftEntity rift(ServerLevel level) {
        if (riftId == null || riftLevel == null) return null;
        ServerLevel l = level.getServer().getLevel(riftLevel);
        // null when the stored dimension is not loaded, or when the rift is gone or dead.
        return l != null && l.getEntity(riftId) instanceof SeamRiftEntity r && r.isAlive() ? r : null;
    }

    private void keepRift(ServerLevel level) {
        SeamRiftEntity r = rift(level);
        if (r != null) r.keep();
    }

    // --- unzip ---

    private void startUnzip(ServerLevel level, WorldSeamDart cfg) {
        // A handle that is still in LIVE is reused, so cells carved under it stay credited to this
        // seam. Otherwise a new handle is minted and registered.
        if (handle == null || !WorldSeamDart.LIVE.contains(handle)) {
            handle = WorldChangeLedger.newHandle();
            WorldSeamDart.LIVE.add(handle);
        }
        depth = cfg.depth();
        front = cfg.frontClearance();
        // Depth and front clearance are fixed here, because mend, finishClosing and the pending
        // close all need the same values the carve used.
        order = SeamCarve.cells(geometry(), width(), depth, front);
        done = 0;
        cells.clear();
        stayed.clear();
        entityData.set(DATA_MASK, "");
        openAge = 0;
        everOpened = true;
        setPhase(Phase.UNZIPPING, cfg.unzipTicks());
    }

    /**
     * Carve every cell the slider has passed. {@link #order} is sorted along the seam, so "everything
     * the slider has passed" is always the next contiguous slice of it.
     */
    private void tickUnzip(ServerLevel level, WorldSeamDart cfg) {
        SeamGeometry g = geometry();
        double l = g.length();
        double to = l * Math.min(1.0, age / (double) Math.max(1, limit));
        clicks(level, g, to, false);
        boolean changed = false;
        // The 1.0e-6 slack lets a cell lying exactly on the front be cut this tick rather than the
        // next. order is sorted by along, so the first cell past the front stops the loop.
        while (done < order.size() && order.get(done).along() <= to + 1.0e-6) {
            changed |= cut(level, order.get(done++).pos());
        }
        if (age >= limit) {
            while (done < order.size()) changed |= cut(level, order.get(done++).pos());
            // The peel plays at the full length, since everything is cut by now.
            if (changed) peel(level, g, l);
            setPhase(Phase.OPEN, cfg.openTicks());
            updatePortal(level);
            return;
        }
        if (changed) peel(level, g, to);
        updatePortal(level);
    }

    /**
     * Carve one cell. A null from {@code take} means the cell refused; it is remembered in
     * {@link #stayed} so the mask routes around it. Entities in the carved blocks are taken down into
     * {@link #hung}. Returns whether anything was carved.
     */
    private boolean cut(ServerLevel level, BlockPos p) {
        // cut reads cells as a set of the positions this seam already holds.
        Set<BlockPos> ours = new HashSet<>(cells);
        List<BlockPos> got = SeamCarve.take(level, p, geometry(), width(), depth, front, handle,
                shooterEntity(level), ours);
        // null means the cell refused to be carved, and it is remembered so the mask can route
        // around it. An empty list means nothing needed carving, and that cell is not remembered.
        if (got == null) {
            stayed.add(p.immutable());
            updateMask();
            return false;
        }
        if (got.isEmpty()) return false;
        cells.addAll(got);
        hung.addAll(Hung.takeDown(level, got));
        return true;
    }

    private void updateMask() {
        BitSet m = SeamCarve.blocked(geometry(), width(), depth, front, stayed);
        // When blocked returns null, the mask is synced as an empty string, which mask() reads
        // back as no mask.
        entityData.set(DATA_MASK, m == null ? "" : Base64.getEncoder().encodeToString(m.toByteArray()));
    }

    /** Sound and block particles at the zip's leading edge. */
    private void peel(ServerLevel level, SeamGeometry g, double along) {
        // Peel effects sit 0.3 behind the front, clamped onto the seam.
        Vec3 c = g.seamPoint(Math.max(0, Math.min(g.length(), along - 0.3)));
        WorldSeamDart.sound(level, c.x, c.y, c.z, WorldSeamSounds.PEEL.get(), SoundSource.BLOCKS,
                0.7f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        BlockState st = fabric();
        Vec3 p = c.add(g.normal().scale(0.2));
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st), p.x, p.y, p.z, 5, 0.2, 0.2, 0.2, 0.02);
    }

    /** Update both portal shapes and entry rules, and the rift, from the current phase. */
    private void updatePortal(ServerLevel level) {
        PortalLink l = this.link;
        // A closed or missing link has no shapes to update.
        if (l == null || l.closed()) return;
        long t = level.getGameTime();
        SeamGeometry g = geometry();
        double w = width();
        PortalFrame f = g.frame(w);
        double to = openTo(t, 0);
        PortalShape near = g.lens(w, to).withMask(mask(), f.halfW(), f.halfH());
        PortalShape far = mirror(near, f.halfW(), f.halfH());
        l.shape(0, near).shape(1, far);
        boolean open = !near.empty() && phase() != Phase.ZIPPING;
        // Taken together with the line above, entry is CROSS exactly when the near shape is
        // non-empty, zipping or not, and NONE once it is empty.
        PortalLink.Entry e = !open && (phase() != Phase.ZIPPING || near.empty())
                ? PortalLink.Entry.NONE : PortalLink.Entry.CROSS;
        // The far end takes the same rule only when the way back is enabled; otherwise nothing may
        // enter from the rift side.
        l.entry(0, e).entry(1, WorldSeamDart.get().wayBack() ? e : PortalLink.Entry.NONE);
        SeamRiftEntity rift = rift(level);
        if (rift != null) {
            // The rift gets the open fraction of the seam. The 1e-6 floor keeps a zero-length seam
            // from dividing by zero.
            rift.setOpen((float) (to / Math.max(1.0e-6, g.length())));
            rift.setMask(entityData.get(DATA_MASK));
        }
    }

    /** Mirror a shape left to right, mask included, for the far end. */
    static PortalShape mirror(PortalShape s, double halfW, double halfH) {
        BitSet m = s.blocked();
        BitSet flipped = null;
        if (m != null) {
            flipped = new BitSet(s.cols() * s.rows());
            for (int i = m.nextSetBit(0); i >= 0; i = m.nextSetBit(i + 1)) {
                // Row-major index with the column flipped: with 4 columns, index r*4+0 moves to
                // r*4+3 and r*4+1 to r*4+2. Rows stay put.
                int r = i / s.cols(), c = i % s.cols();
                flipped.set(r * s.cols() + (s.cols() - 1 - c));
            }
        }
        // Mirroring x negates and swaps the bounds: x0..x1 becomes -x1..-x0, while y is unchanged.
        PortalShape out = s.kind() == PortalShape.Kind.ELLIPSE
                ? PortalShape.ellipse(-s.x1(), -s.x0(), s.y0(), s.y1())
                : PortalShape.rect(-s.x1(), -s.x0(), s.y0(), s.y1());
        return out.withMask(flipped, halfW, halfH);
    }

    // --- zip ---

    /** Begin closing. Only from OPEN or WARNING. */
    boolean startZip(ServerLevel level, WorldSeamDart cfg) {
        Phase p = phase();
        if (p != Phase.OPEN && p != Phase.WARNING) return false;
        setPhase(Phase.ZIPPING, cfg.zipTicks());
        // The zip walks the plan backwards from its end, so every planned cell becomes a closing
        // candidate.
        done = order.size();
        updatePortal(level);
        return true;
    }

    private void tickZip(ServerLevel level, WorldSeamDart cfg) {
        SeamGeometry g = geometry();
        double l = g.length();
        // to is how much of the seam is still open. Cells lying beyond it along the seam come back
        // this tick.
        double to = l * (1.0 - Math.min(1.0, age / (double) Math.max(1, limit)));
        clicks(level, g, l - to, true);
        updatePortal(level);
        // Cells beyond the closing front come back, walking the plan backwards.
        List<BlockPos> closing = new ArrayList<>();
        while (done > 0 && order.get(done - 1).along() > to + 1.0e-6) {
            closing.add(order.get(--done).pos());
        }
        if (!closing.isEmpty()) mend(level, cfg, closing);
        if (age >= limit) {
            List<BlockPos> rest = new ArrayList<>();
            while (done > 0) rest.add(order.get(--done).pos());
            mend(level, cfg, rest);
            finishClosing(level);
            setPhase(Phase.CLOSED, cfg.closedWait());
        }
    }

    /**
     * Restore the closing cells, together with any extra carved cells that follow them in
     * {@link #cells}, after pushing entities out of the way. Once nothing is held any more, the hung
     * entities are hung back.
     */
    private void mend(ServerLevel level, WorldSeamDart cfg, List<BlockPos> closingCells) {
        // Nothing to restore without a handle or held cells.
        if (handle == null || cells.isEmpty()) return;
        Set<BlockPos> cutCells = new HashSet<>(closingCells);
        List<BlockPos> restore = new ArrayList<>();

        boolean take = false;
        // cells is walked in carve order. A closing cell starts a run, and later cells that are
        // not in the plan stay in that run because they were carved alongside it. A planned cell
        // that is not closing yet ends the run. With cells [P1, x, P2, y] where only P1 is
        // closing, P1 and x are restored, while P2 and y wait.
        for (BlockPos p : cells) {
            if (cutCells.contains(p)) {
                take = true;
            } else if (orderContains(p)) {
                // A planned cell that isn't closing yet ends the run.
                take = false;
            }
            if (take) restore.add(p);
        }
        if (restore.isEmpty()) return;
        // Entities are pushed out before the blocks return, so restored blocks do not land inside
        // them.
        SeamPushOut.pushOut(level, geometry(), width(), depth, front, restore, this, cfg.pushSpeed());
        List<BlockPos> back = SeamCarve.restore(level, restore, handle);
        cells.removeAll(restore);
        if (!back.isEmpty()) {
            Vec3 c = Vec3.atCenterOf(back.get(0));
            WorldSeamDart.sound(level, c.x, c.y, c.z, WorldSeamSounds.MEND.get(), SoundSource.BLOCKS,
                    0.7f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
        // Hung entities come back only once no carved cell is held any more.
        if (cells.isEmpty()) Hung.hangBack(level, hung);
    }

    private boolean orderContains(BlockPos p) {
        for (SeamCarve.Cell c : order) {
            if (c.pos().equals(p)) return true;
        }
        return false;
    }

    /** Restore every held cell, hang entities back, release the ledger handle and close the portal. */
    private void finishClosing(ServerLevel level) {
        if (handle != null && !cells.isEmpty()) {
            // Same order as in mend: push first, then restore.
            SeamPushOut.pushOut(level, geometry(), width(), depth, front, cells, this,
                    WorldSeamDart.get().pushSpeed());
            SeamCarve.restore(level, cells, handle);
        }
        cells.clear();
        Hung.hangBack(level, hung);
        stayed.clear();
        entityData.set(DATA_MASK, "");
        // The handle is released from the ledger and dropped from LIVE, so a later unzip mints a
        // fresh one.
        if (handle != null) {
            WorldChangeLedger.releaseHandle(handle);
            WorldSeamDart.LIVE.remove(handle);
            handle = null;
        }
        closePortal(level);
    }

    /** Close the portal and discard its rift; the seam's phase is left alone. */
    void closePortal(ServerLevel level) {
        // A running search is released, not just dropped.
        if (search != null) {
            search.release();
            search = null;
        }
        Portals.close(link);
        link = null;
        SeamRiftEntity rift = rift(level);
        if (rift != null) {
            Vec3 c = rift.position();
            ServerLevel rl = (ServerLevel) rift.level();
            WorldSeamDart.sound(rl, c.x, c.y, c.z, WorldSeamSounds.MEND.get(), SoundSource.BLOCKS, 0.9f, 0.8f);
            rl.sendParticles(WorldSeamDart.THREAD.get(), c.x, c.y, c.z, 8, 0.4, 0.4, 0.4, 0.02);
            rift.discard();
        }
        riftId = null;
        riftLevel = null;
        dest = null;
        // The synced id returns to -1, which linkId reports as no portal.
        entityData.set(DATA_LINK, -1);
        entityData.set(DATA_KIND, -1);
    }

    // --- close paths ---

    /** Restore everything carved, hang every entity back and close the portal, right now. */
    void closeAllNow(ServerLevel level) {
        finishClosing(level);
    }

    /** Whether any carved cells are still held. */
    public boolean holdsBlocks() {
        return !cells.isEmpty();
    }

    /** Forget the held cells and hung entities without restoring anything, then close. */
    void forgetHeld(ServerLevel level) {
        // Nothing is restored here. hung is cleared too, so no entity is hung back.
        cells.clear();
        stayed.clear();
        hung.clear();
        if (handle != null) {
            WorldChangeLedger.releaseHandle(handle);
            WorldSeamDart.LIVE.remove(handle);
            handle = null;
        }
        closePortal(level);
        settleClosed(level);
    }

    /** Fall back to CLOSED if open or seeking. */
    void settleClosed(ServerLevel level) {
        // WAITING, STITCHING, CLOSED and UNSTITCHING are left as they are.
        if (phase().open() || phase() == Phase.SEEKING) {
            setPhase(Phase.CLOSED, WorldSeamDart.get().closedWait());
        }
    }

    /** Forget loaded cells the ledger no longer credits to this seam. */
    private void pruneLost(ServerLevel level) {
        if (handle == null) return;
        // Only loaded cells are checked, because ownership of an unloaded cell cannot be read;
        // those cells are kept.
        cells.removeIf(p -> level.isLoaded(p) && !SeamWorld.owns(level, p, handle));
        // A seam that lost everything it carved closes itself.
        if (cells.isEmpty() && !order.isEmpty()) {
            finishClosing(level);
            setPhase(Phase.CLOSED, WorldSeamDart.get().closedWait());
        }
    }

    // --- unstitch & broken anchors ---

    private void startUnstitch(ServerLevel level, WorldSeamDart cfg) {
        // A seek cut short by unstitching releases its search here.
        if (search != null) {
            search.release();
            search = null;
        }
        setPhase(Phase.UNSTITCHING, cfg.unstitchTicks());
        Vec3 c = geometry().center();
        WorldSeamDart.sound(level, c.x, c.y, c.z, WorldSeamSounds.UNSTITCH.get(), SoundSource.BLOCKS, 1f, 1f);
    }

    /** WAITING ended (anchor broken or timed out): drop the first dart and vanish. */
    private void fallOut(ServerLevel level) {
        Vec3 a = geometry().stopA();
        dropStack(level, dartA, a);
        // The dart is cleared so a later removal does not drop it a second time.
        dartA = ItemStack.EMPTY;
        WorldSeamDart.sound(level, a.x, a.y, a.z, WorldSeamSounds.PLANT.get(), SoundSource.BLOCKS, 0.5f, 0.6f);
        Vec3 p = a.add(geometry().normal().scale(0.1));
        level.sendParticles(WorldSeamDart.THREAD.get(), p.x, p.y, p.z, 3, 0.05, 0.05, 0.05, 0.01);
        discard();
    }

    /** Drop both darts at their stops. */
    void dropDarts(ServerLevel level) {
        SeamGeometry g = geometry();
        dropStack(level, dartA, g.stopA());
        dropStack(level, dartB, g.stopB());
        dartA = ItemStack.EMPTY;
        dartB = ItemStack.EMPTY;
    }

    private void dropStack(ServerLevel level, ItemStack stack, Vec3 at) {
        if (stack.isEmpty()) return;
        Vec3 n = geometry().normal();
        Vec3 p = at.add(n.scale(0.25));
        ItemEntity item = new ItemEntity(level, p.x, p.y - 0.1, p.z, stack.copy());
        // The item is thrown out along the normal and always up by at least 0.1.
        item.setDeltaMovement(n.x * 0.08, Math.max(0.1, n.y * 0.1), n.z * 0.08);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    // --- play ---

    /** One click per tooth the slider has newly passed. */
    private void clicks(ServerLevel level, SeamGeometry g, double along, boolean closing) {
        // At least one tooth, about four per block: a 2.5-block seam has 10 teeth. With the slider
        // at 1.0 along it, floor(1.0 / 2.5 * 10 + 1e-6) = 4 teeth have been passed.
        int total = Math.max(1, (int) Math.round(g.length() * TEETH_PER_BLOCK));
        int passed = Math.min(total, (int) Math.floor(along / g.length() * total + 1.0e-6));
        // pairsDone carries over between ticks, and setPhase resets it, so each tooth clicks once
        // per unzip or zip.
        while (pairsDone < passed) {
            pairsDone++;
            // Pitch rises from the first tooth (f = 0) to the last (f = 1). A single tooth gets f
            // = 1.
            float f = total <= 1 ? 1f : (pairsDone - 1) / (float) (total - 1);
            // Each click sounds at the middle of its tooth. When closing, the position is measured
            // from the far end, because along counts how much has closed.
            double s = (pairsDone - 0.5) / total * g.length();
            Vec3 p = g.seamPoint(closing ? g.length() - s : s);
            WorldSeamDart.sound(level, p.x, p.y, p.z, WorldSeamSounds.CLICK.get(), SoundSource.BLOCKS,
                    0.45f, 0.8f + 0.9f * f);
        }
    }

    /** The warning chatter, at the seam and at the rift. */
    private void chatter(ServerLevel level) {
        Vec3 c = geometry().center();
        WorldSeamDart.sound(level, c.x, c.y, c.z, WorldSeamSounds.CHATTER.get(), SoundSource.BLOCKS,
                0.6f, 0.9f + FwipRandom.get(level).nextFloat() * 0.4f);
        SeamRiftEntity r = rift(level);
        if (r != null) {
            Vec3 p = r.position();
            WorldSeamDart.sound(r.level(), p.x, p.y, p.z, WorldSeamSounds.CHATTER.get(), SoundSource.BLOCKS, 0.5f, 0.9f);
        }
    }

    private void stitchGlint(ServerLevel level, float f) {
        SeamGeometry g = geometry();
        Vec3 p = g.seamPoint(g.length() * Math.min(1f, f)).add(g.normal().scale(0.08));
        level.sendParticles(WorldSeamDart.GLINT.get(), p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
    }

    /** Thread particles at fraction {@code f} along the seam. */
    void threadPuff(ServerLevel level, float f, int count) {
        SeamGeometry g = geometry();
        Vec3 p = g.seamPoint(g.length() * Math.max(0f, Math.min(1f, f))).add(g.normal().scale(0.1));
        level.sendParticles(WorldSeamDart.THREAD.get(), p.x, p.y, p.z, count, 0.05, 0.05, 0.05, 0.01);
    }

    // --- tripwires ---

    /**
     * Whether the block a dart hangs from has been replaced. Our own skin on a cell we hold doesn't
     * count; anything else that isn't the anchor block does. An unloaded anchor never counts as broken.
     */
    private boolean anchorBroken(ServerLevel level, BlockPos anchor, @Nullable Block block) {
        // A null anchor block never breaks, and neither does an unloaded anchor.
        if (block == null || !level.isLoaded(anchor)) return false;
        BlockState now = level.getBlockState(anchor);
        // A held cell may have the seam's own skin in place of the anchor block, and that does not
        // count as breaking the anchor.
        if (now.is(WorldSeamDart.SKIN.get()) && cells.contains(anchor)) return false;
        return !now.is(block);
    }

    private @Nullable Entity shooterEntity(ServerLevel level) {
        if (shooter == null) return null;
        Entity e = level.getEntity(shooter);
        // level.getEntity only searches this level, so a shooter elsewhere is looked up in the
        // server's player list.
        return e != null ? e : level.getServer().getPlayerList().getPlayer(shooter);
    }

    // --- interaction ---

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        Phase p = phase();
        // A main-hand click seeks when closed and zips when open.
        boolean pullable = p == Phase.CLOSED || p == Phase.OPEN || p == Phase.WARNING;
        // Only a main-hand click acts, so one click does not fire once per hand. Phases other than
        // CLOSED, OPEN and WARNING pass.
        if (!pullable || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // On the client the click reports success without changing anything; the server does the
        // work.
        if (!(level() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        WorldSeamDart cfg = WorldSeamDart.get();
        boolean ok = p == Phase.CLOSED ? startSeek(level, cfg) : startZip(level, cfg);
        return ok ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS;
    }

    /** Same as a click: seek when closed, zip when open. Headless twin of {@link #interact}. */
    public boolean pull() {
        if (!(level() instanceof ServerLevel level)) return false;
        Phase p = phase();
        WorldSeamDart cfg = WorldSeamDart.get();
        if (p == Phase.CLOSED) return startSeek(level, cfg);
        if (p == Phase.OPEN || p == Phase.WARNING) return startZip(level, cfg);
        return false;
    }

    /** The next seek uses this kind and spot (null = free choice). Cleared once the seek starts. */
    public void forceDestination(SeamDestinations.@Nullable Kind kind, @Nullable BlockPos spot) {
        forcedKind = kind;
        forcedSpot = spot;
    }

    /**
     * First tick after loading. A seam that was open, seeking or holding blocks closes down; if its
     * ledger handle is no longer live, only the cells the ledger still credits to it are restored.
     */
    private void resumeAfterLoad(ServerLevel level, WorldSeamDart cfg) {
        Phase p = phase();
        if (p.open() || p == Phase.SEEKING || holdsBlocks()) {
            // A handle missing from LIVE is not live. Its cells are then filtered down to those
            // the ledger still credits to it, so blocks it no longer owns are not overwritten.
            // With no handle at all, every cell is dropped.
            boolean live = handle != null && WorldSeamDart.LIVE.contains(handle);
            if (!live) {
                cells.removeIf(pos -> handle == null || !SeamWorld.owns(level, pos, handle));
            }
            // Runtime state such as the link, rift and search is not saved, so a seam loaded open
            // or seeking cannot resume and is closed down instead.
            finishClosing(level);
            setPhase(Phase.CLOSED, cfg.closedWait());
        }
    }

    // --- removal ---

    @Override
    public void onRemoval(RemovalReason reason) {
        super.onRemoval(reason);
        if (!(level() instanceof ServerLevel level)) return;
        if (search != null) {
            search.release();
            search = null;
        }
        // && binds tighter than ||: cleanup is queued when carved cells are held under a handle,
        // or whenever a portal is still open.
        if (holdsBlocks() && handle != null || link != null) {
            // Held blocks or an open portal: hand the cleanup to the pending queue.
            WorldSeamDart.PENDING.add(new WorldSeamDart.PendingClose(level, geometry(), width(), depth, front,
                    new ArrayList<>(cells), new ArrayList<>(hung), handle, reason.shouldDestroy() ? dropsOnRemoval(level) : List.of(),
                    getUUID(), link, riftId, riftLevel));
            // The pending close now owns the link.
            link = null;
        } else if (reason.shouldDestroy() && (!dartA.isEmpty() || !dartB.isEmpty())) {
            // Nothing held: only the darts to drop.
            WorldSeamDart.PENDING.add(new WorldSeamDart.PendingClose(level, geometry(), width(), depth, front,
                    List.of(), List.of(), null, dropsOnRemoval(level), getUUID(), null, null, null));
        }
    }

    /** Item entities for the darts still held, at their stops; the darts are cleared. */
    private List<ItemEntity> dropsOnRemoval(ServerLevel level) {
        List<ItemEntity> out = new ArrayList<>();
        SeamGeometry g = geometry();
        if (!dartA.isEmpty()) out.add(new ItemEntity(level, g.stopA().x, g.stopA().y, g.stopA().z, dartA.copy()));
        // The second dart is dropped only once the seam has been drawn.
        if (!dartB.isEmpty() && drawn()) out.add(new ItemEntity(level, g.stopB().x, g.stopB().y, g.stopB().z, dartB.copy()));
        dartA = ItemStack.EMPTY;
        dartB = ItemStack.EMPTY;
        return out;
    }

    // --- entity plumbing (no physics) ---

    public AABB seamBounds() {
        // Bounds use a width of at least one block.
        return geometry().bounds(Math.max(1.0, width()));
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered out to 96 blocks, scaled by the view-distance setting.
        double d = 96.0 * getViewScale();
        return distance < d * d;
    }

    @Override
    public boolean isPickable() {
        Phase p = phase();
        // Only the phases where a click or the cursor can act on the seam are pickable; WAITING,
        // STITCHING and UNSTITCHING are not.
        return p == Phase.CLOSED || p == Phase.OPEN || p == Phase.WARNING || p == Phase.UNZIPPING || p == Phase.ZIPPING
                || p == Phase.SEEKING;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity source) {
        return true;
    }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return false;
    }

    @Override
    public int lifetime() {
        // Ticks left in the current phase, never negative.
        return Math.max(0, limit - age);
    }

    // --- test access ---

    public void setAge(int age) {
        this.age = age;
    }

    public void finishStitching() {
        // Skips the rest of the stitch and enters CLOSED with the fresh wait, as the tick would
        // when the stitch ends.
        if (phase() == Phase.STITCHING) setPhase(Phase.CLOSED, WorldSeamDart.get().freshWait());
    }

    public void setOpenAge(int openAge) {
        this.openAge = openAge;
    }

    public int age() {
        return age;
    }

    public int limit() {
        return limit;
    }

    public List<BlockPos> heldCells() {
        return cells;
    }

    public Set<BlockPos> stayedCells() {
        return stayed;
    }

    public ItemStack dartA() {
        return dartA;
    }

    public ItemStack dartB() {
        return dartB;
    }

    public @Nullable UUID ledgerHandle() {
        return handle;
    }

    public BlockPos anchorA() {
        return anchorA;
    }

    public BlockPos anchorB() {
        return anchorB;
    }

    public @Nullable PortalLink portal() {
        return link;
    }

    public SeamDestinations.@Nullable Found destination() {
        return dest;
    }

    public SeamDestinations.@Nullable Search searching() {
        return search;
    }

    public @Nullable SeamRiftEntity returnOpening() {
        return level() instanceof ServerLevel l ? rift(l) : null;
    }

    // --- persistence (transient state is not saved) ---

    private static final Codec<List<BlockPos>> CELLS_CODEC = BlockPos.CODEC.listOf();
    private static final Codec<List<Hung>> HUNG_CODEC = Hung.CODEC.listOf();
    private static final Codec<Block> BLOCK_CODEC = BuiltInRegistries.BLOCK.byNameCodec();

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing phase loads as CLOSED.
        entityData.set(DATA_PHASE, input.getIntOr("phase", Phase.CLOSED.ordinal()));
        entityData.set(DATA_START, input.getIntOr("start", 0));
        entityData.set(DATA_LENGTH, input.getIntOr("length", 0));
        Vec3 a = input.read("stop_a", Vec3.CODEC).orElse(null);
        Vec3 b = input.read("stop_b", Vec3.CODEC).orElse(null);
        Vec3 n = input.read("normal", Vec3.CODEC).orElse(new Vec3(0, 1, 0));
        // Without both stops there is no seam to restore. Both stops collapse to the entity's
        // position and the seam unstitches, which drops its darts.
        if (a == null || b == null) {
            // No saved geometry: collapse to the current position and unstitch.
            a = position();
            b = position();
            entityData.set(DATA_PHASE, Phase.UNSTITCHING.ordinal());
        }
        setGeometry(a, b, n);
        entityData.set(DATA_WIDTH, input.getFloatOr("width", 1.6f));
        entityData.set(DATA_FABRIC, input.read("fabric", BlockState.CODEC).orElse(Blocks.STONE.defaultBlockState()));
        age = input.getIntOr("age", 0);
        // A missing limit loads as 200 ticks.
        limit = input.getIntOr("limit", 200);
        openAge = input.getIntOr("open_age", 0);
        everOpened = input.getBooleanOr("ever_opened", false);
        depth = input.getDoubleOr("depth", 2.0);
        front = input.getDoubleOr("front", 0.5);
        shooter = input.read("shooter", UUIDUtil.CODEC).orElse(null);
        handle = input.read("handle", UUIDUtil.CODEC).orElse(null);
        dartA = input.read("dart_a", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        dartB = input.read("dart_b", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        anchorA = input.read("anchor_a", BlockPos.CODEC).orElse(BlockPos.ZERO);
        anchorB = input.read("anchor_b", BlockPos.CODEC).orElse(BlockPos.ZERO);
        anchorBlockA = input.read("anchor_block_a", BLOCK_CODEC).orElse(null);
        anchorBlockB = input.read("anchor_block_b", BLOCK_CODEC).orElse(null);
        cells.clear();
        input.read("cells", CELLS_CODEC).ifPresent(cells::addAll);
        hung.clear();
        input.read("hung", HUNG_CODEC).ifPresent(hung::addAll);
        // Picked up by the next server tick, which runs resumeAfterLoad.
        loaded = true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("phase", phase().ordinal());
        output.putInt("start", entityData.get(DATA_START));
        output.putInt("length", entityData.get(DATA_LENGTH));
        SeamGeometry g = geometry();
        // Stops are saved as absolute positions; setGeometry rebuilds the synced base and offsets
        // from them on load.
        output.store("stop_a", Vec3.CODEC, g.a());
        output.store("stop_b", Vec3.CODEC, g.b());
        output.store("normal", Vec3.CODEC, g.normal());
        output.putFloat("width", (float) width());
        output.store("fabric", BlockState.CODEC, fabric());
        output.putInt("age", age);
        output.putInt("limit", limit);
        output.putInt("open_age", openAge);
        output.putBoolean("ever_opened", everOpened);
        output.putDouble("depth", depth);
        output.putDouble("front", front);
        if (shooter != null) output.store("shooter", UUIDUtil.CODEC, shooter);
        if (handle != null) output.store("handle", UUIDUtil.CODEC, handle);
        if (!dartA.isEmpty()) output.store("dart_a", ItemStack.CODEC, dartA);
        if (!dartB.isEmpty()) output.store("dart_b", ItemStack.CODEC, dartB);
        output.store("anchor_a", BlockPos.CODEC, anchorA);
        output.store("anchor_b", BlockPos.CODEC, anchorB);
        if (anchorBlockA != null) output.store("anchor_block_a", BLOCK_CODEC, anchorBlockA);
        if (anchorBlockB != null) output.store("anchor_block_b", BLOCK_CODEC, anchorBlockB);
        output.store("cells", CELLS_CODEC, new ArrayList<>(cells));
        output.store("hung", HUNG_CODEC, new ArrayList<>(hung));
    }
}
