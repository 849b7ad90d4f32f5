package com.milelor.fwip.dart.behavior.absurd.motion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Finds exit places for a wrong-door dart and builds a {@link DoorFrame}
 * for each. Every finder returns {@code null} when the terrain there
 * cannot host a door.
 */
public final class DoorPlaces {
    static final double HATCH_DROP = 2.25;

    private DoorPlaces() {
    }

    /** The places an exit can be found in. */
    public enum Place {
        /** A clear column {@code airHeight} above the ground near the entrance. */
        AIR,
        /** Under a rock ceiling with a dry pocket beneath and no sky above. */
        CAVE_CEILING,
        /** On top of a tree canopy. */
        TREETOP,
        /** Deep water, {@code waterDepth} below its surface. */
        UNDERWATER,
        /** Behind the shooter, opposite its horizontal facing. */
        BEHIND_SHOOTER,
        /** Indoors beside a home bed. */
        VILLAGE_HOUSE;

        public String id() {
            // Locale.ROOT keeps the lowercase id independent of the server's locale.
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * Unknown ids give null.
         */
        public static @Nullable Place byId(String id) {
            for (Place p : values()) if (p.id().equals(id)) return p;
            return null;
        }
    }

    public record Exit(DoorFrame frame, Place place) {}

    // ── walls ──

