package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.entity.BigEntities;
import com.milelor.fwip.entity.BigEntityAccess;
import com.milelor.fwip.entity.BlockScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/// Everything about a mob scaled past the giant threshold.
///
/// A giant's collisions, suffocation and support are found by scanning the
/// blocks through [BlockScan] under a cell budget, and while it is a giant
/// it is tracked through [BigEntities].
public final class PerspectiveGiants {
    private PerspectiveGiants() {}

    /// Called after a living entity's scale changes: enters or leaves the
    /// giant tracking when a perspective-scaled size crosses the threshold.
    public static void scaleChanged(LivingEntity mob) {
        // Entities that do not implement BigEntityAccess are never tracked as giants.
        if (!(mob instanceof BigEntityAccess access)) return;
        AttributeInstance scale = mob.getAttribute(Attributes.SCALE);
        var modifier = scale == null ? null : scale.getModifier(PerspectiveSizes.MODIFIER);
        // Only a scale carrying the perspective modifier counts, and it must be strictly above the
        // threshold. With the default of 16, a scale of exactly 16 is not a giant.
        boolean giant = modifier != null && scale.getValue() > giantScale();
        // When nothing changed, the method returns early, so repeated calls never re-add an entity
        // to BigEntities.
        if (giant == access.fwip$isGiant()) return;
        access.fwip$setGiant(giant);
        // An entity that is not yet in a level only gets the flag here, and joined registers it
        // later. Leaving giant status is always passed on.
        if (giant && !access.fwip$inLevel()) return; // joining adds it
        BigEntities.set(mob, giant);
    }

    /// Called on join: a giant registers itself with [BigEntities] again.
    public static void joined(LivingEntity mob) {
        // A removed entity is not registered again, even if its flag is still set.
        if (BigEntityAccess.isGiant(mob) && !mob.isRemoved()) BigEntities.add(mob);
    }

    static double giantScale() {
        var dart = PerspectiveDart.instanceOrNull();
        // Without a perspective dart, the threshold is 16.
        return dart == null ? 16 : dart.giantScale.d();
    }

    /// The block scan's cell budget, at least 64.
    public static int budget() {
        var dart = PerspectiveDart.instanceOrNull();
        // Without a dart the budget is 16384. A configured value below 64 is raised to 64.
        return dart == null ? 16384 : Math.max(64, dart.giantBlockBudget.i());
    }

    /// Block collision shapes for a giant's movement query.
    ///
    /// Only the slabs the query extends past the mover's own box are
    /// scanned.
    public static Iterable<VoxelShape> blockCollisions(Level level, Entity mover, AABB query) {
        var own = mover.getBoundingBox();
        List<VoxelShape> out = new ArrayList<>();
        var context = CollisionContext.of(mover);
        // A query away from the mover is scanned whole.
        if (!query.intersects(own)) {
            collect(level, mover, context, query, out);
            return out;
        }
        // The tolerance stops floating noise on a shared face from scanning a paper-thin slab. For
        // example, with own x 0..10 and query x -0.5..10, only the -0.5..0 slab on x is scanned.
        double eps = 1e-7;
        // The slabs each span the query's full extent on the other axes, so they overlap at
        // corners and one block shape may be added twice.
        if (query.minX < own.minX - eps) collect(level, mover, context, new AABB(query.minX, query.minY, query.minZ, own.minX, query.maxY, query.maxZ), out);
        if (query.maxX > own.maxX + eps) collect(level, mover, context, new AABB(own.maxX, query.minY, query.minZ, query.maxX, query.maxY, query.maxZ), out);
        if (query.minY < own.minY - eps) collect(level, mover, context, new AABB(query.minX, query.minY, query.minZ, query.maxX, own.minY, query.maxZ), out);
        if (query.maxY > own.maxY + eps) collect(level, mover, context, new AABB(query.minX, own.maxY, query.minZ, query.maxX, query.maxY, query.maxZ), out);
        if (query.minZ < own.minZ - eps) collect(level, mover, context, new AABB(query.minX, query.minY, query.minZ, query.maxX, query.maxY, own.minZ), out);
        if (query.maxZ > own.maxZ + eps) collect(level, mover, context, new AABB(query.minX, query.minY, own.maxZ, query.maxX, query.maxY, query.maxZ), out);
        return out;
    }

