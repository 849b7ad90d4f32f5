// Stand-in for Minecraft's LootPoolEntryContainer: only what this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** One weighted choice of a pool: what it yields, when it may be picked, and how its stacks are changed. */
public abstract class LootPoolEntryContainer {
    /** An entry as data: {"type": "minecraft:item"|"minecraft:empty", "weight", "conditions", "functions", ...}. */
    public static final Codec<LootPoolEntryContainer> CODEC = Codec.STRING.<LootPoolEntryContainer>dispatch("type",
            LootPoolEntryContainer::type, LootPoolEntryContainer::codecOf);

    protected final int weight;
    protected final List<LootItemCondition> conditions;
    protected final List<LootItemFunction> functions;

    protected LootPoolEntryContainer(int weight, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        this.weight = weight;
        this.conditions = List.copyOf(conditions);
        this.functions = List.copyOf(functions);
    }

    private static MapCodec<? extends LootPoolEntryContainer> codecOf(String type) {
        String id = type.contains(":") ? type : "minecraft:" + type;
        // Only "minecraft:item" and "minecraft:empty" decode here, and any other type, such as
        // "minecraft:tag" or "minecraft:alternatives", gives an error in this stub, unlike
        // Minecraft, which registers those entry types.
        return switch (id) {
            case "minecraft:item" -> LootItem.MAP_CODEC;
            case "minecraft:empty" -> EmptyLootItem.MAP_CODEC;
            default -> new MapCodec<LootPoolEntryContainer>() {
                @Override
                public <T> DataResult<LootPoolEntryContainer> decode(DynamicOps<T> ops, Map<String, T> input) {
                    return DataResult.error(() -> "Unknown loot entry type " + type);
                }

                @Override
                public <T> DataResult<Map<String, T>> encode(LootPoolEntryContainer input, DynamicOps<T> ops,
                        Map<String, T> prefix) {
                    return DataResult.error(() -> "Unknown loot entry type " + type);
                }
            };
        };
    }

    protected abstract String type();

    public int getWeight() {
        return weight;
    }

    public List<LootItemCondition> conditions() {
        return conditions;
    }

    public List<LootItemFunction> functions() {
        return functions;
    }

    public boolean canRun(LootContext context) {
        for (LootItemCondition c : conditions) {
            if (!c.test(context)) {
                return false;
            }
        }
        return true;
    }

    /** Hands the entry's stacks, changed by its functions, to {@code out}. */
    public abstract void createItemStack(Consumer<ItemStack> out, LootContext context);

    protected ItemStack applyFunctions(ItemStack stack, LootContext context) {
        for (LootItemFunction f : functions) {
            stack = f.apply(stack, context);
        }
        return stack;
    }
}
