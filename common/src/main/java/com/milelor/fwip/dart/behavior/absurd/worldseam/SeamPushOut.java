package com.milelor.fwip.dart.behavior.absurd.worldseam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Clears the rift's cut volume: every loose entity whose box overlaps the given cells and sits in the gap is set
 * back on the kept side with a small push along the normal.
 *
 * <p>Only entities whose actual bounding box touches the cells are considered. Mounts are moved together with
 * their riders, as a unit, via the root vehicle. Hanging entities drop their item and are removed.</p>
 */
public final class SeamPushOut {
    /**
     * Extra distance past the plane, so the rearmost point of the box ends strictly on the kept
     * side.
     */
    private static final double CLEARANCE = 0.02;

    private SeamPushOut() {
    }

    /**
     * Returns the distinct root vehicles that were moved. Hanging entities removed along the way
     * are not in the list, and self is never in it.
     */
    public static List<Entity> pushOut(ServerLevel level, SeamGeometry g, double width, double depth, double front,
                                       Collection<BlockPos> cells, Entity self, double push) {
        List<Entity> moved = new ArrayList<>();
        if (cells.isEmpty()) {
            return moved;
        }
        AABB area = null;
        for (BlockPos c : cells) {
            // One box spanning all cells. It can cover blocks outside the set, and touches()
            // filters those out.
            area = area == null ? new AABB(c) : area.minmax(new AABB(c));
        }
        // The query is widened by 0.01 so boxes flush with the outer cell faces are still
        // returned.
        List<Entity> found = level.getEntities(self, area.inflate(0.01), e -> e.isAlive()
                && !(e instanceof Marker)
                && !(e instanceof WorldSeamEntity)
                && !(e instanceof SeamRiftEntity)
                && !(e instanceof Player p && p.isSpectator()));
        for (Entity e : found) {
            if (!touches(e.getBoundingBox(), cells) || !inGap(g, width, depth, front, e)) {
                continue;
            }
            if (e instanceof HangingEntity hanging) {
                hanging.dropItem(level, null);
                hanging.discard();
                continue;
            }
            Entity root = e.getRootVehicle();
            // Several riders of one mount lead to the same root, which is moved only once. A
            // failed placement is not recorded, so another rider of that root tries again.
            if (moved.contains(root) || !place(level, g, root, push)) {
                continue;
            }
            moved.add(root);
        }
        return moved;
    }

    /** The box, deflated a hair, against each cut cell. */
    static boolean touches(AABB box, Collection<BlockPos> cells) {
        // Shrinking by 1e-4 stops a box that only shares a face with a cell from counting as
        // overlap.
        AABB b = box.deflate(1.0e-4);
        for (BlockPos c : cells) {
            if (b.intersects(new AABB(c))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any of a 3x3x3 grid of sample points on this body's box lies behind the plane and inside the cut
     * volume (with a slightly widened width).
     */
    static boolean inGap(SeamGeometry g, double width, double depth, double front, Entity e) {
        AABB b = e.getBoundingBox();
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j <= 2; j++) {
                for (int k = 0; k <= 2; k++) {
                    Vec3 p = new Vec3(
                            b.minX + (b.maxX - b.minX) * i / 2.0,
                            b.minY + (b.maxY - b.minY) * j / 2.0,
                            b.minZ + (b.maxZ - b.minZ) * k / 2.0);
                    if (g.depthOf(p) < 0.0 && g.inCut(p, width + 0.25, depth, front)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean place(ServerLevel level, SeamGeometry g, Entity e, double push) {
        Vec3 n = g.normal();
        Vec3 feet = e.position();
        double w = e.getBbWidth() * 0.5;
        double h = e.getBbHeight();
        // How far the box reaches back behind its feet along the normal: the square footprint's half-extents for
        // the horizontal components, and the full height when the normal points downward.
        double reachBack = Math.abs(n.x) * w
                + Math.abs(n.z) * w
                + (n.y > 0 ? 0.0 : n.y < 0 ? h * -n.y : 0.0);
        double lowest = g.depthOf(feet) - reachBack;
        // Moves the feet along the normal until the rearmost point of the box is CLEARANCE ahead
        // of the plane. Example: normal (1,0,0) and width 0.6 give reachBack 0.3. Feet at depth
        // -0.5 give lowest -0.8, so the feet move 0.82 and end at depth 0.32.
        Vec3 out = feet.add(n.scale(Math.max(0.0, -lowest) + CLEARANCE));
        Vec3 spot = standing(level, g, e, out);
        if (spot != null) {
            move(e, spot, n.scale(push));
            return true;
        }
        // The direct spot is blocked: search rings of growing radius along and across the seam.
        Vec3 along = g.seamDir();
        Vec3 across = g.acrossDir();
        for (int r = 1; r <= 3; r++) {
            for (int i = -r; i <= r; i++) {
                for (int j = -r; j <= r; j++) {
                    // Keeps only the square ring at distance r, one block per step, giving 8, 16
                    // and 24 spots for r = 1 to 3.
                    if (Math.max(Math.abs(i), Math.abs(j)) != r) {
                        continue;
                    }
                    Vec3 base = out.add(along.scale(i)).add(across.scale(j));
                    Vec3 s = standing(level, g, e, base);
                    if (s != null) {
                        move(e, s, n.scale(push));
                        return true;
                    }
                }
            }
        }
        // Last resort: straight up until the box is clear, without a push.
        for (int dy = 1; dy <= 12; dy++) {
            Vec3 at = out.add(0.0, dy, 0.0);
            if (level.noCollision(e, e.getDimensions(e.getPose()).makeBoundingBox(at))) {
                move(e, at, Vec3.ZERO);
                return true;
            }
        }
        // Every candidate was blocked. The body stays where it was and is left out of the result.
        return false;
    }

    /**
     * Lifts a box of the body's own shape in quarter-block steps until it is clear, then, for bodies affected by
     * gravity, lowers it in sixteenth-block steps onto whatever supports it, without dropping behind a floor
     * plane. Returns null if no clear spot is found.
     */
    static Vec3 standing(ServerLevel level, SeamGeometry g, Entity e, Vec3 at) {
        EntityDimensions dims = e.getDimensions(e.getPose());
        Vec3 free = null;
        for (int i = 0; i <= 8; i++) {
            Vec3 c = at.add(0.0, i * 0.25, 0.0);
            if (level.noCollision(e, dims.makeBoundingBox(c))) {
                free = c;
                break;
            }
        }
        if (free == null) {
            return null;
        }
        if (e.isNoGravity() || e instanceof Player pl && pl.getAbilities().flying) {
            return free;
        }
        Vec3 standing = free;
        boolean floor = g.normal().y > 0.5;
        for (int i = 1; i <= 48; i++) {
            Vec3 c = free.add(0.0, -i * 0.0625, 0.0);
            if (!level.noCollision(e, dims.makeBoundingBox(c))) {
                return standing;
            }
            if (floor && g.depthOf(c) < 0.0) {
                return standing;
            }
            standing = c;
        }
        // No support found within the search range: keep the first clear spot.
        return free;
    }

    static void move(Entity e, Vec3 to, Vec3 nudge) {
        e.teleportTo(to.x, to.y, to.z);
        // Downward speed is dropped and upward speed kept. needsSync sends the new motion to
        // clients.
        e.setDeltaMovement(nudge.x, Math.max(0, e.getDeltaMovement().y), nudge.z);
        e.needsSync = true;
        e.resetFallDistance();
    }
}
