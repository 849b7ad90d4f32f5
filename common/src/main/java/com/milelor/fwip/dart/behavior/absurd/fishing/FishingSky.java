package com.milelor.fwip.dart.behavior.absurd.fishing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The sky as the fishing dart sees it: day or night, where the moon stands, its phase, the cloud
 * height and whether a spot is under open sky. Each answer comes from the level unless an
 * {@link Override} covering the spot says otherwise; the newest covering override wins.
 */
public final class FishingSky {
    private FishingSky() {}

    /**
     * A local sky until {@code untilGameTime}. Each null part leaves that answer to the level.
     * With {@code openSky} the area counts as under open sky: only blocks inside the area can
     * cover a spot.
     */
    public record Override(AABB area, long untilGameTime, @Nullable Boolean day, @Nullable Float moonAngle,
                           @Nullable MoonPhase phase, @Nullable Float cloudHeight, boolean openSky) {}

    /** Pushed overrides, oldest first. */
    private static final List<Override> OVERRIDES = new ArrayList<>();

    public static void push(Override o) {
        synchronized (OVERRIDES) { OVERRIDES.add(o); }
    }

    public static void remove(Override o) {
        synchronized (OVERRIDES) { OVERRIDES.remove(o); }
    }

    /** The newest live override whose area holds {@code at}; expired ones are dropped on the way. */
    private static @Nullable Override at(Level level, Vec3 at, java.util.function.Predicate<Override> has) {
        long now = level.getGameTime();
        synchronized (OVERRIDES) {
            OVERRIDES.removeIf(o -> o.untilGameTime() < now);
            for (int i = OVERRIDES.size() - 1; i >= 0; i--) {
                Override o = OVERRIDES.get(i);
                if (o.area().contains(at) && has.test(o)) return o;
            }
        }
        return null;
    }

    public static boolean isDay(ServerLevel level, Vec3 at) {
        Override o = at(level, at, x -> x.day() != null);
        return o != null ? o.day() : !level.isDarkOutside();
    }

    public static boolean isNight(Level level, Vec3 at) {
        Override o = at(level, at, x -> x.day() != null);
        return o != null ? !o.day() : level.isDarkOutside();
    }

    /**
     * The moon's angle from straight up, in degrees: 0 overhead at midnight, ±90 on the horizon,
     * 180 below the world at noon. It turns once a day.
     */
    public static float moonAngle(Level level, Vec3 at) {
        Override o = at(level, at, x -> x.moonAngle() != null);
        if (o != null) return o.moonAngle();
        long t = Math.floorMod(level.getDayTime(), 24000L);
        // Midnight is tick 18000 of the day.
        return Mth.wrapDegrees((t - 18000L) / 24000.0F * 360.0F);
    }

    /** The phase of the moon: one step a day through the eight phases. */
    public static MoonPhase moonPhase(Level level, Vec3 at) {
        Override o = at(level, at, x -> x.phase() != null);
        if (o != null) return o.phase();
        MoonPhase[] phases = MoonPhase.values();
        return phases[(int) Math.floorMod(level.getDayTime() / 24000L, (long) phases.length)];
    }

    /** The height of the clouds above {@code at}. */
    public static double cloudHeight(Level level, Vec3 at) {
        Override o = at(level, at, x -> x.cloudHeight() != null);
        if (o != null) return o.cloudHeight();
        return level.environmentAttributes().getValue(EnvironmentAttributes.CLOUD_HEIGHT, BlockPos.containing(at));
    }

    /** Whether nothing above {@code pos} hides the sky. */
    public static boolean openSky(Level level, BlockPos pos) {
        Override o = at(level, Vec3.atCenterOf(pos), Override::openSky);
        if (o == null) return level.canSeeSky(pos);
        // Inside an open-sky area only the blocks of the area itself can cover the spot.
        for (BlockPos p = pos.above(); p.getY() <= Mth.floor(o.area().maxY); p = p.above()) {
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    || !level.getFluidState(p).isEmpty()) return false;
        }
        return true;
    }
}