    /**
     * Walks flood-style from {@code from} over standable positions and returns
     * the nearest two-block wall face within {@code range} of it. Visits at
     * most 6000 positions.
     */
    public static @Nullable DoorFrame nearestWall(
            ServerLevel level, BlockPos from, double range, int height) {
        BlockPos start = standable(level, from, height);
        if (start == null) return null;
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        open.add(start);
        seen.add(start);
        DoorFrame best = null;
        double bestD = Double.MAX_VALUE;
        Vec3 origin = Vec3.atBottomCenterOf(from);
        int visited = 0;
        // The post-increment stops after 6000 polls even if positions remain queued; the best wall
        // found so far is then returned.
        while (!open.isEmpty() && visited++ < 6000) {
            BlockPos c = open.poll();
            double dc = Vec3.atBottomCenterOf(c).distanceTo(origin);
            // A wall found from c has its face center half a block from c's center, so a position
            // more than 0.5 past the best cannot produce a nearer wall; 1.5 leaves slack, and
            // skipped positions are also not expanded.
            if (dc > bestD + 1.5) continue; // this position is already farther than the best wall
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos w = c.relative(dir);
                if (!isWallFace(level, w, dir.getOpposite())) continue;
                // The face center: w's bottom center moved half a block back toward c. For dir
                // EAST and c at x=10, w is x=11 and the face sits at x=11.0.
                Vec3 bottom = Vec3.atBottomCenterOf(w).add(Vec3.atLowerCornerOf(dir.getOpposite().getUnitVec3i()).scale(0.5));
                double d = bottom.distanceTo(origin);
                // Strict comparison keeps the first wall found on a tie, which is the earliest in
                // breadth-first order.
                if (d >= bestD || d > range) continue;
                bestD = d;
                best = DoorFrame.upright(DoorFrame.Kind.WALL, bottom, dir.getOpposite());
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos n = c.relative(dir).above(dy);
                    if (seen.contains(n)) continue;
                    // Stays within four blocks of the starting height.
                    if (Math.abs(n.getY() - from.getY()) > 4) continue;
                    // The 0.5 leeway lets positions just past range be expanded, since a wall
                    // reached from them can still lie within range.
                    if (Vec3.atBottomCenterOf(n).distanceTo(origin) > range + 0.5) continue;
                    if (!canStand(level, n, height)) continue;
                    seen.add(n);
                    open.add(n);
                }
            }
        }
        return best;
    }

    // ── floors ──

    /**
     * Scans down from {@code mob}'s feet, up to {@code range} blocks, for the
     * first block with collision and returns a floor door on the nearest
     * floor face around it. {@code null} when nothing is hit within range,
     * the scan leaves loaded terrain, or no floor face is found.
     */
    public static @Nullable DoorFrame trapdoorUnder(ServerLevel level, LivingEntity mob, double range) {
        Vec3 p = mob.position();
        int x = net.minecraft.util.Mth.floor(p.x);
        int z = net.minecraft.util.Mth.floor(p.z);
        // The small lift keeps a feet height like 63.9999999 from flooring to the block below.
        int feet = net.minecraft.util.Mth.floor(p.y + 0.001);
        Direction up = Direction.fromYRot(mob.getYRot());
        // Inclusive bound: a range of 3.2 scans five blocks under the feet (dy 0 to 4).
        for (int dy = 0; dy <= Math.ceil(range); dy++) {
            BlockPos below = new BlockPos(x, feet - 1 - dy, z);
            if (!level.isLoaded(below) || below.getY() < level.getMinY()) return null;
            if (!free(level, below)) {
                // The block under the feet has mass: land on whichever block
                // of the 3x3 around it is nearest the pet and has a floor face.
                List<BlockPos> around = new ArrayList<>();
                for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) around.add(below.offset(ox, 0, oz));
                // Distance is measured horizontally, since y is taken from b; List.sort is stable,
                // so ties keep the 3x3 order.
                around.sort(Comparator.comparingDouble(b -> Vec3.atBottomCenterOf(b).distanceToSqr(p.x, b.getY(), p.z)));
                for (BlockPos b : around) {
                    if (!isFloorFace(level, b)) continue;
                    return DoorFrame.floor(new Vec3(b.getX() + 0.5, b.getY() + 1, b.getZ() + 0.5), up);
                }
                // The scan stops at the first collidable block even when none of its 3x3 has a
                // floor face.
                return null;
            }
        }
        return null;
    }

    // ── face predicates ──

    /** A two-block-tall solid face at {@code w} on the {@code face} side, with free space in front of it. */
    static boolean isWallFace(ServerLevel level, BlockPos w, Direction face) {
        // Loaded checks come first, so solidFace only reads blocks in loaded chunks.
        return level.isLoaded(w) && level.isLoaded(w.above())
                && solidFace(level, w, face) && solidFace(level, w.above(), face)
                && free(level, w.relative(face)) && free(level, w.above().relative(face));
    }

    /** A solid top face at {@code b} with free space above it. */
    static boolean isFloorFace(ServerLevel level, BlockPos b) {
        return level.isLoaded(b) && solidFace(level, b, Direction.UP) && free(level, b.above());
    }

    /**
     * The face is a full, sturdy, collidable surface, excluding invisible
     * blocks and blocks with a block entity.
     */
    static boolean solidFace(ServerLevel level, BlockPos p, Direction face) {
        BlockState s = level.getBlockState(p);
        return !s.isAir()
                && s.getRenderShape() != RenderShape.INVISIBLE
                && s.isFaceSturdy(level, p, face)
                && s.isCollisionShapeFullBlock(level, p)
                && !s.hasBlockEntity();
    }

    /** Loaded, and the block has an empty collision shape. */
    static boolean free(ServerLevel level, BlockPos p) {
        return level.isLoaded(p) && level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    /** A rider can stand here: {@code height} free blocks and ground (solid below or fluid at the spot). */
    static boolean canStand(ServerLevel level, BlockPos p, int height) {
        if (!level.isLoaded(p)) return false;
        // Counts height blocks starting at p itself.
        for (int i = 0; i < height; i++) if (!free(level, p.above(i))) return false;
        BlockPos below = p.below();
        BlockState b = level.getBlockState(below);
        // Standing in a fluid counts as ground, so swimming spots qualify.
        return !b.getCollisionShape(level, below).isEmpty() || !level.getFluidState(p).isEmpty();
    }

    /**
     * Tries from, one below, two below, then one above, in that order.
     */
    private static @Nullable BlockPos standable(ServerLevel level, BlockPos from, int height) {
        // The given block or up to two below it, then one above.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos p = from.above(dy);
            if (canStand(level, p, height)) return p;
        }
        return canStand(level, from.above(), height) ? from.above() : null;
    }

    // ── the shared roll ──

    /**
     * Tries the places allowed by {@link WrongDoorDart} in random order and
     * returns the first one that finds a door, or {@code null}.
     */
    public static @Nullable Exit ridiculous(
            ServerLevel level, DoorFrame entrance, @Nullable Entity shooter, double range, RandomSource random) {
        java.util.List<Place> order = new java.util.ArrayList<>(java.util.List.of(Place.values()));
        order.removeIf(p -> !WrongDoorDart.get().placeAllowed(p));
        // Fisher-Yates shuffle; with zero or one allowed place the loop does not run, and an empty
        // list makes the roll return null.
        for (int i = order.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Place t = order.get(i); order.set(i, order.get(j)); order.set(j, t);
        }
        for (Place p : order) {
            DoorFrame f = find(level, p, entrance, shooter, range, random);
            if (f != null) return new Exit(f, p);
        }
        return null;
    }

    /** Find one {@link DoorFrame} of the given place near the entrance. Null when the terrain there cannot host it. */
    public static @Nullable DoorFrame find(
            ServerLevel level, Place place, DoorFrame entrance,
            @Nullable Entity shooter, double range, RandomSource random) {
        WrongDoorDart d = WrongDoorDart.get();
        // The exit kind follows the entrance: a trapdoor entrance gets a hatch exit.
        boolean hatch = entrance.kind().trapdoor();
        DoorFrame f = switch (place) {
            case AIR -> inTheAir(level, entrance, d.airHeight.d(), random, hatch);
            case CAVE_CEILING -> caveCeiling(level, entrance, range, random, hatch);
            case TREETOP -> treetop(level, entrance, range, random, hatch);
            case UNDERWATER -> underwater(level, entrance, range, d.waterDepth.d(), random, hatch);
            case BEHIND_SHOOTER -> behindShooter(level, entrance, shooter, range, d.behindDistance.d(), hatch);
            case VILLAGE_HOUSE -> villageHouse(level, entrance, range, hatch);
        };
        // Only a frame that matches the entrance is kept.
        return f != null && f.matches(entrance) ? f : null;
    }

    // ── individual places ──

    /**
     * Mid-air, {@code height} above the ground near the entrance. A hatch
     * needs four blocks of air down from its spot; a door needs three blocks
     * of air at its spot and in front of it.
     */
    static @Nullable DoorFrame inTheAir(ServerLevel level, DoorFrame entrance, double height, RandomSource random, boolean hatch) {
        Vec3 c = entrance.bottom();
        for (int tries = 0; tries < 8; tries++) {
            // nextInt(9) gives 0 to 8, so the offset spans -4 to 4 inclusive.
            int x = (int) Math.floor(c.x) + random.nextInt(9) - 4;
            int z = (int) Math.floor(c.z) + random.nextInt(9) - 4;
            // Only the chunk column matters here; y 0 is a placeholder for that lookup.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            int ground = surface(level, Heightmap.Types.MOTION_BLOCKING, x, z, false);
            int y = ground + (int) Math.round(height);
            // Keeps y, y+1 and y+2 below the build limit.
            if (y + 3 >= level.getMaxY()) continue;
            BlockPos p = new BlockPos(x, y, z);
            if (hatch) {
                // Four blocks of air from three below y up to y itself, so the hatch at y has
                // clear space under it.
                if (airColumn(level, p.below(3), 4))
                    return DoorFrame.downward(new Vec3(x + 0.5, y, z + 0.5), towards(p, c), false);
            } else if (airColumn(level, p, 3)) {
                Direction facing = towards(p, entrance.bottom());
                if (airColumn(level, p.relative(facing), 3))
                    return DoorFrame.upright(DoorFrame.Kind.FREE, Vec3.atBottomCenterOf(p), facing);
            }
        }
        return null;
    }

    /**
     * Under a rock ceiling over a two-block dry pocket with no sky. Sampled
     * and scored by proximity; a hatch sits in the ceiling, a door stands in
     * the pocket beneath it.
     */
    static @Nullable DoorFrame caveCeiling(ServerLevel level, DoorFrame entrance, double range, RandomSource random, boolean hatch) {
        Vec3 c = entrance.bottom();
        DoorFrame best = null;
        double bestD = Double.MAX_VALUE;
        for (int col = 0; col < 96; col++) {
            // Taking the square root of the uniform draw spreads samples evenly over the disc's
            // area; a plain uniform radius would crowd them near the entrance. r lies in [0,
            // range).
            double a = random.nextDouble() * Math.PI * 2, r = Math.sqrt(random.nextDouble()) * range;
            int x = (int) Math.floor(c.x + Math.cos(a) * r);
            int z = (int) Math.floor(c.z + Math.sin(a) * r);
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            // The seabed surface, so the search starts under any water rather than at its top.
            int surface = surface(level, Heightmap.Types.OCEAN_FLOOR, x, z, true);
            // Starts two below the surface and stays more than four above the minimum height.
            for (int y = surface - 2; y > level.getMinY() + 4; y--) {
                BlockPos air = new BlockPos(x, y, z);
                if (!free(level, air) || !level.getFluidState(air).isEmpty()) continue;
                BlockPos roof = air.above();
                if (!solidFace(level, roof, Direction.DOWN) || !caveRock(level.getBlockState(roof))) continue;
                if (!free(level, air.below()) || !level.getFluidState(air.below()).isEmpty()) continue;
                if (level.canSeeSky(air)) continue; // a roof with a hole in it is a surface, not a cave
                DoorFrame f;
                if (hatch) {
                    f = DoorFrame.downward(new Vec3(x + 0.5, roof.getY(), z + 0.5), towards(air, c), true);
                } else {
                    // The first facing, toward the entrance first, with two
                    // free, dry blocks in front of the doorway.
                    Direction facing = null;
                    for (Direction d : facingsToward(air, c)) {
                        BlockPos front = air.relative(d);
                        if (free(level, front) && free(level, front.below()) && level.getFluidState(front).isEmpty()) {
                            facing = d; break;
                        }
                    }
                    // Break, not continue: a pocket with no usable facing gives up the whole
                    // column.
                    if (facing == null) break;
                    // Bottom two below the roof, so the door fills the two-block pocket.
                    f = DoorFrame.upright(DoorFrame.Kind.FREE, new Vec3(x + 0.5, roof.getY() - 2.0, z + 0.5), facing);
                }
                double d = f.center().distanceTo(c);
                if (d <= range && d < bestD) { bestD = d; best = f; }
                // Only the highest dry pocket under the surface is tried per column.
                break;
            }
            // Early exit needs at least 26 sampled columns and one hit.
            if (best != null && col > 24) return best;
        }
        return best;
    }

    /**
     * On top of a tree: a leaf-topped column with at least three leaf or log
     * blocks and three blocks of air above it.
     */
    static @Nullable DoorFrame treetop(ServerLevel level, DoorFrame entrance, double range, RandomSource random, boolean hatch) {
        Vec3 c = entrance.bottom();
        DoorFrame best = null;
        double bestD = Double.MAX_VALUE;
        for (int col = 0; col < 64; col++) {
            double a = random.nextDouble() * Math.PI * 2, r = Math.sqrt(random.nextDouble()) * range;
            int x = (int) Math.floor(c.x + Math.cos(a) * r);
            int z = (int) Math.floor(c.z + Math.sin(a) * r);
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            // MOTION_BLOCKING stops at leaves, so top - 1 is the canopy's top block.
            int top = surface(level, Heightmap.Types.MOTION_BLOCKING, x, z, false);
            BlockPos leaf = new BlockPos(x, top - 1, z);
            if (!level.getBlockState(leaf).is(BlockTags.LEAVES)) continue;
            int y = top - 1;
            while (y > level.getMinY() && (level.getBlockState(new BlockPos(x, y, z)).is(BlockTags.LEAVES)
                    || level.getBlockState(new BlockPos(x, y, z)).is(BlockTags.LOGS))) y--;
            // Counts the leaf and log blocks passed. With top 70, the walk stops at y 66, giving 3
            // (67 to 69), just enough.
            if (top - 1 - y < 3) continue; // not a canopy, a bush
            BlockPos p = leaf.above();
            if (!airColumn(level, p, 3)) continue;
            DoorFrame f = hatch
                    ? DoorFrame.downward(new Vec3(x + 0.5, top + HATCH_DROP, z + 0.5), towards(p, c), false)
                    : DoorFrame.upright(DoorFrame.Kind.FREE, Vec3.atBottomCenterOf(p), towards(p, c));
            double d = Vec3.atBottomCenterOf(p).distanceTo(c);
            if (d <= range && d < bestD) { bestD = d; best = f; }
            // After enough samples, settle for the closest crown found so far.
            if (best != null && col > 32) return best;
        }
        return best;
    }

    /** Water {@code depth} below its surface within range, with water above, below and in front of the spot. */
    static @Nullable DoorFrame underwater(ServerLevel level, DoorFrame entrance, double range, double depth, RandomSource random, boolean hatch) {
        Vec3 c = entrance.bottom();
        DoorFrame best = null;
        double bestD = Double.MAX_VALUE;
        int below = (int) Math.round(depth);
        for (int col = 0; col < 64; col++) {
            double a = random.nextDouble() * Math.PI * 2, r = Math.sqrt(random.nextDouble()) * range;
            int x = (int) Math.floor(c.x + Math.cos(a) * r);
            int z = (int) Math.floor(c.z + Math.sin(a) * r);
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            int surface = surface(level, Heightmap.Types.MOTION_BLOCKING, x, z, false);
            int floor = surface(level, Heightmap.Types.OCEAN_FLOOR, x, z, true);
            // The water column must be at least two deeper than the target depth, so a depth of 3
            // needs 5 blocks of water.
            if (surface - floor < below + 2) continue; // not deep water here
            // With the top water block at 62 and below 3, p is at y 59.
            BlockPos p = new BlockPos(x, surface - 1 - below, z);
            if (!water(level, p) || !water(level, p.above()) || !water(level, p.below())) continue;
            DoorFrame f;
            if (hatch) {
                f = DoorFrame.downward(new Vec3(x + 0.5, p.getY() + 1, z + 0.5), towards(p, c), false);
            } else {
                Direction facing = towards(p, c);
                if (!water(level, p.relative(facing))) continue;
                // The door bottom is one below p, so the doorway spans p.below() and p, both
                // water.
                f = DoorFrame.upright(DoorFrame.Kind.FREE, Vec3.atBottomCenterOf(p.below()), facing);
            }
            double d = Vec3.atBottomCenterOf(p).distanceTo(c);
            if (d <= range && d < bestD) { bestD = d; best = f; }
            if (best != null && col > 32) return best; // nearest pond wins, but only after looking at a few
        }
        return best;
    }

    /**
     * {@code distance} blocks behind the shooter, opposite its horizontal
     * facing, when the shooter is a living entity in this level within
     * {@code range} of the entrance.
     */
    static @Nullable DoorFrame behindShooter(ServerLevel level, DoorFrame entrance, @Nullable Entity shooter, double range, double distance, boolean hatch) {
        if (!(shooter instanceof LivingEntity s) || s.level() != level || !s.isAlive() || s.isSpectator()) return null;
        if (s.position().distanceTo(entrance.bottom()) > range) return null;
        // Pitch 0 gives a purely horizontal look vector.
        Vec3 look = Vec3.directionFromRotation(0, s.getYRot());
        Direction facing = Direction.getApproximateNearest(look.x, 0, look.z);
        // Steps back along the snapped axis, not the exact yaw.
        Vec3 at = s.position().subtract(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(distance));
        // The small lift keeps a shooter standing exactly on a block face from rounding into the
        // block.
        BlockPos p = BlockPos.containing(at.x, s.getY() + 0.01, at.z);
        BlockPos stand = standable(level, p, 2);
        if (stand == null) return null;
        if (hatch) {
            // A hatch floats above the standing spot, with free space under it.
            Vec3 center = new Vec3(at.x, stand.getY() + HATCH_DROP + 0.35, at.z);
            if (!free(level, BlockPos.containing(center.subtract(0, 0.2, 0))) || !free(level, BlockPos.containing(center.subtract(0, 1.2, 0)))) return null;
            return DoorFrame.downward(center, facing, false);
        }
        return DoorFrame.upright(DoorFrame.Kind.FREE, new Vec3(at.x, stand.getY(), at.z), facing);
    }

    /** Indoors beside the nearest home bed POI within range. */
    static @Nullable DoorFrame villageHouse(ServerLevel level, DoorFrame entrance, double range, boolean hatch) {
        BlockPos from = BlockPos.containing(entrance.bottom());
        net.minecraft.world.entity.ai.village.poi.PoiManager poi = level.getPoiManager();
        // The cast truncates, so a range of 12.9 searches 12 blocks.
        Optional<BlockPos> bed = poi.findClosest(h -> h.is(net.minecraft.world.entity.ai.village.poi.PoiTypes.HOME), from, (int) range, net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy.ANY);
        if (bed.isEmpty()) return null;
        BlockPos b = bed.get();
        // The first bed side in horizontal order that fits wins; a door always returns on that
        // side.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = b.relative(d);
            if (!canStand(level, side, 2) || level.canSeeSky(side)) continue; // indoor: under the roof at least
            if (hatch) {
                // Hatch into the ceiling when a solid one is found within six
                // blocks; otherwise float a hatch in the room if there is space.
                int up = 2;
                while (up <= 6 && free(level, side.above(up))) up++;
                if (up <= 6 && solidFace(level, side.above(up), Direction.DOWN))
                    return DoorFrame.downward(new Vec3(side.getX() + 0.5, side.getY() + up, side.getZ() + 0.5), d, true);
                if (!free(level, side.above(2))) continue;
                return DoorFrame.downward(new Vec3(side.getX() + 0.5, side.getY() + HATCH_DROP + 0.35, side.getZ() + 0.5), d, false);
            }
            // The threshold: the indoor wall nearest this side of the bed.
            DoorFrame wall = nearestWall(level, side, 5.0, 2);
            // A wall whose front spot sees the sky lies outdoors, so a free door beside the bed is
            // used instead.
            if (wall == null || level.canSeeSky(BlockPos.containing(wall.bottom().add(wall.normal().scale(0.5)))))
                return DoorFrame.upright(DoorFrame.Kind.FREE, Vec3.atBottomCenterOf(side), d);
            return wall;
        }
        return null;
    }

    // ── column helpers ──

    /** One above the topmost visible block of the column; with {@code solidOnly}, fluids are skipped down to the seabed. */
    static int surface(ServerLevel level, Heightmap.Types type, int x, int z, boolean solidOnly) {
        // getHeight returns one above the top block, so the walk starts on that block.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, level.getHeight(type, x, z) - 1, z);
        while (p.getY() > level.getMinY()) {
            BlockState s = level.getBlockState(p);
            boolean fluid = !s.getFluidState().isEmpty();
            // Skips air and invisible non-fluid blocks; with solidOnly also fluids without
            // collision, while waterlogged blocks with collision stop the walk.
            boolean skip = s.isAir()
                    || (!fluid && s.getRenderShape() == RenderShape.INVISIBLE)
                    || (solidOnly && fluid && s.getCollisionShape(level, p).isEmpty());
            if (!skip) break;
            p.move(Direction.DOWN);
        }
        // Reaching the minimum height gives minY + 1.
        return p.getY() + 1;
    }

    /** Natural stone, dirt, sand and similar blocks a cave roof is made of. */
    private static boolean caveRock(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)
                || s.is(BlockTags.DIRT) || s.is(BlockTags.TERRACOTTA) || s.is(BlockTags.SAND)
                || s.is(net.minecraft.world.level.block.Blocks.GRAVEL)
                || s.is(net.minecraft.world.level.block.Blocks.END_STONE);
    }

    private static boolean airColumn(ServerLevel level, BlockPos p, int h) {
        for (int i = 0; i < h; i++) {
            BlockPos q = p.above(i);
            if (!level.isLoaded(q) || !level.getBlockState(q).isAir()) return false;
        }
        return true;
    }

    private static boolean water(ServerLevel level, BlockPos p) {
        if (!level.isLoaded(p)) return false;
        FluidState f = level.getFluidState(p);
        // Excludes waterlogged blocks, whose collision shape is not empty.
        return f.is(FluidTags.WATER) && level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    private static Direction towards(BlockPos p, Vec3 to) {
        double dx = to.x - (p.getX() + 0.5), dz = to.z - (p.getZ() + 0.5);
        // Within 0.01 of the block center there is no usable direction, so NORTH is used.
        if (dx * dx + dz * dz < 1.0e-4) return Direction.NORTH;
        return Direction.getApproximateNearest(dx, 0, dz);
    }

    /** Horizontal directions from a block: toward the target first, then its sides, then away. */
    private static java.util.List<Direction> facingsToward(BlockPos p, Vec3 to) {
        Direction first = towards(p, to);
        return new java.util.ArrayList<>(java.util.List.of(first, first.getClockWise(), first.getCounterClockWise(), first.getOpposite()));
    }
}
