// Stand-in for Minecraft's Criterion: only what this mod calls.
package net.minecraft.advancements;

import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.core.registries.BuiltInRegistries;

/** One criterion of an advancement: a trigger and the instance (its "conditions") it must match. */
public record Criterion<T>(CriterionTrigger<T> trigger, T triggerInstance) {
    /** {"trigger": id, "conditions": {...}}; without conditions the instance is read from an empty map. */
    public static final Codec<Criterion<?>> CODEC = BuiltInRegistries.TRIGGER_TYPE.byNameCodec()
            .dispatch("trigger", Criterion::trigger, Criterion::criterionCodec);

    private static <T> MapCodec<Criterion<T>> criterionCodec(CriterionTrigger<T> trigger) {
        return new MapCodec<>() {
            @Override
            public <O> DataResult<Criterion<T>> decode(DynamicOps<O> ops, Map<String, O> input) {
                O conditions = input.containsKey("conditions") ? input.get("conditions") : ops.createMap(Map.of());
                return trigger.codec().parse(ops, conditions).map(instance -> new Criterion<>(trigger, instance));
            }

            @Override
            public <O> DataResult<Map<String, O>> encode(Criterion<T> criterion, DynamicOps<O> ops, Map<String, O> prefix) {
                return trigger.codec().encodeStart(ops, criterion.triggerInstance()).map(conditions -> {
                    prefix.put("conditions", conditions);
                    return prefix;
                });
            }
        };
    }
}
