// Stand-in for Forge's ForgeHooks: only what this mod calls.
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.LootTableLoadEvent;

/** What Forge's patches of Minecraft's classes call. */
public final class ForgeHooks {
    /** The modifiers of the last server data load (none before it). */
    private static LootModifierManager lootModifierManager;

    private ForgeHooks() {}

    public static void setLootModifierManager(LootModifierManager manager) {
        lootModifierManager = manager;
    }

    /** A loot table was read: {@link LootTableLoadEvent} may change it. */
    public static LootTable loadLootTable(Identifier name, LootTable table) {
        LootTableLoadEvent event = new LootTableLoadEvent(name, table);
        LootTableLoadEvent.BUS.post(event);
        return event.getTable();
    }

    /** A table rolled its loot: each global loot modifier in turn changes it. */
    public static ObjectArrayList<ItemStack> modifyLoot(LootTable table, ObjectArrayList<ItemStack> generatedLoot,
            LootContext context) {
        if (lootModifierManager == null) return generatedLoot;
        for (IGlobalLootModifier modifier : lootModifierManager.getAllLootMods()) {
            generatedLoot = modifier.apply(table, generatedLoot, context);
        }
        return generatedLoot;
    }
}
