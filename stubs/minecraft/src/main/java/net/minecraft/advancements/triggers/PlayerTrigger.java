// Stand-in for Minecraft's PlayerTrigger: only what this mod calls.
package net.minecraft.advancements.triggers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** A trigger with no conditions: each firing counts, per player. */
public class PlayerTrigger implements CriterionTrigger<PlayerTrigger> {
    private final Map<UUID, Integer> fired = new HashMap<>();

    public void trigger(ServerPlayer player) {
        fired.merge(player.getUUID(), 1, Integer::sum);
    }

    public int timesTriggered(UUID player) {
        return fired.getOrDefault(player, 0);
    }
}
