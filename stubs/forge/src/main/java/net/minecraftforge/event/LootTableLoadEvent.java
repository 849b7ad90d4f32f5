// Stand-in for Forge's LootTableLoadEvent: only what this mod calls.
package net.minecraftforge.event;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.eventbus.api.bus.EventBus;

import org.jspecify.annotations.Nullable;

/** A loot table was read from data; listeners may change it before it is used. */
public final class LootTableLoadEvent {
    public static final EventBus<LootTableLoadEvent> BUS = EventBus.create(LootTableLoadEvent.class);

    private final Identifier name;
    private final @Nullable LootTable table;

    public LootTableLoadEvent(Identifier name, @Nullable LootTable table) {
        this.name = name;
        this.table = table;
    }

    public Identifier getName() {
        return name;
    }

    public @Nullable LootTable getTable() {
        return table;
    }
}
