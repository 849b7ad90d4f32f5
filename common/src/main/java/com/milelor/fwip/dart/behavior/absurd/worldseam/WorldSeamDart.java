/*
 * Handles a dart that plants a stop entity on a solid block face and, on a later hit from the same
 * shooter (or, for ownerless shots, within a pairing radius), checks the line between the two
 * points for same face, length, slope and surface-following before drawing a seam. The class
 * registers two entity types, a block, its block entity type and two particle types as static
 * entries, and reads its config through package-private accessors used by the rest of the package.
 * Shared static state holds carved handles and queued closes; the closes are drained per level on
 * each level tick. When the server is stopping, queued closes run and alive seams holding blocks
 * or a portal are shut. When it has stopped, both static collections are cleared. A command path
 * draws ownerless seams without the slope and surface checks.
 */
package com.milelor.fwip.dart.behavior.absurd.worldseam;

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
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.portal.PortalLink;
import com.milelor.fwip.portal.Portals;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A dart that plants a stop on a solid surface; a second shot on the same face,
 * within the allowed length and slope, draws a seam between the two stops.
 */
public final class WorldSeamDart extends DartBehavior {

    /**
     * Seam entity type: a 0.375 by 0.5 box, tracked by clients within 10 chunks, updated every
     * tick, no loot table, fire immune, and kept out of the summon command.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<WorldSeamEntity>> SEAM =
            Reg.keyed(Registries.ENTITY_TYPE, "world_seam", key -> EntityType.Builder
                    .of(WorldSeamEntity::new, MobCategory.MISC)
                    .noLootTable().noSummon()
                    .fireImmune().sized(0.375F, 0.5F)
                    .clientTrackingRange(10).updateInterval(1)
                    .build(key));

    /**
     * Rift entity type, built like SEAM but with a 0.5 by 0.5 box.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<SeamRiftEntity>> RIFT =
            Reg.keyed(Registries.ENTITY_TYPE, "seam_rift", key -> EntityType.Builder
                    .of(SeamRiftEntity::new, MobCategory.MISC)
                    .noLootTable().noSummon()
                    .fireImmune().sized(0.5F, 0.5F)
                    .clientTrackingRange(10).updateInterval(1)
                    .build(key));

    /**
     * Skin block: hardness -1 makes it unbreakable by mining, and its blast resistance is huge.
     * PushReaction.BLOCK stops pistons moving it. Mobs never spawn on it, it never conducts
     * redstone, it never suffocates, and it does not occlude neighbours.
     */
    public static final RegistryEntry<Block, SeamSkinBlock> SKIN =
            Reg.block("seam_skin", SeamSkinBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3_600_000.0F).noLootTable().sound(SoundType.WOOL)
                    .dynamicShape().noOcclusion().pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((s, l, p, t) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false));

    /**
     * The block entity type accepts only the skin block. SKIN.get() sits inside the supplier, so
     * it is read when this entry is built rather than at class load.
     */
    public static final RegistryEntry<BlockEntityType<?>, BlockEntityType<SeamSkinBlockEntity>> SKIN_ENTITY =
            Reg.of(Registries.BLOCK_ENTITY_TYPE, "seam_skin",
                    () -> new BlockEntityType<>(SeamSkinBlockEntity::new, Set.of(SKIN.get())));

    /**
     * Thread particles mark fizzled shots and come back from immuneParticle.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> THREAD =
            FwipParticles.simple("seam_thread");

    /**
     * Glint particles appear where a stop is planted.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> GLINT =
            FwipParticles.simple("seam_glint");

    // ---------------------------------------------------------------------
    // Live state
    // ---------------------------------------------------------------------

    /** Handles whose cells are currently carved out. */
    static final Set<UUID> LIVE = ConcurrentHashMap.newKeySet();

    /** Closes queued for the next tick of their level. */
    static final List<PendingClose> PENDING = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------------
    // Config
    // ---------------------------------------------------------------------

    private final ConfigSpec.Builder zipperCfg = cfg.section("stops_and_zipper");
    /**
     * Handed to setStopA for every planted stop, shot or command-made.
     */
    private final ConfigValue.Int stopWait = zipperCfg.ticks("stopWait", 400);
    private final ConfigValue.Int minLength = zipperCfg.integer("minLength", 2, 1, 16);
    /**
     * Read through maxLength(), which never returns less than minLength.
     */
    private final ConfigValue.Int maxLength = zipperCfg.integer("maxLength", 5, 1, 16);
    /**
     * Compared as the sine of the angle, so the default 45 degrees allows a rise of about 0.707.
     */
    private final ConfigValue.Dbl maxSlope = zipperCfg.number("maxSlope", 45.0, 0.0, 80.0, ConfigValue.Unit.DEGREES);
    /**
     * The share of path samples that followsSurface requires to be supported.
     */
    private final ConfigValue.Dbl surfaceFollow = zipperCfg.chance("surfaceFollow", 0.80);
    private final ConfigValue.Int stitchTicks = zipperCfg.ticks("stitchTicks", 20);
    private final ConfigValue.Int freshWait = zipperCfg.ticks("firstPullWindow", 1200);
    /**
     * Radius of the box that shooterless hits search for an ownerless waiting stop. Shots with a
     * shooter ignore it.
     */
    private final ConfigValue.Dbl dispenserPairing = zipperCfg.blocks("ownerlessPairingRange", 8.0);

    private final ConfigSpec.Builder openingCfg = cfg.section("the_opening");
    private final ConfigValue.Bool liveView = openingCfg.bool("liveView", true);
    private final ConfigValue.Bool creaturesGoThrough = openingCfg.bool("creaturesGoThrough", true);
    private final ConfigValue.Bool wayBack = openingCfg.bool("wayBack", true);
    private final ConfigValue.Int unzipTicks = openingCfg.ticks("unzipTicks", 20);
    private final ConfigValue.Dbl openingWidth = openingCfg.number("openingWidth", 2.0, 0.5, 8.0, ConfigValue.Unit.BLOCKS);
    /**
     * Multiplies the seam length in widthFor to cap the opening width on short seams.
     */
    private final ConfigValue.Dbl openingWidthRatio = openingCfg.number("openingWidthRatio", 0.8, 0.1, 2.0, ConfigValue.Unit.MULTIPLIER);
    private final ConfigValue.Dbl openingDepth = openingCfg.number("openingDepth", 2.0, 0.5, 6.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl frontClearance = openingCfg.number("frontClearance", 0.5, 0.0, 2.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Int farSideWait = openingCfg.ticks("farSideWait", 200);

    private final ConfigSpec.Builder closingCfg = cfg.section("zipping_shut");
    private final ConfigValue.Bool autoZip = closingCfg.bool("autoZip", true);
    private final ConfigValue.Int openTicks = closingCfg.ticks("autoZipAfter", 1200);
    private final ConfigValue.Int chatterAt = closingCfg.ticks("chatterAt", 1100);
    private final ConfigValue.Int zipTicks = closingCfg.ticks("zipTicks", 20);
    private final ConfigValue.Int closedWait = closingCfg.ticks("stitchedAfterClosing", 200);
    private final ConfigValue.Int unstitchTicks = closingCfg.ticks("unstitchTicks", 20);
    /**
     * Passed to SeamPushOut when a queued close restores cells.
     */
    private final ConfigValue.Dbl pushSpeed = closingCfg.number("pushOutNudge", 0.15, 0.0, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);

    private final ConfigSpec.Builder destCfg = cfg.section("where_it_leads");
    private final ConfigValue.Bool toCaves = destCfg.bool("opensToCaves", true);
    private final ConfigValue.Bool toOverworld = destCfg.bool("opensToOverworld", true);
    private final ConfigValue.Bool toNether = destCfg.bool("opensToNether", true);
    private final ConfigValue.Bool toEnd = destCfg.bool("opensToEnd", true);
    /**
     * Each weight only counts while its matching opensTo switch is on; see weight().
     */
    private final ConfigValue.Int caveWeight = destCfg.integer("caveWeight", 25, 0, 1000);
    private final ConfigValue.Int overworldWeight = destCfg.integer("overworldWeight", 25, 0, 1000);
    private final ConfigValue.Int netherWeight = destCfg.integer("netherWeight", 25, 0, 1000);
    private final ConfigValue.Int endWeight = destCfg.integer("endWeight", 25, 0, 1000);
    private final ConfigValue.Dbl caveMin = destCfg.number("caveMinDistance", 64.0, 0.0, 100_000.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl caveMax = destCfg.number("caveMaxDistance", 2000.0, 0.0, 100_000.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl overworldMin = destCfg.number("overworldMinDistance", 1000.0, 0.0, 1_000_000.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl overworldMax = destCfg.number("overworldMaxDistance", 5000.0, 0.0, 1_000_000.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl netherSpread = destCfg.number("netherSpread", 128.0, 0.0, 100_000.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl endMin = destCfg.number("endMinDistance", 1000.0, 0.0, 1_000_000.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl endMax = destCfg.number("endMaxDistance", 3000.0, 0.0, 1_000_000.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Int searchTries = destCfg.integer("searchTries", 24, 1, 512);
    private final ConfigValue.Int destinationTimeout = destCfg.ticks("destinationTimeout", 200);
    private final ConfigValue.Int chunkWait = destCfg.ticks("chunkWait", 120);

    private final ConfigValue.Bool seamSounds = cfg.section("feedback").bool("seamSounds", true);

    /**
     * Initializes sounds, portals and commands, then wires this class's static handlers to level
     * ticks, server stopping and server stopped.
     */
    public WorldSeamDart() {
        super(DartTypes.WORLD_SEAM);
        WorldSeamSounds.init();
        Portals.init();
        FwipServerHooks.onLevelTick(WorldSeamDart::tickPending);
        FwipServerHooks.onServerStopping(WorldSeamDart::serverStopping);
        // Static state must not outlive the server it belongs to.
        FwipServerHooks.onServerStopped(s -> { LIVE.clear(); PENDING.clear(); });
        WorldSeamCommands.init();
    }

    /**
     * Static helpers such as sound and closePending reach the config through this lookup, so they
     * rely on the instance registered under WORLD_SEAM.
     */
    public static WorldSeamDart get() {
        return (WorldSeamDart) DartBehaviors.get(DartTypes.WORLD_SEAM);
    }

    // ---------------------------------------------------------------------
    // Config accessors
    // ---------------------------------------------------------------------

    int stopWait() { return stopWait.i(); }
    /**
     * Several accessors below floor their values: stitch, unzip, zip and unstitch ticks at 1,
     * destinationTimeout and chunkWait at 20, and farSideWait at 0.
     */
    int minLength() { return minLength.i(); }
    /**
     * If the config has maxLength 3 and minLength 6, this returns 6, so only lengths of 6 pass the
     * range checks.
     */
    int maxLength() { return Math.max(minLength.i(), maxLength.i()); }
    int stitchTicks() { return Math.max(1, stitchTicks.i()); }
    int freshWait() { return freshWait.i(); }
    int unzipTicks() { return Math.max(1, unzipTicks.i()); }
    double depth() { return openingDepth.d(); }
    double frontClearance() { return frontClearance.d(); }
    int openTicks() { return openTicks.i(); }
    int chatterAt() { return chatterAt.i(); }
    int zipTicks() { return Math.max(1, zipTicks.i()); }
    int closedWait() { return closedWait.i(); }
    int unstitchTicks() { return Math.max(1, unstitchTicks.i()); }
    double pushSpeed() { return pushSpeed.d(); }

    double caveMin() { return caveMin.d(); }
    double caveMax() { return caveMax.d(); }
    double overworldMin() { return overworldMin.d(); }
    double overworldMax() { return overworldMax.d(); }
    double netherSpread() { return netherSpread.d(); }
    double endMin() { return endMin.d(); }
    double endMax() { return endMax.d(); }
    int searchTries() { return searchTries.i(); }
    /**
     * A configured timeout of 5 ticks still yields 20.
     */
    int destinationTimeout() { return Math.max(20, destinationTimeout.i()); }
    int chunkWait() { return Math.max(20, chunkWait.i()); }
    int farSideWait() { return Math.max(0, farSideWait.i()); }
    boolean liveView() { return liveView.on(); }
    boolean creaturesGoThrough() { return creaturesGoThrough.on(); }
    boolean wayBack() { return wayBack.on(); }
    boolean autoZip() { return autoZip.on(); }

    /**
     * A switched-off kind weighs 0 whatever its number. With opensToNether off and netherWeight
     * 25, NETHER gets 0.
     */
    int weight(SeamDestinations.Kind kind) {
        return switch (kind) {
            case CAVE -> toCaves.on() ? caveWeight.i() : 0;
            case OVERWORLD -> toOverworld.on() ? overworldWeight.i() : 0;
            case NETHER -> toNether.on() ? netherWeight.i() : 0;
            case END -> toEnd.on() ? endWeight.i() : 0;
        };
    }

    /** Plays at a point, but only when the config switch allows it. */
    static void sound(Level level, double x, double y, double z,
                     SoundEvent sound,
                     SoundSource source, float volume, float pitch) {
        // The switch is read on every call, so changing seamSounds affects the next sound played.
        if (!get().seamSounds.on()) return;
        // A null player argument means the sound is sent to every nearby player.
        level.playSound(null, x, y, z, sound, source, volume, pitch);
    }

    /** The opening's width: the configured width, capped at the seam length
     *  times the configured ratio, and never below half a block. */
    public double widthFor(double length) {
        // Default width 2.0 and ratio 0.8: length 2 gives min(2.0, 1.6) = 1.6; length 5 gives 2.0;
        // length 0.5 gives 0.4, raised to 0.5.
        return Math.max(0.5, Math.min(openingWidth.d(), length * openingWidthRatio.d()));
    }

    // ---------------------------------------------------------------------
    // Shot handling
    // ---------------------------------------------------------------------

    @Override
    public void onHitEntity(DartHit hit) {
        // Seams only form on blocks.
    }

    /**
     * Supplies the thread particle to the base behavior's immune hook.
     */
    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return THREAD.get();
    }

    /**
     * A hit with no waiting stop plants one if the block is a surface. A hit with a waiting stop
     * tries to draw, and fizzles if it cannot. The dart is consumed only when a stop is planted or
     * a seam is drawn.
     */
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        Entity shooter = hit.shooter();
        // Computed before the lookup because both branches need it.
        boolean surface = isSurface(level, hit.pos(), hit.state());

        WorldSeamEntity waiting = findWaiting(level, shooter, hit.location());
        DartEntity dart = hit.dart();

        // The hit face as a unit vector, for example UP gives (0, 1, 0).
        Vec3 normal = Vec3.atLowerCornerOf(hit.face().getUnitVec3i());

        if (waiting == null) {
            // A first shot into air, fluid or a shape-less block just sticks and plants nothing.
            if (!surface) return BlockOutcome.STICK;
            WorldSeamEntity seam = plantStop(level, hit.location(), normal, hit.pos(), hit.state(),
                    shooter, stackOf(dart));
            // If the entity could not be created, the dart sticks instead of vanishing.
            return seam == null ? BlockOutcome.STICK : BlockOutcome.CONSUMED;
        }

        // A second shot with a stop waiting: a refused line fizzles and the
        // dart sticks instead of being consumed.
        Vec3 seamNormal = surface ? canDraw(level, waiting, hit.location(), normal) : null;
        // Also reached when the second hit is not a surface, because canDraw is then skipped.
        if (seamNormal == null) {
            fizzle(level, hit.location(), hit.face());
            return BlockOutcome.STICK;
        }
        // The picked-up copy of this dart goes to the seam along with the second stop.
        draw(level, waiting, hit.location(), seamNormal, hit.pos(), hit.state(), stackOf(dart));
        return BlockOutcome.CONSUMED;
    }

    /** Non-air, fluid-free blocks with a collision shape. */
    static boolean isSurface(ServerLevel level, BlockPos pos, BlockState state) {
        // A waterlogged block fails on its fluid state, and a block with no collision shape, such
        // as tall grass, fails on the shape.
        return !state.isAir() && state.getFluidState().isEmpty()
                && !state.getCollisionShape(level, pos).isEmpty();
    }

    /** A single copy of the dart's item when it may be picked up, else empty. */
    static ItemStack stackOf(@Nullable DartEntity dart) {
        // Darts that may not be picked up give EMPTY, so no item is stored for them.
        if (dart == null || dart.pickup != AbstractArrow.Pickup.ALLOWED) return ItemStack.EMPTY;
        // copyWithCount(1) yields a single item even if the origin stack holds more.
        return dart.getPickupItemStackOrigin().copyWithCount(1);
    }

    // ---------------------------------------------------------------------
    // Stop / draw
    // ---------------------------------------------------------------------

    @Nullable WorldSeamEntity findWaiting(ServerLevel level, @Nullable Entity shooter, Vec3 at) {
        // Shooterless hits only match ownerless waiting stops inside the pairing box. A hit with a
        // shooter matches that shooter's waiting stops anywhere in this level, however far away.
        List<? extends WorldSeamEntity> all = shooter == null
                ? level.getEntitiesOfClass(WorldSeamEntity.class,
                        new AABB(at, at).inflate(dispenserPairing.d()),
                        s -> s.isAlive() && s.phase() == WorldSeamEntity.Phase.WAITING
                                && s.sameShooter(null))
                : level.getEntities(SEAM.get(),
                        s -> s.isAlive() && s.phase() == WorldSeamEntity.Phase.WAITING
                                && s.sameShooter(shooter));
        WorldSeamEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Keeps the waiting stop whose first point is nearest the hit; on equal distance the first
        // one listed wins.
        for (WorldSeamEntity e : all) {
            double d = e.geometry().stopA().distanceToSqr(at);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /**
     * Both endpoints on the SAME plane, the length in range, the rise within
     * the slope limit, and the path following a surface. Returns the face the
     * seam lies on, or null.
     */
    @Nullable Vec3 canDraw(ServerLevel level, WorldSeamEntity waiting, Vec3 at, Vec3 faceNormal) {
        SeamGeometry a = waiting.geometry();
        Vec3 n = a.normal();
        // The second stop must be on a face with the same normal as the first.
        if (n.dot(faceNormal) < 0.999) return null;

        // d runs from the first stop to the second hit, and l is its length in blocks.
        Vec3 d = at.subtract(a.stopA());
        double l = d.length();
        // The 1.0e-6 margin lets a length like 1.9999999 pass a minimum of 2. Since minLength is
        // at least 1, l is nonzero when it is divided below.
        if (l < minLength() - 1.0e-6 || l > maxLength() + 1.0e-6) return null;

        // Rise off the face, in the seam's own frame.
        Vec3 s = d.scale(1.0 / l);
        // rise is the sine of the angle between the seam line and the face plane. On a floor with
        // normal (0,1,0), d = (3,0,0) gives 0 and d = (2,2,0) gives 0.707, which passes at the
        // default 45 degrees.
        double rise = Math.abs(s.dot(n));
        if (rise > Math.sin(Math.toRadians(maxSlope.d())) + 1.0e-6) return null;

        // Re-project so the normal is perpendicular to the seam line.
        Vec3 seamNormal = n.subtract(s.scale(s.dot(n))).normalize();

        // The path between the stops must mostly follow a surface.
        if (!followsSurface(level, a.stopA(), at, n)) return null;

        return seamNormal;
    }

    /** Samples the path between the stops and checks that enough samples lie
     *  on a surface. */
    boolean followsSurface(ServerLevel level, Vec3 from, Vec3 to, Vec3 n) {
        double l = from.distanceTo(to);
        // Four samples per block, with at least 2 steps; both ends are sampled, so there are steps
        // + 1 samples. For l = 3 that is 12 steps and 13 samples, and the default share 0.8 needs
        // ceil(10.4) = 11 of them supported.
        int steps = Math.max(2, (int) Math.ceil(l * 4.0));
        int ok = 0;
        // One mutable position is reused by every solidAt call in this path.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, i / (double) steps);
            if (supported(level, n, p, m)) ok++;
        }
        // At least the configured share of samples must be supported.
        return ok >= Math.ceil((steps + 1) * surfaceFollow.d() - 1.0e-6);
    }

    /** True when, at some offset along the normal, the point just behind is
     *  solid and the point in front of it is not. */
    private static boolean supported(ServerLevel level, Vec3 n, Vec3 p, BlockPos.MutableBlockPos m) {
        // Tries 13 offsets from 0.75 down to -0.75 along the normal, so a face up to three
        // quarters of a block away from the sample still counts. The point 0.0625 behind each
        // offset must be solid and the point 0.25 ahead must be open. Steps of 0.125 are exact in
        // binary, so both ends are reached.
        for (double t = 0.75; t >= -0.75; t -= 0.125) {
            Vec3 behind = p.add(n.scale(t - 0.0625));
            Vec3 front = p.add(n.scale(t + 0.25));
            if (solidAt(level, m, behind) && !solidAt(level, m, front)) return true;
        }
        return false;
    }

    private static boolean solidAt(ServerLevel level, BlockPos.MutableBlockPos m, Vec3 p) {
        // Moves the shared position to the block cell that contains the point.
        m.set(Math.floor(p.x), Math.floor(p.y), Math.floor(p.z));
        BlockState st = level.getBlockState(m);
        if (st.isAir()) return false;
        // Collision shape, not occlusion.
        VoxelShape shape = st.getCollisionShape(level, m);
        if (shape.isEmpty()) return false;
        // Coordinates inside the cell, 0 to 1, compared against each box of the collision shape
        // with inclusive bounds. A point exactly on the top of a full block, y = 1.0, counts as
        // solid.
        double x = p.x - m.getX();
        double y = p.y - m.getY();
        double z = p.z - m.getZ();
        for (AABB b : shape.toAabbs()) {
            if (x >= b.minX && x <= b.maxX && y >= b.minY && y <= b.maxY
                    && z >= b.minZ && z <= b.maxZ) return true;
        }
        return false;
    }

    /** Spawns a seam with its first stop at the hit point. */
    @Nullable WorldSeamEntity plantStop(ServerLevel level, Vec3 at, Vec3 normal, BlockPos pos,
                                       BlockState state, @Nullable Entity shooter, ItemStack dart) {
        // create can return null, and onHitBlock then lets the dart stick.
        WorldSeamEntity seam = SEAM.get().create(level, EntitySpawnReason.TRIGGERED);
        if (seam == null) return null;
        // The shooter's UUID is null for shooterless shots, which is what findWaiting matches with
        // sameShooter(null).
        seam.setStopA(at, normal, pos, state.getBlock(),
                shooter == null ? null : shooter.getUUID(), dart, stopWait());
        level.addFreshEntity(seam);

        sound(level, at.x, at.y, at.z, WorldSeamSounds.PLANT.get(),
                SoundSource.BLOCKS, 0.9F, 1.0F);
        // Particles spawn 0.08 out from the face rather than on it.
        Vec3 g = at.add(normal.scale(0.08));
        level.sendParticles(GLINT.get(), g.x, g.y, g.z, 3, 0.04, 0.04, 0.04, 0.0);
        return seam;
    }

    /**
     * Completes a waiting seam with its second stop. The width comes from the stop-to-stop length
     * measured before drawTo changes the geometry.
     */
    void draw(ServerLevel level, WorldSeamEntity seam, Vec3 at, Vec3 normal, BlockPos anchorB,
              BlockState anchorState, ItemStack dart) {
        double l = seam.geometry().stopA().distanceTo(at);
        seam.drawTo(at, normal, anchorB, anchorState.getBlock(), dart, stitchTicks(), widthFor(l));

        // The same plant sound as the first stop, at pitch 1.1 instead of 1.0.
        sound(level, at.x, at.y, at.z, WorldSeamSounds.PLANT.get(),
                SoundSource.BLOCKS, 0.9F, 1.1F);
        // The stitch sound plays at the seam's middle.
        Vec3 m = seam.geometry().center();
        sound(level, m.x, m.y, m.z, WorldSeamSounds.STITCH.get(),
                SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /** Feedback for a shot that could not draw a seam. */
    static void fizzle(ServerLevel level, Vec3 at, Direction face) {
        // Particles and sound sit 0.1 out from the hit face.
        Vec3 p = at.add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.1));
        level.sendParticles(THREAD.get(), p.x, p.y, p.z, 8, 0.08, 0.08, 0.08, 0.03);
        sound(level, p.x, p.y, p.z, WorldSeamSounds.FIZZLE.get(),
                SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    @Override
    public int defaultDuration() { return 0; }

    /** Whether the seam world rules skip the block at this position for the shooter. */
    public static boolean wouldSkip(ServerLevel level, BlockPos pos, @Nullable Entity shooter) {
        // Reads the block state here and passes the rest straight to SeamWorld.skipped.
        return SeamWorld.skipped(level, pos, level.getBlockState(pos), shooter);
    }

    // ---------------------------------------------------------------------
    // Command path
    // ---------------------------------------------------------------------

    /**
     * Draws an ownerless seam directly between two points, skipping the slope
     * and surface checks but not the length limits.
     *
     * <p>Returns null when the length is out of range, when the line runs
     * along the given normal, or when the entity cannot be created.
     */
    @Nullable WorldSeamEntity make(ServerLevel level, Vec3 a, Vec3 b, Vec3 normal) {
        // The same length window as canDraw, with the same 1.0e-6 margin.
        double l = a.distanceTo(b);
        if (l < minLength() - 1.0e-6 || l > maxLength() + 1.0e-6) return null;

        // The seam normal: the given normal with its component along the line removed.
        Vec3 s = b.subtract(a).scale(1.0 / l);

        // If the given normal runs along the line, this is the zero vector and the call returns
        // null.
        Vec3 n = normal.subtract(s.scale(s.dot(normal)));
        if (n.lengthSqr() < 1.0e-6) return null;
        n = n.normalize();

        // Created only after both geometric checks, so a refused request spawns nothing.
        WorldSeamEntity seam = SEAM.get().create(level, EntitySpawnReason.COMMAND);
        if (seam == null) return null;

        // Anchor blocks behind each stop.
        BlockPos anchorA = SeamGeometry.behind(a, normal);
        // Anchors use the given normal, not the projected n.
        BlockPos anchorB = SeamGeometry.behind(b, normal);
        // An air anchor is passed as a null block below.
        BlockState sa = level.getBlockState(anchorA);
        BlockState sb = level.getBlockState(anchorB);

        // No shooter and no dart to hand back.
        seam.setStopA(a, normal, anchorA, sa.isAir() ? null : sa.getBlock(),
                null, ItemStack.EMPTY, stopWait());
        // Added to the level before drawTo, the same order as a shot-planted stop followed by a
        // second shot.
        level.addFreshEntity(seam);

        // The projected normal n is used here, while setStopA got the raw normal.
        seam.drawTo(b, n, anchorB, sb.isAir() ? null : sb.getBlock(),
                ItemStack.EMPTY, stitchTicks(), widthFor(l));
        Vec3 m = seam.geometry().center();
        sound(level, m.x, m.y, m.z, WorldSeamSounds.STITCH.get(),
                SoundSource.BLOCKS, 1.0F, 1.0F);
        return seam;
    }

    // ---------------------------------------------------------------------
    // Pending closes
    // ---------------------------------------------------------------------

    static void tickPending(ServerLevel level) {
        // Returns at once when nothing is queued, so most level ticks allocate nothing.
        if (PENDING.isEmpty()) return;
        List<PendingClose> mine = new ArrayList<>();
        for (PendingClose p : PENDING) {
            // Matches by level identity, so each entry is handled only by the tick of its own
            // level.
            if (p.level() == level) mine.add(p);
        }
        if (mine.isEmpty()) return;
        // Entries are removed before any is closed, so an entry added while these run stays queued
        // for a later tick.
        PENDING.removeAll(mine);
        for (PendingClose p : mine) closePending(level, p);
    }

    /** Closes the portal, removes the rift, restores the carved cells and
     *  releases what the opening held. */
    private static void closePending(ServerLevel level, PendingClose p) {
        // The portal is closed first, even when the entry has no handle.
        Portals.close(p.link());
        if (p.rift() != null && p.riftLevel() != null) {
            // The rift may live in another dimension, so it is looked up through the server by
            // key. A missing level or entity is skipped.
            ServerLevel rl = level.getServer().getLevel(p.riftLevel());
            if (rl != null && rl.getEntity(p.rift()) instanceof SeamRiftEntity r) r.discard();
        }
        if (p.handle() != null) {
            // Only loaded cells are restored.
            List<BlockPos> loaded = new ArrayList<>();
            // Unloaded cells are dropped from this close and are not queued again, though the
            // handle is still released below.
            for (BlockPos pos : p.cells()) if (level.isLoaded(pos)) loaded.add(pos);
            if (!loaded.isEmpty()) {
                // pushOut runs before restore, on the same list of loaded cells.
                SeamPushOut.pushOut(level, p.geometry(), p.width(), p.depth(), p.front(),
                        loaded, null, get().pushSpeed());
                SeamCarve.restore(level, loaded, p.handle());
            }
            // Hung entries are handed over as a fresh list copy.
            Hung.hangBack(level, new ArrayList<>(p.hung()));
            WorldChangeLedger.releaseHandle(p.handle());
            // Leaving LIVE happens together with releasing the ledger handle, and only when a
            // handle was recorded.
            LIVE.remove(p.handle());
        }
        // Held drops are spawned where their position is loaded.
        for (ItemEntity drop : p.drops()) {
            // A held drop whose position is not loaded is not spawned and is not queued again.
            if (level.isLoaded(drop.blockPosition())) level.addFreshEntity(drop);
        }
        // The seam may already be gone or in another level, in which case forgetHeld is skipped.
        if (level.getEntity(p.seam()) instanceof WorldSeamEntity s && s.isAlive()) {
            s.forgetHeld(level);
        }
    }

    /**
     * Before the server stops, runs the queued closes and shuts every live seam
     * that still holds blocks or a portal.
     */
    private static void serverStopping(MinecraftServer server) {
        // Runs from the server-stopping hook, before LIVE and PENDING are cleared on server
        // stopped.
        for (ServerLevel level : server.getAllLevels()) {
            // Drains queued closes for this level before shutting the seams that remain.
            tickPending(level);
            for (WorldSeamEntity seam : level.getEntities(SEAM.get(),
                    e -> e.isAlive() && (e.holdsBlocks() || e.portal() != null))) {
                // closeAllNow runs before settleClosed for each seam that still holds blocks or a
                // portal.
                seam.closeAllNow(level);
                seam.settleClosed(level);
            }
        }
    }

    /**
     * Everything closePending needs is carried in the record, so a close can run after the seam
     * entity is gone. handle, link, rift and riftLevel may be null, and each null skips its step.
     * The rift is only looked up when both rift and riftLevel are set.
     */
    record PendingClose(ServerLevel level, SeamGeometry geometry, double width, double depth, double front,
            List<BlockPos> cells, List<Hung> hung, @Nullable UUID handle, List<ItemEntity> drops, UUID seam,
            @Nullable PortalLink link, @Nullable UUID rift, @Nullable ResourceKey<Level> riftLevel) {}

}
