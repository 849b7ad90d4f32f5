// Stand-in for Minecraft's GossipContainer: only what this mod calls.
package net.minecraft.world.entity.ai.gossip;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** What a villager has heard about each entity: a value per gossip type. */
public class GossipContainer {
    private final Map<UUID, EnumMap<GossipType, Integer>> gossips = new HashMap<>();

    public void add(UUID target, GossipType type, int value) {
        EnumMap<GossipType, Integer> m = gossips.computeIfAbsent(target, k -> new EnumMap<>(GossipType.class));
        m.merge(type, value, Integer::sum);
    }

    public void remove(UUID target, GossipType type) {
        EnumMap<GossipType, Integer> m = gossips.get(target);
        if (m != null) {
            m.remove(type);
        }
    }

    public void remove(GossipType type) {
        for (EnumMap<GossipType, Integer> m : gossips.values()) {
            m.remove(type);
        }
    }

    /** The sum of value times weight over the gossip types the filter accepts. */
    public int getReputation(UUID target, Predicate<GossipType> filter) {
        EnumMap<GossipType, Integer> m = gossips.get(target);
        if (m == null) {
            return 0;
        }
        int sum = 0;
        for (Map.Entry<GossipType, Integer> e : m.entrySet()) {
            if (filter.test(e.getKey())) {
                sum += e.getValue() * e.getKey().weight;
            }
        }
        return sum;
    }
}
