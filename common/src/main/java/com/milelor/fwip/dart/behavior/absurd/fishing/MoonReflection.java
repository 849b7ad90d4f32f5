package com.milelor.fwip.dart.behavior.absurd.fishing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Geometry of the moon's reflection on water: where the moon is, where it appears reflected, which
 * water can reflect it, and how far a point lies from the reflection.
 *
 * <p>Pure functions; no state.</p>
 */
public final class MoonReflection {
    private MoonReflection() {}

    /** Surface height at {@code pos}: the fluid's own height, else the top of the block (1) when there is no fluid. */
    public static double surfaceY(Level level, BlockPos pos) {
        FluidState f = level.getFluidState(pos);
        // Without fluid this is the top of the block, 1.0 above its base, whatever the block is.
        return pos.getY() + (f.isEmpty() ? 1.0 : f.getHeight(level, pos));
    }

    /**
     * The unit vector <em>toward</em> the moon, derived from {@link FishingSky#moonAngle}, or null
     * outside dimensions with the overworld skybox.
     */
    public static @Nullable Vec3 moonDirection(Level level, Vec3 at) {
        if (level.dimensionType().skybox() != DimensionType.Skybox.OVERWORLD) return null;
        float deg = FishingSky.moonAngle(level, at);
        double a = Math.toRadians(deg);
        // Angle 0 points straight up (0, 1, 0); 90° gives (-1, 0, 0). The moon stays in the X–Y
        // plane, so z is always 0.
        return new Vec3(-Math.sin(a), Math.cos(a), 0.0);
    }

    /**
     * The moon direction, or null when it is not night, the moon is below {@code minElevationDeg},
     * it is a new moon and those do not count, or the rain level exceeds {@code rainLimit}.
     */
    public static @Nullable Vec3 visibleMoon(
            Level level, Vec3 at, double minElevationDeg, boolean newMoonCounts, double rainLimit) {
        if (!FishingSky.isNight(level, at)) return null;
        Vec3 toward = moonDirection(level, at);
        // For a unit vector, y is the sine of the elevation. Example: a 30° minimum needs y ≥ 0.5.
        if (toward == null || toward.y < Math.sin(Math.toRadians(minElevationDeg))) return null;
        if (!newMoonCounts && FishingSky.moonPhase(level, at) == MoonPhase.NEW_MOON) return null;
        // Rain is sampled at a partial tick of 1.0.
        if (level.getRainLevel(1.0F) > rainLimit) return null;
        return toward;
    }

    /**
     * The point on the plane {@code y = surface} where the moon in direction {@code toward} appears
     * reflected to {@code eye}. Null for a moon at or below the horizon, or an eye not above the surface.
     */
    public static @Nullable Vec3 reflectionPoint(Vec3 eye, double surface, Vec3 toward) {
        // The 1e-4 floor keeps the division below away from near-zero values.
        if (toward.y <= 1e-4 || eye.y <= surface) return null;
        // Example: eye at y 65, surface 62, toward.y 0.5 gives t = 6, so the point is offset
        // 6·toward.x and 6·toward.z horizontally.
        double t = (eye.y - surface) / toward.y; // parameter along eye + toward*t to reach the plane
        return new Vec3(eye.x + toward.x * t, surface, eye.z + toward.z * t);
    }

    /**
     * Whether {@code pos} is still water: a non-flowing water source with an empty, non-solid block
     * above it under open sky.
     */
    public static boolean isStillOpenWater(Level level, BlockPos pos) {
        if (!level.getBlockState(pos).is(Blocks.WATER)) return false;
        FluidState f = level.getFluidState(pos);
        if (!f.isSource() || !f.is(FluidTags.WATER)) return false;
        // Being a source is not enough; any flow vector at all rules it out.
        if (f.getFlow(level, pos).lengthSqr() > 1e-6) return false;
        BlockPos up = pos.above();
        if (!level.getFluidState(up).isEmpty()) return false;
        // Blocks above without collision pass, as long as they hold no fluid.
        if (!level.getBlockState(up).getCollisionShape(level, up).isEmpty()) return false;
        return FishingSky.openSky(level, up);
    }

    /** Horizontal distance from {@code p} to the reflection point. */
    public static double offReflection(Vec3 p, Vec3 reflection) {
        return Mth.length(p.x - reflection.x, p.z - reflection.z);
    }

    /** Only the top face counts, and only while the moon is above the horizon. */
    public static boolean facesMoon(Direction face, Vec3 toward) {
        return face == Direction.UP && toward.y > 0.0;
    }
}
