package com.milelor.fwip.loot;

import com.mojang.serialization.MapCodec;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/**
 * Loot integration: the random-special-dart loot function, plus injection —
 * each generated loot table outside fwip also rolls its fwip inject table, if
 * one exists, appending the results to the drops.
 */
public final class FwipLoot {

    private FwipLoot() {}

    public static final RegistryEntry<MapCodec<? extends LootItemFunction>, MapCodec<RandomSpecialDartFunction>> RANDOM_SPECIAL_DART =
            Reg.of(Registries.LOOT_FUNCTION_TYPE, "random_special_dart",
                    () -> RandomSpecialDartFunction.CODEC);

    public static void init() {
        FwipServerHooks.onLootGenerated(FwipLoot::inject);
    }

    /** The fwip inject table for a loot table: {@code inject/<path>} for
     *  minecraft tables, {@code inject/<namespace>/<path>} otherwise. */
    public static net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>
            injectTableFor(net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table) {
        // memoised so the key is not rebuilt on every roll
        return INJECT_KEYS.computeIfAbsent(table, t -> {
            net.minecraft.resources.Identifier id = t.identifier();
            // minecraft:chests/x maps to Fwip.id("inject/chests/x"), and other:chests/x maps to
            // Fwip.id("inject/other/chests/x").
            String ns = id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "/" + id.getPath();
            return net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.LOOT_TABLE,
                    Fwip.id("inject/" + ns));
        });
    }

    /**
     * Entries are never removed; it holds one per distinct table rolled.
     */
    private static final Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>>
            INJECT_KEYS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Rolls the inject table of a generated non-fwip table, when loot is on and
     *  the inject table exists, appending its items to the drops. */
    private static void inject(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table,
            net.minecraft.world.level.storage.loot.LootContext ctx, java.util.List<net.minecraft.world.item.ItemStack> drops) {
        // Injection is skipped entirely while the loot option is off.
        if (!CoreValues.General.LOOT.on()) return;
        // Tables in the fwip namespace never get an inject roll.
        if (table.identifier().getNamespace().equals("fwip")) return;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> inject = injectTableFor(table);
        // No inject table means no extra drops. The splitter breaks oversized results into
        // max-size stacks before adding them.
        ctx.getResolver().get(inject).ifPresent(holder -> holder.value()
                .getRandomItemsRaw(ctx, net.minecraft.world.level.storage.loot.LootTable.createStackSplitter(
                        ctx.getLevel(), drops::add)));
    }
}
