package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.entity.TemporaryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The registry of live scarecrow zones held by {@link ScarecrowDart}: planted
 * scarecrows, mobs carrying one, and players under the effect.
 *
 * <h3>What the registry does each tick</h3>
 * <ul>
 *   <li>follows each zone's center as it moves, dropping centers that were
 *       removed or died;</li>
 *   <li>every second tick, hands every affected mob inside a zone a
 *       {@link MindAi.Program} that says <em>walk out</em>, plus a small outward
 *       push, and retires the program once the mob has stayed out for a while.</li>
 * </ul>
 *
 * <p>Readers iterate a snapshot that is rebuilt only when the registry changes.
 */
public final class ScarecrowZones {

    private ScarecrowZones() {}

    public enum Kind {
        /** A planted scarecrow entity. Scares wild animals by default. */
        PLANTED,
        /** On a non-player mob hit by the dart. Keeps others away from the mob carrying it. */
        RIDER,
        /** On a player, for as long as the dart effect lasts. */
        PLAYER
    }

    /** One living zone. {@link #LIVE} keys are the entity itself (identity hashing). */
    public record Zone(Level level, Entity center, int centerId,
                       double x, double y, double z, double radius, Kind kind) {

        /** XZ containment — a zone is a column reaching {@code radius + 3} above and below its center. */
        boolean contains(double px, double py, double pz, double margin) {
            double dx = px - x, dz = pz - z, dy = py - y;
            double r = radius + margin;
            // The margin widens only the horizontal circle. The vertical limit stays radius + 3,
            // so radius 6 reaches 9 blocks above and below.
            return dx * dx + dz * dz <= r * r && Math.abs(dy) <= radius + 3.0;
        }
    }

    /** The authority, keyed by center entity. */
    private static final Map<Entity, Zone> LIVE = new IdentityHashMap<>();

    /** Unmodifiable copy of {@link #LIVE}'s zones, rebuilt on every change; what readers iterate. */
    private static volatile List<Zone> SNAPSHOT = List.of();

    private static final String PROGRAM = "fwip:scarecrow_avoid";

    /** Hooks the registry into the server's level tick, entity leave and server stop events. */
    static void init() {
        // One tick on the server loop, not one tick per hostile mob.
        FwipServerHooks.onLevelTick(ScarecrowZones::tick);
        // A center leaving its level (unload, dimension change) retires its ward.
        FwipServerHooks.onEntityLeave((entity, lvl) -> {
            if (LIVE.remove(entity) != null) rebuild();
        });
        // Static state outlives a server, so zones are cleared on stop.
        FwipServerHooks.onServerStopped(server -> {
            LIVE.clear();
            AVOIDERS.clear();
            SNAPSHOT = List.of();
        });
    }

    // ─── Membership ──────────────────────────────────────────────────────────────

    /**
     * Register {@code center} as a zone, replacing any zone it already has. The
     * ward is measured from the center's <em>current</em> position and is refreshed
     * as the center moves.
     */
    public static void put(Entity center, double radius, Kind kind) {
        // Replaces any zone this center already has, including its radius and kind.
        LIVE.put(center, new Zone(center.level(), center, center.getId(),
                center.getX(), center.getY(), center.getZ(), radius, kind));
        rebuild();
    }

    public static void remove(Entity center) {
        if (LIVE.remove(center) != null) rebuild();
    }

    public static boolean has(Entity center) { return LIVE.containsKey(center); }

    /** Read-only view of the current zones, for anything that wants to draw them. */
    public static List<Zone> zones() { return SNAPSHOT; }

    /**
     * A rebuild never mutates a list a reader already holds.
     */
    private static void rebuild() { SNAPSHOT = Collections.unmodifiableList(new ArrayList<>(LIVE.values())); }

    // ─── What a zone affects ─────────────────────────────────────────────────────

    /**
     * Whether {@code mob} walks away from {@code zone}.
     *
     * <ul>
     *   <li><b>Never its own center</b> — a rider carries the zone with it.</li>
     *   <li><b>Never a temporary entity</b>, such as another scarecrow.</li>
     *   <li><b>Never a boss.</b></li>
     *   <li>{@link Enemy Hostiles} always.</li>
     *   <li>Wild animals only if the zone's kind is configured to scare animals.</li>
     * </ul>
     */
    public static boolean affects(Zone zone, Mob mob) {
        // Also matched by entity id, so a different object carrying the center's id is not driven
        // off either.
        if (mob == zone.center() || mob.getId() == zone.centerId()) return false;

        if (mob instanceof TemporaryEntity) return false;

        if (DartHit.isBoss(mob)) return false;

        boolean hostile = mob instanceof Enemy;
        // && binds tighter than ||, so hostiles pass regardless of the animal setting.
        return hostile || ScarecrowDart.scaresAnimals(zone.kind()) && isWildAnimal(mob);
    }

    /**
     * An animal, water animal or ambient creature that is neither tamed nor leashed.
     */
    public static boolean isWildAnimal(Mob mob) {
        // Tamed animals, tamed horses and leashed mobs never count as wild.
        if (mob instanceof TamableAnimal tame && tame.isTame()) return false;
        if (mob instanceof AbstractHorse horse && horse.isTamed()) return false;
        if (mob.isLeashed()) return false;

        return mob instanceof Animal
                || mob instanceof WaterAnimal
                || mob instanceof AmbientCreature;
    }

