/*
 * Runs callbacks a set number of game ticks later on a given server level. Pending tasks sit in
 * one list per level; the level tick hook pulls out every task whose due time has come and runs
 * it, and stopping the server discards all pending tasks. Tasks only fire once init has subscribed
 * these hooks.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public final class Later {
    private Later() {
    }

    private record Task(long due, Runnable run) {
    }

    /**
     * Keyed by level identity; a level's list stays in the map even after it empties.
     */
    private static final Map<ServerLevel, List<Task>> TASKS = new IdentityHashMap<>();

    /** Subscribes the level tick that fires due tasks and drops all tasks when the server stops. */
    static void init() {
        FwipServerHooks.onLevelTick(Later::tick);
        FwipServerHooks.onServerStopped(s -> TASKS.clear());
    }

    /** Runs [r] after [ticks] game ticks — immediately when [ticks] is not positive. */
    public static void run(ServerLevel level, int ticks, Runnable r) {
        if (ticks <= 0) {
            r.run();
            return;
        }
        // Example: at game time 100 with ticks 20 the task is due at 120 and runs on the first
        // tick of this level where game time is at least 120.
        TASKS.computeIfAbsent(level, k -> new ArrayList<>()).add(new Task(level.getGameTime() + ticks, r));
    }

    private static void tick(ServerLevel level) {
        List<Task> list = TASKS.get(level);
        if (list == null || list.isEmpty()) return;
        long now = level.getGameTime();
        List<Task> due = null;
        // Walking backward lets remove(i) run without shifting entries not yet visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            Task t = list.get(i);
            if (t.due() <= now) {
                if (due == null) due = new ArrayList<>();
                due.add(t);
                list.remove(i);
            }
        }
        if (due == null) return;
        // due was filled in reverse, so walking it backward runs tasks in the order they were
        // added.
        for (int i = due.size() - 1; i >= 0; i--) {
            try {
                due.get(i).run().run();
            } catch (RuntimeException ex) {
                // A failing task is logged and the remaining due tasks still run.
                Fwip.LOGGER.warn("Fwip: a delayed AbsurdSouls task failed", ex);
            }
        }
    }
}
