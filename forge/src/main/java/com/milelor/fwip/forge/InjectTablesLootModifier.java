/*
 * Hands the loot generated for any table to FwipCommon.onLootGenerated, keyed by the table's
 * resource key. register adds the codec to Forge's global loot modifier serializer registry under
 * this ID. Through that codec, data-driven modifier entries construct instances with their
 * conditions.
 */
package com.milelor.fwip.forge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipCommon;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Global loot modifier that hands generated loot to the common
 * {@link FwipCommon#onLootGenerated} hub, keyed by the loot table id.
 */
public final class InjectTablesLootModifier extends LootModifier {

    public static final Identifier ID = Fwip.id("inject_tables");

    /**
     * The codec carries only the base LootModifier conditions, since codecStart supplies them and
     * the constructor takes nothing else.
     */
    public static final MapCodec<InjectTablesLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst ->
            codecStart(inst).apply(inst, InjectTablesLootModifier::new));

    private InjectTablesLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    /** Register this modifier's serializer codec under {@code fwip:inject_tables}. */
    static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, ID, () -> CODEC);
    }

    protected ObjectArrayList<ItemStack> doApply(LootTable table, ObjectArrayList<ItemStack> generatedLoot,
            LootContext context) {
        // Use the table's id; fall back to the context's queried id if absent.
        Identifier id = table.getLootTableId();
        // When the table has no id, the context's queried id is used instead. If both are null,
        // the hub is skipped and the loot passes through unchanged.
        if (id == null) {
            id = context.getQueriedLootTableId();
        }
        if (id != null) {
            FwipCommon.onLootGenerated(ResourceKey.create(Registries.LOOT_TABLE, id), context, generatedLoot);
        }

        // The same list instance is returned, so the only changes that reach the result are ones
        // the hub made to generatedLoot in place.
        return generatedLoot;
    }

    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
