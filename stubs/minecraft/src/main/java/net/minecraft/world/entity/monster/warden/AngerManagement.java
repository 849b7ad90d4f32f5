// Stand-in for Minecraft's AngerManagement: only what this mod calls.
package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.Entity;

/** How angry a warden is at each entity, capped at 150 and cooling down by one each tick. */
public class AngerManagement {
    public static final int MAX_ANGER = 150;
    private final Map<UUID, Integer> anger = new HashMap<>();

    public int increaseAnger(Entity entity, int amount) {
        return anger.merge(entity.getUUID(), amount, (a, b) -> Math.min(MAX_ANGER, a + b));
    }

    public int getActiveAnger(Entity entity) {
        return entity == null ? 0 : anger.getOrDefault(entity.getUUID(), 0);
    }

    public void tick() {
        anger.replaceAll((k, v) -> v - 1);
        anger.values().removeIf(v -> v <= 0);
    }
}
