// Stand-in for Minecraft's LootTable: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;

/** Pools rolled in order, then the table's functions applied to every stack. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of(), List.of());

    /** A table as data: {"type": param set, "pools": [...], "functions": [...], "random_sequence": id}. */
    public static final Codec<LootTable> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("type", "minecraft:generic").forGetter(t -> t.paramSet),
            LootPool.CODEC.listOf().optionalFieldOf("pools", List.of()).forGetter(t -> t.pools),
            LootItemFunctions.ROOT_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(t -> t.functions),
            Identifier.CODEC.optionalFieldOf("random_sequence").forGetter(t -> java.util.Optional.empty())
    ).apply(i, (type, pools, functions, sequence) -> new LootTable(type, pools, functions)));

    private final String paramSet;
    private final List<LootPool> pools;
    private final List<LootItemFunction> functions;

    public LootTable(List<LootPool> pools, List<LootItemFunction> functions) {
        this("minecraft:generic", pools, functions);
    }

    public LootTable(String paramSet, List<LootPool> pools, List<LootItemFunction> functions) {
        this.paramSet = paramSet;
        this.pools = new ArrayList<>(pools);
        this.functions = List.copyOf(functions);
    }

    /** The kind of roll the table is for ("minecraft:chest", "minecraft:block", ...). */
    public String getParamSet() {
        return paramSet;
    }

    private Identifier lootTableId;

    /** The id the table was loaded under (null until set). */
    public Identifier getLootTableId() {
        return lootTableId;
    }

    public void setLootTableId(Identifier id) {
        this.lootTableId = id;
    }

    public static Builder lootTable() {
        return new Builder();
    }

    public List<LootPool> pools() {
        return pools;
    }

    public void addPool(LootPool pool) {
        if (this == EMPTY) {
            throw new UnsupportedOperationException("The empty loot table takes no pools");
        }
        pools.add(pool);
    }

    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> out) {
        Consumer<ItemStack> withFunctions = stack -> {
            for (LootItemFunction f : functions) {
                stack = f.apply(stack, context);
            }
            out.accept(stack);
        };
        for (LootPool pool : pools) {
            pool.addRandomItems(withFunctions, context);
        }
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        // The codec above drops the table's "random_sequence", so the level's random is always
        // used here, while Minecraft draws from the level's random sequence of that id when the
        // table names one.
        return getRandomItems(params, params.getLevel().getRandom());
    }

    public List<ItemStack> getRandomItems(LootParams params, long seed) {
        return getRandomItems(params, RandomSource.create(seed));
    }

    public List<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        LootContext context = new LootContext(params, random,
                lootTableId != null ? lootTableId : Identifier.withDefaultNamespace("empty"));
        return getRandomItems(context);
    }

    /** The table's roll in the context, split into stacks (where the loaders' loot hooks change what it gave). */
    private ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        // No loot modifiers run on this list here, while NeoForge and Forge apply global loot
        // modifiers to a table's roll before returning it.
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        getRandomItemsRaw(context, createStackSplitter(context.getLevel(), out::add));
        return out;
    }

    /** Passes on non-empty stacks, split into stacks no larger than their maximum. */
    public static Consumer<ItemStack> createStackSplitter(ServerLevel level, Consumer<ItemStack> out) {
        return stack -> {
            // The level is not read, so stacks of items that its feature flags do not enable still
            // pass, while Minecraft drops those.
            if (stack.isEmpty()) {
                return;
            }
            ItemStack rest = stack.copy();
            while (rest.getCount() > rest.getMaxStackSize()) {
                out.accept(rest.split(rest.getMaxStackSize()));
            }
            out.accept(rest);
        };
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();

        public Builder withPool(LootPool pool) {
            pools.add(pool);
            return this;
        }

        public Builder pools(Collection<? extends LootPool> extra) {
            pools.addAll(extra);
            return this;
        }

        public Builder apply(LootItemFunction function) {
            functions.add(function);
            return this;
        }

        public LootTable build() {
            return new LootTable(pools, functions);
        }
    }
}
