/*
 * Keeps a per-level registry of live possessed buildings and makes entities collide with them,
 * ride them and get pushed out of them. add and remove maintain the registry and the `any` flag
 * that lets every hook return early when nothing is registered. append merges block and helm
 * shapes of buildings whose frame isn't drifted into a collision list. collideTurned resolves a
 * move against drifted buildings inside each building's grid frame, then re-resolves it against
 * the world. carryAndPush runs when a building's frame changes: it moves entities standing on it
 * from the old frame to the new one and pushes overlapping entities out.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.Fwip;

import it.unimi.dsi.fastutil.doubles.DoubleListIterator;
import it.unimi.dsi.fastutil.floats.FloatArraySet;
import it.unimi.dsi.fastutil.floats.FloatArrays;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class BuildingColliders {
    private BuildingColliders() {}

    /**
     * Read once at class load from a JVM system property, so it is true only when the JVM starts
     * with that property set to true.
     */
    private static final boolean DEBUG = Boolean.getBoolean("fwip.debug.possessed");

    /**
     * Copy-on-write lists let the collision hooks iterate without locking while add and remove
     * change them under the class lock.
     */
    private static final Map<Level, CopyOnWriteArrayList<PossessedBuildingEntity>> ACTIVE =
            new ConcurrentHashMap<>();

    /**
     * Read without locking; add and remove keep it equal to !ACTIVE.isEmpty().
     */
    private static volatile boolean any;

    static synchronized void add(PossessedBuildingEntity e) {
        // addIfAbsent keeps a building registered at most once even if add runs twice.
        ACTIVE.computeIfAbsent(e.level(), k -> new CopyOnWriteArrayList<>()).addIfAbsent(e);
        any = true;
    }

    static synchronized void remove(PossessedBuildingEntity e) {
        CopyOnWriteArrayList<PossessedBuildingEntity> l = ACTIVE.get(e.level());
        if (l != null) {
            l.remove(e);
            // Empty lists are removed so that the map's emptiness alone decides the `any` flag on
            // the next line.
            if (l.isEmpty()) ACTIVE.remove(e.level());
        }
        any = !ACTIVE.isEmpty();
    }

    /**
     * Every live possessed building in this level.
     */
    public static List<PossessedBuildingEntity> in(Level level) {
        List<PossessedBuildingEntity> l = ACTIVE.get(level);
        // Returns the live registry list, not a copy; an iterator over it sees the contents as
        // they were when it was created.
        return l == null ? List.of() : l;
    }

    public static List<VoxelShape> append(Level level, @Nullable Entity source,
                                          AABB box, List<VoxelShape> original) {
        // Server players get no extra shapes from this hook or from collideTurned.
        if (!any || source instanceof ServerPlayer) return original;
        List<PossessedBuildingEntity> list = ACTIVE.get(level);
        if (list == null || list.isEmpty()) return original;
        List<VoxelShape> out = null;
        for (PossessedBuildingEntity b : list) {
            // The vehicle the source rides is skipped so a passenger doesn't collide with its own
            // mount.
            if (b == source || !b.hasBlockCollision() || ridesWith(source, b)) continue;
            HouseFrame f = b.frame();
            // Drifted frames don't line up with world blocks; collideTurned handles them instead.
            if (f.drifted || !f.gridBounds().intersects(box)) continue;
            // Copied lazily, so the caller's list is never changed and is returned as-is when no
            // building contributes.
            if (out == null) out = new ArrayList<>(original);
            b.collectShapes(box, f.gridOrigin(), out);
            b.collectHelmShapes(box, f, out);
        }
        return out == null ? original : out;
    }

    private static boolean ridesWith(@Nullable Entity source, PossessedBuildingEntity b) {
        return source != null && source.getVehicle() == b;
    }

    /**
     * A turned house doesn't line up with the world axes, so the move is resolved in the
     * house's grid frame instead, and only the resulting movement is turned back to the world.
     */
    public static Vec3 collideTurned(Entity e, Vec3 result) {
        // Passengers are skipped, as in ridesWith, because they move with their vehicle.
        if (!any || e instanceof ServerPlayer || e.isPassenger()) return result;
        List<PossessedBuildingEntity> list = ACTIVE.get(e.level());
        if (list == null || list.isEmpty()) return result;

        AABB box = e.getBoundingBox();
        double step = e.maxUpStep();
        Vec3 r = result;
        boolean changed = false;
        for (PossessedBuildingEntity b : list) {
            if (b == e || !b.hasBlockCollision()) continue;
            HouseFrame f = b.frame();
            if (!f.drifted) continue;
            // The box swept by the move, plus the rise a step needs.
            AABB swept = box.expandTowards(r).expandTowards(0, step, 0).inflate(1e-7);
            if (!f.worldBounds().intersects(swept)) continue;
            // Buildings are applied in turn, each to the move already adjusted by earlier ones;
            // collideInFrame returns the same instance when it changes nothing, which the identity
            // check relies on.
            Vec3 out = collideInFrame(e, b, f, box, r, step);
            if (out != r) {
                r = out;
                changed = true;
            }
        }
        if (!changed) return result;
        // Re-resolve the adjusted move against the world and the other buildings.
        AABB worldSwept = box.expandTowards(r);
        List<VoxelShape> colliders = append(e.level(), e,
                worldSwept, e.level().getEntityCollisions(e, worldSwept));
        // The move was only checked against drifted buildings, so it runs once more through
        // vanilla collision with world blocks, entity shapes and non-drifted buildings.
        return Entity.collideBoundingBox(e, r, box, e.level(), colliders);
    }

    private static Vec3 collideInFrame(Entity e, PossessedBuildingEntity b, HouseFrame f,
                                       AABB worldBox, Vec3 move, double step) {
        // Box and move are turned into the grid frame, where the house's blocks are axis-aligned
        // and vanilla-style collision applies.
        AABB g = f.boxToGrid(worldBox);
        Vec3 gm = f.dirToGrid(move);
        List<VoxelShape> shapes = new ArrayList<>();
        AABB reach = g.expandTowards(gm).expandTowards(0, step, 0).inflate(1e-7);
        b.collectShapes(reach, f.gridOrigin(), shapes);
        b.collectHelmShapes(reach, f, shapes);
        // Returning the same move instance tells collideTurned nothing changed.
        if (shapes.isEmpty()) return move;

        Vec3 res = collideWithShapes(gm, g, shapes);
        // Step-up, run inside the grid frame. It is tried only when something blocked
        // the horizontal move, and kept only if the result reaches further than plain
        // collision did.
        boolean xc = gm.x != res.x;
        boolean yc = gm.y != res.y;
        boolean zc = gm.z != res.z;
        // Landed this move: the fall was stopped by something below.
        boolean groundedAfter = yc && gm.y < 0.0;
        if (step > 0.0 && (groundedAfter || e.onGround()) && (xc || zc)) {
            // If the move landed, the step is tried from the box at rest on the ground, which is
            // res.y lower.
            AABB grounded = groundedAfter ? g.move(0.0, res.y, 0.0) : g;
            AABB stepBox = grounded.expandTowards(gm.x, step, gm.z);
            // When already on the ground, the box reaches a hair downward so the shapes underfoot
            // are included.
            if (!groundedAfter) stepBox = stepBox.expandTowards(0.0, -1.0E-5F, 0.0);
            List<VoxelShape> stepShapes = new ArrayList<>();
            b.collectShapes(stepBox.inflate(1e-7), f.gridOrigin(), stepShapes);
            b.collectHelmShapes(stepBox.inflate(1.0e-7), f, stepShapes);
            // A rise equal to the vertical result already found is skipped, since it would repeat
            // that collision.
            float skip = (float) res.y;
            // Heights come in ascending order, so the lowest rise that gets further sideways wins.
            for (float h : stepHeights(grounded, stepShapes, (float) step, skip)) {
                Vec3 s = collideWithShapes(new Vec3(gm.x, h, gm.z), grounded, stepShapes);
                if (s.horizontalDistanceSqr() > res.horizontalDistanceSqr()) {
                    // Express the stepped move relative to the original box, not the
                    // grounded one.
                    double toGround = g.minY - grounded.minY;
                    res = s.subtract(0.0, toGround, 0.0);
                    break;
                }
            }
        }
        // An unchanged move returns the caller's own instance, not a rotated copy.
        if (res.equals(gm)) return move;

        if (DEBUG) Fwip.LOGGER.info("[possessed] {} collided in a turned house: {} -> {}",
                e, move, f.dirToWorld(res));
        return f.dirToWorld(res);
    }

    /** Vanilla's axis-by-axis collision order, run against any shape list. */
    static Vec3 collideWithShapes(Vec3 movement, AABB box, List<VoxelShape> shapes) {
        if (shapes.isEmpty()) return movement;
        Vec3 resolved = Vec3.ZERO;
        // Each axis is resolved from the box already moved along the axes before it, so a block
        // stops only the axis that hits it.
        for (Direction.Axis axis : Direction.axisStepOrder(movement)) {
            double m = movement.get(axis);
            if (m == 0.0) continue;
            double c = Shapes.collide(axis, box.move(resolved), shapes, m);
            resolved = resolved.with(axis, c);
        }
        return resolved;
    }

    /**
     * Candidate step rises: each shape's Y coordinate relative to the bottom of the box,
     * from 0 up to {@code maxStep}, skipping {@code skip}, sorted ascending.
     */
    private static float[] stepHeights(AABB box, List<VoxelShape> shapes, float maxStep, float skip) {
        // The set drops heights repeated across shapes.
        FloatArraySet set = new FloatArraySet(4);
        for (VoxelShape shape : shapes) {
            DoubleListIterator iterator = shape.getCoords(Direction.Axis.Y).iterator();
            while (iterator.hasNext()) {
                double coord = iterator.nextDouble();
                float rel = (float) (coord - box.minY);
                if (rel < 0f || rel == skip) continue;
                // A shape's Y coordinates ascend, so once one is above maxStep the rest of that
                // shape's are too.
                if (rel > maxStep) break;
                set.add(rel);
            }
        }
        float[] sorted = set.toFloatArray();
        FloatArrays.unstableSort(sorted);
        return sorted;
    }

    /**
     * Whether b bears the box: against its blocks in the grid frame, or on the helm.
     */
    static boolean supports(PossessedBuildingEntity b, HouseFrame f, AABB worldBox, double window) {
        // Both checks take the box turned into the grid frame, so they can run for drifted frames.
        return b.supports(f.boxToGrid(worldBox), f.gridOrigin(), window)
                || b.helmSupports(f.boxToGrid(worldBox), f, window);
    }

    static @Nullable Vec3 pushOut(PossessedBuildingEntity b, HouseFrame f,
                                  AABB worldBox, Vec3 worldDelta) {
        Vec3 gp = b.pushOut(f.boxToGrid(worldBox), f.gridOrigin(), f.dirToGrid(worldDelta));
        // A null result means no push is needed; otherwise the grid-frame push is turned back to
        // world axes.
        return gp == null ? null : f.dirToWorld(gp);
    }

    static void carryAndPush(PossessedBuildingEntity b, HouseFrame before, HouseFrame after) {
        Vec3 pivotDelta = new Vec3(after.px - before.px, after.baseY - before.baseY, after.pz - before.pz);
        // The yaw the building turned between the two frames, passed to turnWith.
        final float dYaw = HouseFrame.turn(before, after);

        Level level = b.level();
        // The area covers the building at both positions plus a block, so entities at either spot
        // are found.
        AABB area = before.worldBounds().minmax(after.worldBounds()).inflate(1.0);
        List<Entity> movers = new ArrayList<>();
        if (level instanceof ServerLevel sl) {
            for (Entity e : sl.getEntities(b, area,
                    o -> !(o instanceof Player) && !o.isSpectator() && !o.noPhysics
                            && !o.isPassenger() && !(o instanceof PossessedBuildingEntity)
                            && !(o instanceof BlockAttachedEntity))) {
                movers.add(e);
            }
            for (ServerPlayer p : sl.players()) {
                if (p.isSpectator() || p.isPassenger()) continue;
                if (!p.getBoundingBox().intersects(area)) continue;
                AABB wide = p.getBoundingBox().inflate(0.5, 0, 0.5);
                // Players count only if a box widened by 0.5 sideways rests on the building in
                // either frame, within a 0.6 window.
                if (!supports(b, before, wide, 0.6) && !supports(b, after, wide, 0.6)) continue;
                // Server players are not moved here; they are only flagged as having something
                // below and noted as riders.
                p.verticalCollisionBelow = true;
                b.noteRider();
            }
        } else {
            // On the client only the local player is carried, from the holder PossessedClientHooks
            // supplies.
            Player local = PossessedClientHooks.localPlayer.get();
            if (local != null && !local.isSpectator() && !local.noPhysics
                    && !local.isPassenger() && local.getBoundingBox().intersects(area)) {
                movers.add(local);
            }
        }

        // Tiny moves and turns below these thresholds count as no movement, so nothing is carried.
        boolean moved = pivotDelta.lengthSqr() > 1e-8 || Math.abs(dYaw) > 1.0e-4f;
        for (Entity e : movers) {
            // Only entities resting on the building before the change, within 0.25, and not rising
            // at 0.2 or more are carried.
            if (moved && supports(b, before, e.getBoundingBox(), 0.25)
                    && e.getDeltaMovement().y < 0.2) {
                Vec3 target = HouseFrame.carry(before, after, e.position());
                Vec3 delta = target.subtract(e.position());
                var x0 = e.getX();
                // MoverType.SELF runs normal collision, so a carried entity can still be stopped
                // by the world.
                e.move(MoverType.SELF, delta);
                if (Math.abs(dYaw) > 1.0e-4f) {
                    turnWith(e, dYaw);
                }
                if (DEBUG) Fwip.LOGGER.info("[possessed] carried {} by {} (turn {}) -> moved {}", e, delta,
                        dYaw, (e.getX() - x0));
                b.noteRider();
            } else if (DEBUG && moved) {
                Fwip.LOGGER.info("[possessed] not carried {} supports={} dy={}", e,
                        supports(b, before, e.getBoundingBox(), 0.25), e.getDeltaMovement().y);
            }
            // The push is tested against the frame after the change and applies whether or not the
            // entity was carried.
            Vec3 push = pushOut(b, after, e.getBoundingBox(), pivotDelta);
            if (push != null) {
                e.move(MoverType.SELF, push);
                // An entity pushed up while falling loses its vertical speed, so it doesn't keep
                // falling into the building.
                if (push.y > 0 && e.getDeltaMovement().y < 0) {
                    e.setDeltaMovement(e.getDeltaMovement().multiply(1, 0, 1));
                }
            }
        }
    }

    /**
     * Body and head yaw turn with the building's, so a rider keeps the direction they had on it.
     */
    static void turnWith(Entity e, float dYaw) {
        // Each entity's yaw turns; living entities also turn body and head by the same amount.
        e.setYRot(e.getYRot() + dYaw);
        if (e instanceof LivingEntity l) {
            l.yBodyRot += dYaw;
            l.setYHeadRot(l.getYHeadRot() + dYaw);
        }
    }
}
