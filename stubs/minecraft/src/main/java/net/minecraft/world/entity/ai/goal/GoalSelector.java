// Stand-in for Minecraft's GoalSelector: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        // The same goal added twice gives two entries here, because this stub's WrappedGoal keeps
        // identity equality, while Minecraft's WrappedGoal compares by the wrapped goal, so its
        // set keeps one.
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.getGoal() == goal) {
                w.stop();
                availableGoals.remove(w);
            }
        }
        lockedFlags.values().removeIf(w -> w.getGoal() == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (filter.test(w.getGoal())) {
                removeGoal(w.getGoal());
            }
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    /** Stops goals that may not go on, then starts usable ones in priority order, then ticks the running ones. */
    public void tick() {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() && !w.canContinueToUse()) {
                w.stop();
                lockedFlags.values().remove(w);
            }
        }
        availableGoals.stream().sorted((a, b) -> Integer.compare(a.getPriority(), b.getPriority())).toList().forEach(w -> {
            if (!w.isRunning() && canTake(w) && w.canUse()) {
                for (Goal.Flag f : w.getFlags()) {
                    WrappedGoal old = lockedFlags.get(f);
                    if (old != null && old != w) {
                        old.stop();
                    }
                    lockedFlags.put(f, w);
                }
                w.start();
            }
        });
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning()) {
                w.tick();
            }
        }
    }

    private boolean canTake(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) {
            WrappedGoal holder = lockedFlags.get(f);
            if (holder != null && holder.isRunning() && (holder.getPriority() <= w.getPriority() || !holder.isInterruptable())) {
                return false;
            }
        }
        return true;
    }
}
