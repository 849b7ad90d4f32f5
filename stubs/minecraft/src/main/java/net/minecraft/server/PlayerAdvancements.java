// Stand-in for Minecraft's PlayerAdvancements: only what this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

/** One player's progress on each advancement. */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    public boolean award(AdvancementHolder advancement) {
        AdvancementProgress p = getOrStartProgress(advancement);
        if (p.isDone()) return false;
        p.grant();
        return true;
    }
}
