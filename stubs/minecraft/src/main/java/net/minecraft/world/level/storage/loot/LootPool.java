// Stand-in for Minecraft's LootPool: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A number of rolls, each picking one weighted entry, when the pool's conditions pass. */
public class LootPool {
    private final List<Entry> entries;
    private final int minRolls;
    private final int maxRolls;
    private final List<LootItemCondition> conditions;
    private final List<LootItemFunction> functions;

    /** One weighted result. */
    public record Entry(ItemStack stack, int weight) {
    }

    public LootPool(List<Entry> entries, int minRolls, int maxRolls, List<LootItemCondition> conditions,
            List<LootItemFunction> functions) {
        this.entries = List.copyOf(entries);
        this.minRolls = minRolls;
        this.maxRolls = maxRolls;
        this.conditions = List.copyOf(conditions);
        this.functions = List.copyOf(functions);
    }

    public void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        for (LootItemCondition c : conditions) {
            if (!c.test(context)) {
                return;
            }
        }
        int total = entries.stream().mapToInt(Entry::weight).sum();
        if (total <= 0) {
            return;
        }
        int rolls = minRolls + (maxRolls > minRolls ? context.getRandom().nextInt(maxRolls - minRolls + 1) : 0);
        for (int i = 0; i < rolls; i++) {
            int pick = context.getRandom().nextInt(total);
            for (Entry e : entries) {
                pick -= e.weight();
                if (pick < 0) {
                    ItemStack stack = e.stack().copy();
                    for (LootItemFunction f : functions) {
                        stack = f.apply(stack, context);
                    }
                    out.accept(stack);
                    break;
                }
            }
        }
    }
}
