// Stand-in for Forge's IGlobalLootModifier: only what this mod calls.
package net.minecraftforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.registries.ForgeRegistries;

/** Changes the loot every table generates; read from data through its codec. */
public interface IGlobalLootModifier {
    /** A modifier as data: its "type" (a registered serializer) and that codec's fields. */
    Codec<IGlobalLootModifier> DIRECT_CODEC = ForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.byNameCodec()
            .dispatch("type", IGlobalLootModifier::codec, codec -> codec);

    ObjectArrayList<ItemStack> apply(LootTable table, ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
