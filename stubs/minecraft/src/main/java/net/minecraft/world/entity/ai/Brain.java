// Stand-in for Minecraft's Brain: only what this mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** Holds memories (value plus optional time to live); no sensors or behaviours run. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<ExpirableValue<?>>> memories = new HashMap<>();

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return checkMemory(type, MemoryStatus.VALUE_PRESENT);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (memories.containsKey(type)) {
            memories.put(type, Optional.empty());
        }
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        setMemoryInternal(type, value);
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        setMemoryInternal(type, value.orElse(null));
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ttl) {
        setMemoryInternal(type, value, ttl);
    }

    private <U> void setMemoryInternal(MemoryModuleType<U> type, U value) {
        setMemoryInternal(type, value, Long.MAX_VALUE);
    }

    /**
     * Stores the value for any type, registered or not; Minecraft stores only registered memory
     * types and erases a value that is an empty collection.
     */
    private <U> void setMemoryInternal(MemoryModuleType<U> type, U value, long ttl) {
        memories.put(type, value == null ? Optional.empty() : Optional.of(new ExpirableValue<>(value, ttl)));
    }

    /**
     * An unregistered type gives an empty Optional here, where Minecraft throws
     * IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<ExpirableValue<?>> v = memories.get(type);
        return v == null ? Optional.empty() : v.map(e -> (U) e.value());
    }

    public <U> Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
        return getMemory(type);
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<ExpirableValue<?>> v = memories.get(type);
        return switch (status) {
            case VALUE_PRESENT -> v != null && v.isPresent();
            case VALUE_ABSENT -> v == null || v.isEmpty();
            case REGISTERED -> v != null;
        };
    }

    /** Counts each memory's time to live down and forgets the ones that ran out. */
    public void tick() {
        for (Map.Entry<MemoryModuleType<?>, Optional<ExpirableValue<?>>> e : memories.entrySet()) {
            e.getValue().ifPresent(v -> {
                if (v.ttl != Long.MAX_VALUE && --v.ttl <= 0) {
                    e.setValue(Optional.empty());
                }
            });
        }
    }

    private static final class ExpirableValue<T> {
        private final T value;
        private long ttl;

        ExpirableValue(T value, long ttl) {
            this.value = value;
            this.ttl = ttl;
        }

        T value() {
            return value;
        }
    }

    /** A brain with no memories registered runs nothing. */
    public boolean isBrainDead() {
        return memories.isEmpty();
    }
}
