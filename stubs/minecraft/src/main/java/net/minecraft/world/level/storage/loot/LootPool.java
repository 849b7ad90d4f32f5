// Stand-in for Minecraft's LootPool: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

/** A number of rolls, each picking one weighted entry among those whose conditions pass, when the pool's pass. */
public class LootPool {
    public static final Codec<LootPool> CODEC = RecordCodecBuilder.create(i -> i.group(
            LootPoolEntryContainer.CODEC.listOf().fieldOf("entries").forGetter(p -> p.entries),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(p -> p.conditions),
            LootItemFunctions.ROOT_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(p -> p.functions),
            NumberProviders.CODEC.fieldOf("rolls").forGetter(p -> p.rolls),
            NumberProviders.CODEC.optionalFieldOf("bonus_rolls", ConstantValue.exactly(0.0F)).forGetter(p -> p.bonusRolls)
    ).apply(i, LootPool::new));

    private final List<LootPoolEntryContainer> entries;
    private final List<LootItemCondition> conditions;
    private final List<LootItemFunction> functions;
    private final NumberProvider rolls;
    private final NumberProvider bonusRolls;

    public LootPool(List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions,
            List<LootItemFunction> functions, NumberProvider rolls, NumberProvider bonusRolls) {
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
        this.functions = List.copyOf(functions);
        this.rolls = rolls;
        this.bonusRolls = bonusRolls;
    }

    public void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        for (LootItemCondition c : conditions) {
            if (!c.test(context)) {
                return;
            }
        }
        Consumer<ItemStack> withFunctions = stack -> {
            for (LootItemFunction f : functions) {
                stack = f.apply(stack, context);
            }
            out.accept(stack);
        };
        int n = rolls.getInt(context) + (int) Math.floor(bonusRolls.getFloat(context) * context.getLuck());
        for (int i = 0; i < n; i++) {
            addRandomItem(withFunctions, context);
        }
    }

    private void addRandomItem(Consumer<ItemStack> out, LootContext context) {
        List<LootPoolEntryContainer> open = new ArrayList<>();
        int total = 0;
        for (LootPoolEntryContainer e : entries) {
            // Each entry's weight is used as it stands, while in Minecraft an entry's weight also
            // gains its quality times the context's luck, and composite entries are first expanded
            // into their children.
            if (e.canRun(context) && e.getWeight() > 0) {
                open.add(e);
                total += e.getWeight();
            }
        }
        if (open.isEmpty()) {
            return;
        }
        if (open.size() == 1) {
            open.get(0).createItemStack(out, context);
            return;
        }
        int pick = context.getRandom().nextInt(total);
        for (LootPoolEntryContainer e : open) {
            pick -= e.getWeight();
            if (pick < 0) {
                e.createItemStack(out, context);
                return;
            }
        }
    }
}
