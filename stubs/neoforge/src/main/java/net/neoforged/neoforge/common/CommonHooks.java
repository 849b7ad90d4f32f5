// Stand-in for NeoForge's CommonHooks: only what this mod calls.
package net.neoforged.neoforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.LootTableLoadEvent;

/** What NeoForge's patches of Minecraft's classes call. */
public final class CommonHooks {
    /** The modifiers of the last server data load (none before it). */
    private static LootModifierManager lootModifierManager;

    private CommonHooks() {}

    public static void setLootModifierManager(LootModifierManager manager) {
        lootModifierManager = manager;
    }

    /** A loot table was read: {@link LootTableLoadEvent} may change it. */
    public static LootTable loadLootTable(HolderGetter.Provider registries, ResourceKey<LootTable> key, LootTable table) {
        LootTableLoadEvent event = new LootTableLoadEvent(registries, key, table);
        NeoForge.EVENT_BUS.post(event);
        return event.getTable();
    }

    /** A table rolled its loot: each global loot modifier in turn changes it. */
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        if (lootModifierManager == null) return generatedLoot;
        for (IGlobalLootModifier modifier : lootModifierManager.getAllLootMods()) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }
}
