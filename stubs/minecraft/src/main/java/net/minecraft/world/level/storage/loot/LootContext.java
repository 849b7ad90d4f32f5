// Stand-in for Minecraft's LootContext: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** One loot roll in progress: its parameters, its random source and the tables it may reach. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final Identifier queriedLootTableId;

    public LootContext(LootParams params, RandomSource random, Identifier queriedLootTableId) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId != null ? queriedLootTableId : Identifier.withDefaultNamespace("empty");
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return params.getLuck();
    }

    public <T> T getParameter(LootContextParams.Param<T> param) {
        return params.getParameter(param);
    }

    public <T> T getOptional(LootContextParams.Param<T> param) {
        return params.getOptionalParameter(param);
    }

    public <T> T getOptionalParameter(LootContextParams.Param<T> param) {
        return params.getOptionalParameter(param);
    }

    public boolean hasParameter(LootContextParams.Param<?> param) {
        return params.hasParameter(param);
    }

    /** The id of the table being rolled ("minecraft:empty" when the table has none). */
    public Identifier getQueriedLootTableId() {
        return queriedLootTableId;
    }

    /** Finds loot tables among those the server loaded (absent when not loaded). */
    public HolderGetter.Provider getResolver() {
        ServerLevel level = getLevel();
        return new HolderGetter.Provider() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<? extends HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
                // Every registry but loot tables gives empty here, while Minecraft's resolver
                // comes from the server's reloadable registries and also answers other registries,
                // such as item modifiers and predicates.
                if (!registry.equals(Registries.LOOT_TABLE)) {
                    return Optional.empty();
                }
                HolderGetter<LootTable> tables = new HolderGetter<>() {
                    @Override
                    public Optional<Holder.Reference<LootTable>> get(ResourceKey<LootTable> key) {
                        LootTable t = level.getServer().reloadableRegistries().getLootTable(key);
                        return t == null || t == LootTable.EMPTY ? Optional.empty()
                                : Optional.of(new Holder.Reference<>(key, t));
                    }

                    @Override
                    public Optional<HolderSet.Named<LootTable>> get(TagKey<LootTable> tag) {
                        return Optional.empty();
                    }
                };
                return Optional.of((HolderGetter<T>) (HolderGetter<?>) tables);
            }
        };
    }
}
