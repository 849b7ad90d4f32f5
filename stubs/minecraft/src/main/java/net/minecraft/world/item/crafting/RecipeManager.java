// Stand-in for Minecraft's RecipeManager: only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.level.Level;

/**
 * The loaded recipes by key, found by type and input; finalizing builds the recipe-book entries from each
 * recipe's displays.
 */
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();
    private final List<RecipeDisplayEntry> displays = new ArrayList<>();

    /** Replaces the loaded recipes (what a data reload does). */
    public void replaceRecipes(Collection<RecipeHolder<?>> loaded) {
        recipes.clear();
        for (RecipeHolder<?> h : loaded) {
            recipes.put(h.id(), h);
        }
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(recipes.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }

    /** The first recipe of the type that matches the input. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type,
            I input, Level level) {
        if (input.isEmpty()) {
            return Optional.empty();
        }
        for (RecipeHolder<?> h : recipes.values()) {
            if (h.value() instanceof Recipe<?> r && r.getType() == type && ((T) r).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) h);
            }
        }
        return Optional.empty();
    }

    /** Rebuilds the recipe-book entries from what each recipe displays now. */
    public void finalizeRecipeLoading(FeatureFlagSet enabledFeatures) {
        displays.clear();
        for (RecipeHolder<?> h : recipes.values()) {
            if (h.value() instanceof Recipe<?> r) {
                for (RecipeDisplay d : r.display()) {
                    displays.add(new RecipeDisplayEntry(displays.size(), h.id(), d));
                }
            }
        }
    }

    public void listDisplaysForRecipe(ResourceKey<Recipe<?>> key, Consumer<RecipeDisplayEntry> output) {
        for (RecipeDisplayEntry e : displays) {
            if (e.recipe().equals(key)) {
                output.accept(e);
            }
        }
    }

    /** The item sets of furnace, smithing and similar slots; only crafting recipes exist here, so none. */
    public Map<ResourceKey<RecipePropertySet>, RecipePropertySet> getSynchronizedItemProperties() {
        return Map.of();
    }

    /** The stonecutter's selectable recipes; only crafting recipes exist here, so none. */
    public SelectableRecipe.SingleInputSet<Recipe<?>> getSynchronizedStonecutterRecipes() {
        return new SelectableRecipe.SingleInputSet<>(List.of());
    }
}
