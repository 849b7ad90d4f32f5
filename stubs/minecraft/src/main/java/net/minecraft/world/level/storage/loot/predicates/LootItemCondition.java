// Stand-in for Minecraft's LootItemCondition: only what this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot roll must pass; written as {"condition": type, ...fields}. */
public interface LootItemCondition extends Predicate<LootContext> {
    /** The condition types known by id. */
    Map<Identifier, MapCodec<? extends LootItemCondition>> TYPES = new LinkedHashMap<>(Map.of(
            Identifier.withDefaultNamespace("random_chance"), LootItemRandomChanceCondition.CODEC,
            Identifier.withDefaultNamespace("survives_explosion"), ExplosionCondition.CODEC));

    /**
     * Only the two ids in TYPES decode; others, such as match_tool or inverted, give an error in
     * this stub, unlike Minecraft, which registers them.
     */
    Codec<LootItemCondition> DIRECT_CODEC = Identifier.CODEC.dispatch("condition",
            c -> TYPES.entrySet().stream().filter(e -> e.getValue() == c.codec()).map(Map.Entry::getKey)
                    .findFirst().orElseThrow(() -> new IllegalStateException("Unregistered condition type " + c)),
            id -> TYPES.containsKey(id) ? TYPES.get(id) : unknown(id));

    /**
     * Only inline conditions are read, unlike Minecraft, whose codec also takes a predicate id
     * from data files.
     */
    Codec<Holder<LootItemCondition>> CODEC = DIRECT_CODEC.xmap(Holder::direct, Holder::value);

    MapCodec<? extends LootItemCondition> codec();

    private static MapCodec<LootItemCondition> unknown(Identifier id) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<LootItemCondition> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.error(() -> "Unknown loot condition type " + id);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(LootItemCondition input, DynamicOps<T> ops, Map<String, T> prefix) {
                return DataResult.error(() -> "Unknown loot condition type " + id);
            }
        };
    }
}
