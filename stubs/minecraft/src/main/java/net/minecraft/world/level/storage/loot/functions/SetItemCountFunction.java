// Stand-in for Minecraft's SetItemCountFunction: only what this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

/** Sets (or adds to) the stack's count, when its conditions pass. */
public record SetItemCountFunction(List<LootItemCondition> conditions, NumberProvider count, boolean add)
        implements LootItemFunction {
    public static final MapCodec<SetItemCountFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(SetItemCountFunction::conditions),
            NumberProviders.CODEC.fieldOf("count").forGetter(SetItemCountFunction::count),
            Codec.BOOL.optionalFieldOf("add", false).forGetter(SetItemCountFunction::add)
    ).apply(i, SetItemCountFunction::new));

    @Override
    public MapCodec<SetItemCountFunction> codec() {
        return CODEC;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        for (LootItemCondition c : conditions) {
            if (!c.test(context)) {
                return stack;
            }
        }
        int n = count.getInt(context);
        stack.setCount(Math.clamp((long) (add ? stack.getCount() + n : n), 0, stack.getMaxStackSize() * 64));
        return stack;
    }
}
