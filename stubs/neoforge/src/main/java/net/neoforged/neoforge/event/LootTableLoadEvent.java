// Stand-in for NeoForge's LootTableLoadEvent: only what this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.Event;

/** A loot table was read from data; listeners may change it before it is used. */
public class LootTableLoadEvent extends Event {
    private final HolderGetter.Provider registries;
    private final ResourceKey<LootTable> key;
    private final LootTable table;

    public LootTableLoadEvent(HolderGetter.Provider registries, ResourceKey<LootTable> key, LootTable table) {
        this.registries = registries;
        this.key = key;
        this.table = table;
    }

    /** The registries the table's entries resolve against while loading. */
    public HolderGetter.Provider getRegistries() {
        return registries;
    }

    public ResourceKey<LootTable> getKey() {
        return key;
    }

    public Identifier getName() {
        return key.identifier();
    }

    public LootTable getTable() {
        return table;
    }
}
