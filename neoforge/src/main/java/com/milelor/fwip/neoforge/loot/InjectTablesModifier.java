package com.milelor.fwip.neoforge.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.core.FwipCommon;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.common.loot.LootTableIdCondition;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Generic global loot modifier: every generated loot table is observed here at
 * application time and handed to the shared loot injection, which adds the
 * matching pool to the generated loot.
 */
public final class InjectTablesModifier extends LootModifier {

    /**
     * The codec holds only the conditions and priority that codecStart reads, so the modifier has
     * no settings of its own.
     */
    public static final MapCodec<InjectTablesModifier> CODEC = RecordCodecBuilder.mapCodec(inst ->
        codecStart(inst).apply(inst, InjectTablesModifier::new));

    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
        DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "fwip");

    static {
        // Runs once at class load. register(modBus) must still be called to attach SERIALIZERS to
        // the mod bus.
        SERIALIZERS.register("inject_tables", () -> CODEC);
    }

    /** Context currently being processed; guards doApply against re-entry for the same context. */
    private static final ThreadLocal<LootContext> ACTIVE = new ThreadLocal<>();

    public InjectTablesModifier(Optional<Holder<LootItemCondition>> conditions, int priority) {
        super(conditions, priority);
    }

    /** Registers the modifier type + codec on the mod bus. */
    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Unknown tables and re-entry for the context being processed pass through unchanged.
        Identifier queried = context.getQueriedLootTableId();
        // If onLootGenerated triggers this modifier again with the same context, the loot passes
        // through untouched, which stops endless recursion.
        if (LootTableIdCondition.UNKNOWN_LOOT_TABLE.equals(queried) || ACTIVE.get() == context) {
            return generatedLoot;
        }
        // The outer context is saved so that nested generation with a different context gets
        // handled and then restores the previous value. finally restores it even if injection
        // throws.
        LootContext outer = ACTIVE.get();
        ACTIVE.set(context);
        try {
            // Injection changes generatedLoot in place, so the same list is returned.
            FwipCommon.onLootGenerated(
                ResourceKey.create(Registries.LOOT_TABLE, queried), context, generatedLoot);
        } finally {
            ACTIVE.set(outer);
        }
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
