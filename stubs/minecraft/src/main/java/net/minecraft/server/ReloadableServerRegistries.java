// Stand-in for Minecraft's ReloadableServerRegistries: only what this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries loaded from data packs on each reload (loot tables). */
public class ReloadableServerRegistries {
    /** The loaded loot tables, by key. */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
        private HolderLookup.Provider lookup;

        /** The registries (with the data packs' tags) the loaded entries resolve against; null before a reload. */
        public HolderLookup.Provider lookup() {
            return lookup;
        }

        public void putLootTable(ResourceKey<LootTable> key, LootTable table) {
            if (table != LootTable.EMPTY) table.setLootTableId(key.identifier());
            lootTables.put(key, table);
        }

        /** The table, or {@link LootTable#EMPTY} when none is loaded under the key. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }
    }

    /**
     * Replaces the holder's contents with the loot tables the data packs loaded, resolved against the registries
     * with the packs' tags.
     */
    public static Holder reload(Holder holder, RegistryAccess registries, Map<ResourceKey<LootTable>, LootTable> tables) {
        HolderLookup.Provider lookup = registries;
        holder.lookup = lookup;
        holder.lootTables.clear();
        tables.forEach((key, table) -> holder.putLootTable(key, loadLootTable(lookup, key, table)));
        return holder;
    }

    /** One table as it is taken in (where the loaders' load events may change it). */
    private static LootTable loadLootTable(HolderLookup.Provider registries, ResourceKey<LootTable> key, LootTable table) {
        return table;
    }
}
