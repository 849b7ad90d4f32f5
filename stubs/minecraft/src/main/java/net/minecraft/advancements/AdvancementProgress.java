// Stand-in for Minecraft's AdvancementProgress: only what this mod calls.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A player's progress on one advancement: the criteria done, and whether that meets its requirements. */
public class AdvancementProgress {
    private final Set<String> obtained = new LinkedHashSet<>();
    private List<List<String>> requirements = List.of();

    /** Takes the advancement's requirements (as loaded). */
    public void update(List<List<String>> requirements) {
        this.requirements = requirements;
    }

    /** Every requirement group has a criterion done (an advancement without requirements is never done). */
    public boolean isDone() {
        return !requirements.isEmpty()
                && requirements.stream().allMatch(group -> group.stream().anyMatch(obtained::contains));
    }

    public boolean isCriterionDone(String criterion) {
        return obtained.contains(criterion);
    }

    /** Marks the criterion done; false when it was already. */
    public boolean grantProgress(String criterion) {
        return obtained.add(criterion);
    }
}