    private static void collect(Level level, Entity mover, CollisionContext context, AABB slab, List<VoxelShape> out) {
        // The slab is widened by 1e-7 so that shapes exactly touching its faces are still kept.
        var near = slab.inflate(1e-7);
        BlockScan.scan(level, slab, 1, budget(), mover, (pos, state, faces) -> {
            // Cells on the scan's edge only count when their shape can reach
            // past the cell.
            if ((faces != 1 || state.hasLargeCollisionShape()) && faces < 2) {
                var shape = context.getCollisionShape(state, level, pos);
                if (!shape.isEmpty()) {
                    var blocker = shape == Shapes.block() ? Shapes.block().move(pos) : shape.move(pos);
                    if (blocker.bounds().intersects(near)) out.add(blocker);
                }
            }
            // Returning true continues the scan. This collector never stops it early.
            return true;
        });
    }

    /// True when the box collides with no block, within the scan budget.
    public static boolean noCollision(Level level, @Nullable Entity mover, AABB box) {
        return BlockScan.noCollision(level, mover, box, budget());
    }

    /// [#noCollision] that also requires the box to hold no fluid.
    public static boolean isFree(Level level, Entity mover, AABB box) {
        if (!noCollision(level, mover, box)) return false;
        // One-element arrays let the scan lambda write results, since captured locals must be
        // effectively final.
        boolean[] dry = {true};
        // Margin 0 scans only the box itself, and returning false stops the scan at the first
        // fluid found.
        BlockScan.scan(level, box, 0, budget(), mover, (pos, state, faces) -> {
            if (!state.getFluidState().isEmpty()) dry[0] = false;
            return dry[0];
        });
        return dry[0];
    }

    /// The colliding block in the area nearest the entity's position.
    public static Optional<BlockPos> supportingBlock(Level level, Entity mover, AABB area) {
        var context = CollisionContext.of(mover);
        var centre = mover.position();
        BlockPos[] best = {null};
        double[] bestDistance = {Double.MAX_VALUE};
        BlockScan.scan(level, area, 1, budget(), mover, (pos, state, faces) -> {
            // (see collect)
            if ((faces != 1 || state.hasLargeCollisionShape()) && faces < 2) {
                var shape = context.getCollisionShape(state, level, pos);
                if (!shape.isEmpty() && shape.move(pos).bounds().intersects(area)) {
                    double distance = pos.distToCenterSqr(centre);
                    // Ties are broken by position, not by discovery order.
                    if (distance < bestDistance[0]
                        || distance == bestDistance[0] && (best[0] == null || best[0].compareTo(pos) < 0)) {
                        best[0] = pos.immutable();
                        bestDistance[0] = distance;
                    }
                }
            }
            return true;
        });
        // The result is empty when no colliding block is found within the scan budget.
        return Optional.ofNullable(best[0]);
    }

    /// The suffocation test for a giant: a thin slice at eye height, 0.8 of
    /// the entity's width, checked against suffocating blocks.
    public static boolean isInWall(Entity mover) {
        // An entity with noPhysics is never in a wall.
        if (mover.noPhysics) return false;
        float side = mover.getBbWidth() * 0.8F;
        // The slice is 1e-6 high. For a width of 20 it is a 16 by 16 square centred at the eye.
        var slice = AABB.ofSize(mover.getEyePosition(), side, 1E-6, side);
        var level = mover.level();
        var box = Shapes.create(slice);
        boolean[] inWall = {false};
        BlockScan.scan(level, slice, 0, budget(), mover, (pos, state, faces) -> {
            if (state.isSuffocating(level, pos) && Shapes.joinIsNotEmpty(state.getCollisionShape(level, pos).move(pos), box, BooleanOp.AND)) {
                inWall[0] = true;
            }
            // The scan stops at the first suffocating overlap.
            return !inWall[0];
        });
        return inWall[0];
    }