    /**
     * Whether the block cell at {@code (x, y, z)} lies in a zone of {@code mob}'s
     * level that {@link #affects} it. {@code false} for a {@code null} mob.
     */
    public static boolean blocked(Mob mob, int x, int y, int z) {
        // A single volatile read. The loop keeps this list even if a rebuild swaps SNAPSHOT
        // meanwhile.
        List<Zone> zones = SNAPSHOT;
        if (zones.isEmpty() || mob == null) return false;
        for (Zone zone : zones) {
            if (zone.level() != mob.level()) continue;
            // Tested at the cell's horizontal center.
            if (zone.contains(x + 0.5, y, z + 0.5, 0) && affects(zone, mob)) return true;
        }
        return false;
    }

    // ─── The tick ────────────────────────────────────────────────────────────────

    private static void tick(ServerLevel level) {
        // Avoiders are still checked when no zones remain, so their programs are released after
        // the last zone goes away.
        if (LIVE.isEmpty() && AVOIDERS.isEmpty()) return;

        boolean changed = false;
        // This iterates a copy, because LIVE is modified inside the loop.
        for (var it = new ArrayList<>(LIVE.entrySet()).iterator(); it.hasNext(); ) {
            var entry = it.next();
            Entity center = entry.getKey();
            if (center.isRemoved() || !center.isAlive()) {
                LIVE.remove(center);
                changed = true;
                continue;
            }
            Zone z = entry.getValue();
            // A living center in this level carries its own ward: follow it.
            if (z.level() == level
                    && (center.getX() != z.x() || center.getY() != z.y() || center.getZ() != z.z())) {
                // Zones are immutable records, so following the center means replacing the entry.
                // The snapshot is rebuilt once, after the loop.
                LIVE.put(center, new Zone(level, center, center.getId(),
                        center.getX(), center.getY(), center.getZ(), z.radius(), z.kind()));
                changed = true;
            }

        }
        if (changed) rebuild();

        // Hostiles walk away over several ticks rather than being displaced at once;
        // refreshing them every second tick is enough for the walk.
        if (level.getGameTime() % 2 != 0) return;

        for (Zone zone : SNAPSHOT) {
            if (zone.level() != level) continue;
            Vec3 c = new Vec3(zone.x(), zone.y(), zone.z());
            // The search reaches half a block past the radius.
            for (Mob m : MindUtil.near(level, Mob.class, c, zone.radius() + 0.5,
                    x -> x.isAlive() && affects(zone, x))) {
                // Horizontal direction from the center; an exact overlap picks +X.
                Vec3 away = new Vec3(m.getX() - c.x, 0, m.getZ() - c.z);
                // Closer than 0.01 blocks to the center counts as an exact overlap.
                if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
                away = away.normalize();
                // The target lies two blocks past the edge: radius 6 gives a point 8 blocks from
                // the center.
                Vec3 out = c.add(away.scale(zone.radius() + 2.0));

                // Reuse the mob's program while it is still installed.
                Avoid prog = AVOIDERS.get(m);
                // A program that something else removed is reinstalled fresh.
                if (prog == null || !MindAi.has(m, PROGRAM)) {
                    prog = new Avoid();
                    AVOIDERS.put(m, prog);
                    MindAi.set(m, PROGRAM, prog);
                }
                // Keeps the mob's own height, since the zone's Y can differ by several blocks.
                prog.out = new Vec3(out.x, m.getY(), out.z);
                // Refreshed every second tick while the mob is in range, so the program lapses
                // about 10 ticks after the mob was last found.
                prog.until = level.getGameTime() + 10;

                // Small outward push on top of the walk-out program.
                m.setDeltaMovement(m.getDeltaMovement().add(away.scale(ScarecrowDart.nudge())));
            }
        }

        // Release programs for avoiders that were removed or have not been refreshed lately.
        long now = level.getGameTime();
        AVOIDERS.entrySet().removeIf(en -> {

            Mob m = en.getKey();
            // Avoiders in other levels are left for their own level's tick.
            if (m.level() != level) return false; // handled by its own level's tick
            // This sweep runs only on even game times, after the early return above. A program
            // last refreshed at tick t, with until t + 10, is released at t + 12.
            if (m.isRemoved() || now > en.getValue().until) {
                MindAi.clear(m, PROGRAM);
                return true;
            }
            return false;
        });
    }

    // Kept where the scan can retire a mob's program without asking the program
    // to know anything about the ward that moved it.
    private static final Map<Mob, Avoid> AVOIDERS = new IdentityHashMap<>();

    /** Walks the mob to a point outside the zone. */
    private static final class Avoid implements MindAi.Program {
        // Mutated in place each refresh.
        Vec3 out = Vec3.ZERO;
        long until;

        @Override public int priority() { return MindAi.P_ZONE; }
        /**
         * Speed is read on every move, so a config change applies to programs already running.
         */
        @Override public MindAi.Move move(Mob mob) { return MindAi.Move.direct(out, ScarecrowDart.walkOutSpeed()); }
    }

    /**
     * {@code true} if {@code mob} is standing inside a zone of its level that
     * {@link #affects} it.
     */
    public static boolean insideAffecting(Mob mob) {
        for (Zone zone : SNAPSHOT) {
            if (zone.level() == mob.level()
                    && zone.contains(mob.getX(), mob.getY(), mob.getZ(), 0)
                    && affects(zone, mob)) return true;
        }
        return false;
    }

    /** Whether {@code entity} is currently the center of a zone. */
    static boolean isCenter(LivingEntity entity) {
        return LIVE.containsKey(entity);
    }
}
