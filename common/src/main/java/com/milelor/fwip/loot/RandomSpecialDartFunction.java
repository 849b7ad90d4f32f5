package com.milelor.fwip.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/**
 * Loot function replacing the stack with a random dart type drawn from the
 * enabled, registered dart types, keeping the stack's count (at least 1);
 * {@code EMPTY} when no type is available.
 */
public record RandomSpecialDartFunction(boolean includeAbsurd) implements LootItemFunction {

    /**
     * include_absurd defaults to false when absent.
     */
    public static final MapCodec<RandomSpecialDartFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("include_absurd", false).forGetter(RandomSpecialDartFunction::includeAbsurd))
            .apply(i, RandomSpecialDartFunction::new));

    @Override
    public MapCodec<? extends LootItemFunction> codec() {
        return CODEC;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        // No extra narrowing beyond the config and enable filters.
        DartType pick = pick(context.getLevel(), includeAbsurd, t -> true);
        if (pick == null) return ItemStack.EMPTY;   // no dart type available
        // Only the count survives from the input stack; a count of 0 becomes 1.
        return new ItemStack(FwipItems.dart(pick), Math.max(1, stack.getCount()));
    }

    /**
     * Uniform pick from the enabled dart types that have an item, narrowed
     * further by {@code allowed}. Plain joins the pool only with
     * {@code plain_in_random}; absurd types only when {@code includeAbsurd} or
     * {@code absurd_in_random}. {@code null} when nothing is left.
     */
    public static @org.jspecify.annotations.Nullable DartType pick(net.minecraft.server.level.ServerLevel level,
            boolean includeAbsurd, java.util.function.Predicate<DartType> allowed) {
        // Filters in order: plain gate, absurd gate, enabled behavior, registered item, then the
        // caller's predicate.
        java.util.List<DartType> pool = DartTypes.all().stream()
                .filter(t -> (t != DartTypes.PLAIN || com.milelor.fwip.config.SystemValues.Loot.PLAIN_IN_RANDOM.on())
                        && (includeAbsurd || !t.isAbsurd() || com.milelor.fwip.config.SystemValues.Loot.ABSURD_IN_RANDOM.on())
                        && DartBehaviors.isEnabled(t)
                        && com.milelor.fwip.registry.FwipItems.hasItem(t))
                .filter(allowed).toList();
        if (pool.isEmpty()) return null;
        // Each pool entry is equally likely, so five types give 20% each.
        return pool.get(com.milelor.fwip.util.FwipRandom.get(level).nextInt(pool.size()));
    }
}
