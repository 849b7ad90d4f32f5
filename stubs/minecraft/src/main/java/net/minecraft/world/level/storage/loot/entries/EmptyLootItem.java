// Stand-in for Minecraft's EmptyLootItem: only what this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** An entry that yields nothing (it takes up weight). */
public class EmptyLootItem extends LootPoolEntryContainer {
    public static final MapCodec<EmptyLootItem> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("weight", 1).forGetter(e -> e.weight),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(e -> e.conditions)
    ).apply(i, (w, c) -> new EmptyLootItem(w, c)));

    public EmptyLootItem(int weight, List<LootItemCondition> conditions) {
        // Functions are fixed empty and no quality is read here, while Minecraft's empty entry
        // takes both from its data.
        super(weight, conditions, List.of());
    }

    @Override
    protected String type() {
        return "minecraft:empty";
    }

    @Override
    public void createItemStack(Consumer<ItemStack> out, LootContext context) {
    }
}
