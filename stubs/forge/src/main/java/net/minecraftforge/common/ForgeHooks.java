// Stand-in for Forge's ForgeHooks: only what Forge's patches of Minecraft (the stand-in's mixins) call.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.LootTableLoadEvent;

/** What the loader's patches of Minecraft's classes call: drops held back for LivingDropsEvent, loot hooks. */
public final class ForgeHooks {
    private static final Map<Entity, List<ItemEntity>> CAPTURED = new IdentityHashMap<>();
    /** The modifiers of the last server data load (none before it). */
    private static LootModifierManager lootModifierManager;

    private ForgeHooks() {}

    /** From now on the items {@code entity} drops are kept instead of spawned. */
    public static void captureDrops(Entity entity) {
        CAPTURED.put(entity, new ArrayList<>());
    }

    /** Keeps {@code drop} when {@code entity} is capturing its drops; false when it is not. */
    public static boolean captureDrop(Entity entity, ItemEntity drop) {
        List<ItemEntity> drops = CAPTURED.get(entity);
        return drops != null && drops.add(drop);
    }

    /** Ends the capture and returns what was kept. */
    public static List<ItemEntity> releaseDrops(Entity entity) {
        List<ItemEntity> drops = CAPTURED.remove(entity);
        return drops != null ? drops : new ArrayList<>();
    }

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
