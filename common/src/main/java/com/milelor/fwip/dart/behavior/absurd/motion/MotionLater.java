package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.core.FwipServerHooks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Fire-later scheduler with tick counts as the API, for the things in this package that have to happen
 * a number of ticks after something else. It drives off {@link FwipServerHooks#onLevelTick} and is
 * cleared when the server stops.
 */
final class MotionLater {

    private MotionLater() {}

    private record Job(long at, Runnable run) {}

    /**
     * Jobs are kept per level instance, compared by identity.
     */
    private static final Map<ServerLevel, List<Job>> JOBS = new IdentityHashMap<>();

    static void init() {
        FwipServerHooks.onLevelTick(MotionLater::tick);
        // Clearing on stop stops levels of a stopped server from being held along with their jobs.
        FwipServerHooks.onServerStopped(s -> JOBS.clear());
    }

    /** {@code job} goes off {@code ticks} game ticks from now (at least one), in {@code level}. */
    static void run(ServerLevel level, int ticks, Runnable job) {
        JOBS.computeIfAbsent(level, l -> new ArrayList<>())
                .add(new Job(level.getGameTime() + Math.max(1, ticks), job));
    }

    private static void tick(ServerLevel level) {
        List<Job> jobs = JOBS.get(level);
        if (jobs == null || jobs.isEmpty()) return;
        long now = level.getGameTime();
        // Collect the due jobs first and run them afterwards, so a job may schedule another one.
        List<Job> due = null;
        // Walking backwards lets `remove(i)` work without skipping the next element.
        for (int i = jobs.size() - 1; i >= 0; i--) {
            if (jobs.get(i).at() <= now) {
                if (due == null) {
                    due = new ArrayList<>();
                }
                // Due jobs leave the list before any of them run. A job scheduled while running
                // gets `at` ≥ now + 1, so it waits for a later tick.
                due.add(jobs.remove(i));
            }
        }
        if (due != null) {
            // `due` was filled last-to-first, so reading it backwards runs jobs in the order they
            // were scheduled.
            for (int i = due.size() - 1; i >= 0; i--) {
                due.get(i).run().run();
            }
        }
    }
}
