// Stand-in for REI's start-up (its plugin manager and its default plugin): what it does with the plugins it finds.
package me.shedaniel.rei.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.entry.comparison.ItemComparatorRegistry;
import me.shedaniel.rei.api.common.plugins.REICommonPlugin;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import standin.mods.Hosts;

/**
 * REI's part, once it has found its plugins (each loader finds them its own way): when the player joins a world, the
 * common plugins register their item comparators, then the client plugins their categories, displays, entries and
 * entry filtering; REI's own default plugin lists every item and shows each crafting recipe through the recipe
 * displays the recipe gives. It prints one line per plugin with what it registered, and one per category with what it
 * shows (the displays the visibility predicates let through, each laid out by its category).
 */
public final class Rei {
    /** The category REI's default plugin shows crafting recipes in. */
    private static final String CRAFTING = "minecraft:plugins/crafting";

    private Rei() {}

    public static void start(List<REICommonPlugin> common, List<REIClientPlugin> client, Minecraft minecraft) {
        ItemComparatorRegistry comparators = new ItemComparatorRegistry();
        for (REICommonPlugin plugin : common) {
            int components = comparators.getComponentItems().size();
            int hashed = comparators.getComparators().size();
            plugin.registerItemComparators(comparators);
            Hosts.report("REI", "common plugin " + plugin.getClass().getName() + ": item comparators by components for "
                    + (comparators.getComponentItems().size() - components) + " items, by hash for "
                    + (comparators.getComparators().size() - hashed) + " items");
        }
        CategoryRegistry categories = new CategoryRegistry();
        DisplayRegistry displays = new DisplayRegistry();
        EntryRegistry entries = new EntryRegistry();
        BasicFilteringRule<?> filtering = new BasicFilteringRule<>();
        List<EntryStack<?>> items = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) items.add(EntryStacks.of(item));
        entries.addEntries(items);
        Map<REIClientPlugin, List<String>> registered = new LinkedHashMap<>();
        for (REIClientPlugin plugin : client) {
            List<String> what = registered.computeIfAbsent(plugin, p -> new ArrayList<>());
            int before = categories.getCategories().size();
            plugin.registerCategories(categories);
            for (DisplayCategory<?> category : categories.getCategories().subList(before,
                    categories.getCategories().size())) {
                what.add("category " + category.getCategoryIdentifier() + " \"" + category.getTitle().getString()
                        + "\" (workstations " + Hosts.text(workstations(categories, category)) + ")");
            }
        }
        for (REIClientPlugin plugin : client) {
            Map<String, Integer> before = byCategory(displays.getDisplays());
            plugin.registerDisplays(displays);
            byCategory(displays.getDisplays()).forEach((id, n) -> {
                int added = n - before.getOrDefault(id, 0);
                if (added > 0) registered.get(plugin).add(added + " " + id + " displays");
            });
        }
        for (REIClientPlugin plugin : client) {
            int before = entries.getEntries().size();
            plugin.registerEntries(entries);
            int added = entries.getEntries().size() - before;
            if (added > 0) registered.get(plugin).add(added + " entries");
        }
        for (REIClientPlugin plugin : client) {
            int before = filtering.getHidden().size();
            plugin.registerBasicEntryFiltering(filtering);
            registered.get(plugin).add("entry filtering (" + (filtering.getHidden().size() - before) + " hidden)");
        }
        registered.forEach((plugin, what) -> Hosts.report("REI", "client plugin " + plugin.getClass().getName() + ": "
                + (what.isEmpty() ? "nothing" : String.join(", ", what))));

        int loaded = 0;
        int shown = 0;
        // Crafting recipes are only counted here, and only from the integrated server, so on a
        // remote server both counts stay zero; unlike REI's default plugin, no crafting display is
        // added to the display registry, so the visibility predicates never see them.
        if (minecraft.getSingleplayerServer() != null) {
            for (RecipeHolder<?> holder : minecraft.getSingleplayerServer().getRecipeManager().getRecipes()) {
                if (!(holder.value() instanceof CraftingRecipe recipe)) continue;
                loaded++;
                if (!recipe.display().isEmpty()) shown++;
            }
        }
        Hosts.report("REI", "category " + CRAFTING + " shows " + shown + " of " + loaded
                + " crafting recipes (from their recipe displays)");
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (Display display : displays.getDisplays()) {
            DisplayCategory<?> category = category(categories, display);
            int[] count = counts.computeIfAbsent(String.valueOf(display.getCategoryIdentifier()), id -> new int[2]);
            count[1]++;
            if (!displays.isDisplayVisible(category, display)) continue;
            count[0]++;
            if (category != null) layOut(category, display);
        }
        counts.forEach((id, count) -> Hosts.report("REI", "category " + id + " shows " + count[0] + " of " + count[1]
                + " displays"));
        Hosts.report("REI", entries.getEntries().size() + " entries listed, " + filtering.getHidden().size()
                + " hidden by filtering");
    }

    private static List<Object> workstations(CategoryRegistry categories, DisplayCategory<?> category) {
        List<Object> out = new ArrayList<>();
        for (EntryStack<?> stack : categories.getWorkstations(category.getCategoryIdentifier())) out.add(stack.getValue());
        return out;
    }

    private static DisplayCategory<?> category(CategoryRegistry categories, Display display) {
        for (DisplayCategory<?> category : categories.getCategories()) {
            if (category.getCategoryIdentifier().equals(display.getCategoryIdentifier())) return category;
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void layOut(DisplayCategory category, Display display) {
        // The widgets the category returns are dropped and nothing is drawn, and the width is
        // fixed at 150 rather than asked of the category as REI does.
        category.setupDisplay(display, new Rectangle(0, 0, 150, category.getDisplayHeight()));
    }

    private static Map<String, Integer> byCategory(List<Display> displays) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Display display : displays) out.merge(String.valueOf(display.getCategoryIdentifier()), 1, Integer::sum);
        return out;
    }
}
