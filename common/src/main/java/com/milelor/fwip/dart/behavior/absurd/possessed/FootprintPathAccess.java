/*
 * Lets other packages run the footprint A* search: calls FootprintPath.find with the same
 * arguments and copies its points and reached flag into a public record.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Public bridge to the package-private {@link FootprintPath} search and its result type. */
public final class FootprintPathAccess {
    private FootprintPathAccess() {}

    public record Result(List<Vec3> points, boolean reached) {}

    public static Result find(ServerLevel level, int w, int d, double height, BlockPos corner, double feetY,
            Vec3 goal, double reach, int maxNodes, double wadeDepth) {
        FootprintPath.Result r = FootprintPath.find(level, w, d, height, corner, feetY, goal, reach, maxNodes,
                wadeDepth);
        // An empty list with reached false means no visited cell ended closer to the goal than the
        // start.
        return new Result(r.points(), r.reached());
    }
}
