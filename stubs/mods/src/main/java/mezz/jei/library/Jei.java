// Stand-in for JEI's start-up (its plugin loader and runtime): what it does with the plugins it finds.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.ICraftingGridHelper;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.category.extensions.vanilla.crafting.ICraftingCategoryExtension;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import standin.mods.Hosts;

/**
 * JEI's part, once it has found its plugins (each loader finds them its own way): when the player joins a world, the
 * registration phases run over every plugin in turn (subtypes, extra ingredients, categories, crafting extensions,
 * recipes, catalysts), with the crafting recipes the server loaded in JEI's own crafting category; then the runtime is
 * made and handed to every plugin, and each category lays out the recipes it shows. It prints one line per plugin
 * with what it registered, and one line per category with what it shows.
 */
public final class Jei {
    private static final List<IModPlugin> STARTED = new ArrayList<>();
    private static IJeiRuntime runtime;
    private static IVanillaCategoryExtensionRegistration vanilla;
    private static final List<AbstractRecipeCategory<?>> CATEGORIES = new ArrayList<>();

    private Jei() {}

    /** The player joined a world: registers every plugin, makes the runtime and shows the categories. */
    public static void start(List<IModPlugin> plugins, Minecraft minecraft) {
        stop();
        ISubtypeRegistration subtypes = new ISubtypeRegistration();
        IExtraIngredientRegistration extras = new IExtraIngredientRegistration();
        IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration();
        vanilla = new IVanillaCategoryExtensionRegistration();
        IRecipeRegistration recipes = new IRecipeRegistration();
        IRecipeCatalystRegistration catalysts = new IRecipeCatalystRegistration();
        // JEI's own vanilla plugin: the crafting category holds every crafting recipe the server loaded.
        recipes.addRecipes(RecipeTypes.CRAFTING, craftingRecipes(minecraft));

        Map<IModPlugin, List<String>> registered = new LinkedHashMap<>();
        // Only these six registration phases run in this stub, while JEI also calls others, such
        // as ingredient, recipe transfer, GUI handler and runtime registration.
        for (IModPlugin plugin : plugins) {
            List<String> what = registered.computeIfAbsent(plugin, p -> new ArrayList<>());
            int items = subtypes.getComponentTypes().size() + subtypes.getInterpreters().size();
            plugin.registerItemSubtypes(subtypes);
            count(what, "subtypes of", subtypes.getComponentTypes().size() + subtypes.getInterpreters().size() - items,
                    "items");
        }
        for (IModPlugin plugin : plugins) {
            int before = extras.getItemStacks().size();
            plugin.registerExtraIngredients(extras);
            count(registered.get(plugin), "", extras.getItemStacks().size() - before, "extra ingredients");
        }
        for (IModPlugin plugin : plugins) {
            int before = categories.getCategories().size();
            plugin.registerCategories(categories);
            for (AbstractRecipeCategory<?> category : categories.getCategories().subList(before,
                    categories.getCategories().size())) {
                registered.get(plugin).add("category " + category.getRecipeType().getUid() + " \""
                        + category.getTitle().getString() + "\"");
            }
        }
        for (IModPlugin plugin : plugins) {
            List<Class<?>> before = new ArrayList<>(vanilla.getCraftingCategory().getExtensions().keySet());
            plugin.registerVanillaCategoryExtensions(vanilla);
            for (Class<?> type : vanilla.getCraftingCategory().getExtensions().keySet()) {
                if (!before.contains(type)) registered.get(plugin).add("crafting extension for " + type.getSimpleName());
            }
        }
        for (IModPlugin plugin : plugins) {
            Map<IRecipeType<?>, Integer> before = sizes(recipes.getAllRecipes());
            plugin.registerRecipes(recipes);
            recipes.getAllRecipes().forEach((type, list) -> count(registered.get(plugin), "",
                    list.size() - before.getOrDefault(type, 0), type.getUid() + " recipes"));
        }
        for (IModPlugin plugin : plugins) {
            Map<IRecipeType<?>, Integer> before = sizes(catalysts.getCatalysts());
            plugin.registerRecipeCatalysts(catalysts);
            catalysts.getCatalysts().forEach((type, list) -> {
                for (ItemStack stack : list.subList(before.getOrDefault(type, 0), list.size())) {
                    registered.get(plugin).add("catalyst " + Hosts.text(stack) + " for " + type.getUid());
                }
            });
        }
        registered.forEach((plugin, what) -> Hosts.report("JEI", "plugin " + plugin.getPluginUid() + " ("
                + plugin.getClass().getName() + "): " + (what.isEmpty() ? "nothing" : String.join(", ", what))));

        // The list is one default stack per registered item plus the extras, since the ingredient
        // registration phase that JEI runs for plugins is not called here.
        IIngredientManager ingredients = new IIngredientManager();
        List<ItemStack> listed = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) listed.add(new ItemStack(item));
        listed.addAll(extras.getItemStacks());
        ingredients.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, listed);
        runtime = new IJeiRuntime(ingredients, new IRecipeManager(recipes));
        CATEGORIES.addAll(categories.getCategories());
        STARTED.addAll(plugins);
        for (IModPlugin plugin : plugins) plugin.onRuntimeAvailable(runtime);
        // Every shown recipe is laid out once at start-up into builders that are then dropped,
        // while JEI itself lays recipes out when its screen displays them.
        show();
    }

    /** The player left the world: the plugins are told the runtime is gone. */
    public static void stop() {
        if (runtime == null) return;
        for (IModPlugin plugin : STARTED) plugin.onRuntimeUnavailable();
        STARTED.clear();
        CATEGORIES.clear();
        runtime = null;
    }

    /** Lays out what each category shows now (hidden recipes left out) and prints it, with the ingredient list. */
    private static void show() {
        IRecipeManager recipes = runtime.getRecipeManager();
        List<RecipeHolder<CraftingRecipe>> crafting = recipes.createRecipeLookup(RecipeTypes.CRAFTING).get().toList();
        Map<String, Integer> extended = new LinkedHashMap<>();
        for (RecipeHolder<CraftingRecipe> holder : crafting) {
            ICraftingCategoryExtension<?> extension = vanilla.getCraftingCategory().getExtensions()
                    .get(holder.value().getClass());
            if (extension == null) continue;
            layOut(extension, holder);
            extended.merge(holder.value().getClass().getSimpleName(), 1, Integer::sum);
        }
        int all = recipes.createRecipeLookup(RecipeTypes.CRAFTING).includeHidden().get().toList().size();
        Hosts.report("JEI", "category " + RecipeTypes.CRAFTING.getUid() + " shows " + crafting.size() + " of " + all
                + " crafting recipes" + (extended.isEmpty() ? "" : ", laid out by plugin extensions: " + extended));
        // Only plugin categories, crafting and information are filled in this stub, while JEI's
        // own vanilla plugin also registers categories such as smelting, brewing and anvil.
        for (AbstractRecipeCategory<?> category : CATEGORIES) {
            int shown = layOutAll(category);
            int total = recipes.createRecipeLookup(category.getRecipeType()).includeHidden().get().toList().size();
            Hosts.report("JEI", "category " + category.getRecipeType().getUid() + " \"" + category.getTitle().getString()
                    + "\" shows " + shown + " of " + total + " recipes");
        }
        int info = recipes.createRecipeLookup(RecipeTypes.INFORMATION).get().toList().size();
        int infoAll = recipes.createRecipeLookup(RecipeTypes.INFORMATION).includeHidden().get().toList().size();
        Hosts.report("JEI", "category " + RecipeTypes.INFORMATION.getUid() + " shows " + info + " of " + infoAll
                + " info pages; " + runtime.getIngredientManager().getAllIngredients(VanillaTypes.ITEM_STACK).size()
                + " item stacks listed");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void layOut(ICraftingCategoryExtension extension, RecipeHolder<?> holder) {
        extension.setRecipe(holder, new IRecipeLayoutBuilder(), new ICraftingGridHelper(), new IFocusGroup());
    }

    private static <T> int layOutAll(AbstractRecipeCategory<T> category) {
        List<T> shown = runtime.getRecipeManager().createRecipeLookup(category.getRecipeType()).get().toList();
        for (T recipe : shown) {
            category.setRecipe(new IRecipeLayoutBuilder(), recipe, new IFocusGroup());
            category.createRecipeExtras(new IRecipeExtrasBuilder(), recipe, new IFocusGroup());
        }
        return shown.size();
    }

    @SuppressWarnings("unchecked")
    private static List<RecipeHolder<CraftingRecipe>> craftingRecipes(Minecraft minecraft) {
        List<RecipeHolder<CraftingRecipe>> out = new ArrayList<>();
        if (minecraft.getSingleplayerServer() == null) return out;
        for (RecipeHolder<?> holder : minecraft.getSingleplayerServer().getRecipeManager().getRecipes()) {
            if (holder.value() instanceof CraftingRecipe) out.add((RecipeHolder<CraftingRecipe>) holder);
        }
        return out;
    }

    private static void count(List<String> what, String prefix, int n, String noun) {
        if (n > 0) what.add((prefix.isEmpty() ? "" : prefix + " ") + n + " " + noun);
    }

    private static <V> Map<IRecipeType<?>, Integer> sizes(Map<IRecipeType<?>, ? extends List<V>> map) {
        Map<IRecipeType<?>, Integer> out = new LinkedHashMap<>();
        map.forEach((type, list) -> out.put(type, list.size()));
        return out;
    }
}