    /// Whether two entities push each other. Non-giants always do; a giant
    /// only pushes through its contact box.
    public static boolean pushes(Entity first, Entity second) {
        boolean firstGiant = BigEntityAccess.isGiant(first);
        boolean secondGiant = BigEntityAccess.isGiant(second);
        if (!firstGiant && !secondGiant) return true;
        if (firstGiant && secondGiant) {
            // Two giants push only when their contact boxes overlap.
            return contactBox(first.getBoundingBox()).intersects(contactBox(second.getBoundingBox()));
        }
        var giant = firstGiant ? first : second;
        var other = firstGiant ? second : first;
        // With one giant, its contact box is tested against the other entity's full box.
        return contactBox(giant.getBoundingBox()).intersects(other.getBoundingBox());
    }

    /// The box a giant picks things up from: its contact box.
    public static AABB pickupBox(AABB box) {return contactBox(box);}

    /// The middle of a giant's box, limited to the contact span across and
    /// the contact depth up from its feet.
    public static AABB contactBox(AABB box) {
        var dart = PerspectiveDart.instanceOrNull();
        // Without a dart the span is 64, giving a reach of 32 on each side of the centre, and the
        // depth is 2.
        double reach = (dart == null ? 64 : dart.giantContactSpan.d()) * 0.5;
        double feet = dart == null ? 2 : dart.giantContactDepth.d();
        return middle(box, reach, feet);
    }

    /// The middle of a giant's box used for fluid checks, limited to the
    /// fluid span across and the fluid depth up from its feet.
    public static AABB fluidBox(AABB box) {
        var dart = PerspectiveDart.instanceOrNull();
        // Without a dart the span is 16, giving a reach of 8, and the depth is 64.
        double reach = (dart == null ? 16 : dart.giantFluidSpan.d()) * 0.5;
        double depth = dart == null ? 64 : dart.giantFluidDepth.d();
        return middle(box, reach, depth);
    }

    private static AABB middle(AABB box, double reach, double depth) {
        Vec3 centre = box.getCenter();
        // The result never leaves the box, and its height is at least 0.1 but never above maxY.
        // For example, box x 0..100 and y 0..80 with reach 32 and depth 2 gives x 18..82 and y
        // 0..2.
        return new AABB(
            Math.max(box.minX, centre.x - reach), box.minY, Math.max(box.minZ, centre.z - reach),
            Math.min(box.maxX, centre.x + reach), Math.min(box.minY + Math.max(0.1, depth), box.maxY), Math.min(box.maxZ, centre.z + reach)
        );
    }

    /// A straight path to the nearest target, with a node about every eight
    /// blocks, ignoring what is in between.
    public static @Nullable Path straightPath(Mob mob, Set<BlockPos> targets) {
        // Distance is squared and measured to the block centre. An empty set gives null, and ties
        // keep the target iterated first.
        BlockPos nearest = null;
        double distance = Double.MAX_VALUE;
        for (var target : targets) {
            double measured = target.distToCenterSqr(mob.position());
            if (measured < distance) {
                distance = measured;
                nearest = target;
            }
        }
        if (nearest == null) return null;
        var from = mob.blockPosition();
        List<Node> nodes = new ArrayList<>();
        double ax = nearest.getX() - from.getX();
        double az = nearest.getZ() - from.getZ();
        double length = Math.sqrt(ax * ax + az * az);
        // A length of 20 gives ceil(2.5) = 3, so nodes go at the start, 1/3, 2/3 and the target. A
        // length of 0 still gives the start and the target.
        int sampled = Math.max(1, (int) Math.ceil(length / (double) 8));
        nodes.add(new Node(from.getX(), from.getY(), from.getZ()));
        for (int sample = 1; sample < sampled; sample++) {
            double along = sample / (double) sampled;
            // Intermediate nodes keep the start's Y. Only the final node takes the target's Y.
            nodes.add(new Node(from.getX() + Mth.floor(ax * along), from.getY(), from.getZ() + Mth.floor(az * along)));
        }
        nodes.add(new Node(nearest.getX(), nearest.getY(), nearest.getZ()));
        // The path is marked as reaching the target, whatever lies in between.
        return new Path(nodes, nearest, true);
    }

}
