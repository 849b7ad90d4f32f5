/*
 * Plugs the darts into JEI. The registration hooks declare subtypes, extra stacks, the barbing
 * category, the crafting extensions, the barbing recipes, the info pages and the barbing-kit
 * catalyst. onRuntimeAvailable then keeps the runtime and calls applyVisibility. The runtime and
 * four HIDDEN lists are static state shared between calls: the lists hold exactly what this class
 * hid last time, so each run can unhide that set before hiding the current one. A config listener,
 * registered once, repeats the run on the client thread, and once the runtime is cleared each run
 * does nothing.
 */
package com.milelor.fwip.compat.jei;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.viewer.ViewerData;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.recipe.DartShapedRecipe;
import com.milelor.fwip.recipe.DartShapelessRecipe;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipItems;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jspecify.annotations.Nullable;

/**
 * JEI plugin: subtype ids (so each dart type is its own ingredient), the
 * "Add Item Info" pages, extra items, the barbing-kit category, and Fwip's
 * custom dart recipes shown in JEI's crafting category. Disabled darts and
 * their entries are hidden at runtime.
 */
@JeiPlugin
public final class FwipJeiPlugin implements IModPlugin {

    private static final Identifier UID = Fwip.id("jei");
    /**
     * Null before JEI's runtime exists and after onRuntimeUnavailable; applyVisibility checks it
     * before doing anything.
     */
    private static @Nullable IJeiRuntime runtime;
    /** Stacks currently hidden from JEI (removed at runtime). */
    private static final List<ItemStack> HIDDEN = new ArrayList<>();
    /** Hidden recipe / info entries, tracked so they can be unhidden. */
    private static final List<RecipeHolder<CraftingRecipe>> HIDDEN_CRAFTING = new ArrayList<>();
    private static final List<ViewerData.BarbingUse> HIDDEN_BARBING = new ArrayList<>();
    private static final List<IJeiIngredientInfoRecipe> HIDDEN_INFO = new ArrayList<>();
    /**
     * Guards the config listener so that repeated onRuntimeAvailable calls do not register a
     * second callback.
     */
    private static boolean listening;

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        for (Item item : ViewerData.dartItems()) {
            // Dart items are split by the BARBED component value, so the plain and barbed stacks
            // of one item count as separate ingredients.
            registration.registerFromDataComponentTypes(item, FwipComponents.BARBED.get());
        }
        for (Item item : ViewerData.variantItems()) {
            // Variant items are told apart by ViewerData.variantKey.
            registration.registerSubtypeInterpreter(item, (stack, context) -> ViewerData.variantKey(stack));
        }
    }

    @Override
    public void registerExtraIngredients(IExtraIngredientRegistration registration) {
        // Adds every stack from ViewerData.allStacks to JEI's ingredient list.
        registration.addExtraItemStacks(ViewerData.allStacks());
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // The category needs JEI's GUI helper to build its barbing-kit icon.
        registration.addRecipeCategories(new JeiBarbingCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerVanillaCategoryExtensions(IVanillaCategoryExtensionRegistration registration) {
        // Lets JEI draw these two custom recipe classes inside the vanilla crafting category,
        // using the layouts in JeiDartCrafting.
        registration.getCraftingCategory().addExtension(DartShapedRecipe.class, JeiDartCrafting.SHAPED);
        registration.getCraftingCategory().addExtension(DartShapelessRecipe.class, JeiDartCrafting.SHAPELESS);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // All barbing uses are registered here; the disabled ones are hidden later by
        // applyVisibility rather than left out.
        registration.addRecipes(JeiBarbingCategory.TYPE, ViewerData.barbingUses());
        for (DartType type : ViewerData.types()) {
            List<Component> lines = ViewerData.infoLines(type);
            // One info page per dart type, shared by the type's plain and barbed stacks.
            registration.addItemStackInfo(
                    List.of(ViewerData.dart(type), ViewerData.barbed(type)), lines.toArray(Component[]::new));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Shows the barbing-kit item as the station for the barbing category.
        registration.addCraftingStation(JeiBarbingCategory.TYPE, new ItemStack(FwipItems.BARBING_KIT.get()));
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        // The lists refer to the previous runtime, so they are emptied and the first
        // applyVisibility has nothing of its own to unhide.
        HIDDEN.clear();
        HIDDEN_CRAFTING.clear();
        HIDDEN_BARBING.clear();
        HIDDEN_INFO.clear();
        if (!listening) {
            listening = true;
            // Re-apply on the client thread whenever server config is applied.
            FwipCompat.onServerConfigApplied(() ->
                    Minecraft.getInstance().execute(FwipJeiPlugin::applyVisibility));
        }
        // Applies the current config at once rather than waiting for the next config event.
        applyVisibility();
        FwipCompat.activated("jei",
                "crafting + barbing kit category + " + ViewerData.types().size() + " dart info pages");
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
    }

    /**
     * Recompute what is hidden from JEI - the disabled-dart stacks, the custom
     * dart crafting entries, barbing entries and info pages - and apply the
     * change live via JEI's runtime hiding APIs. Runs on the client thread.
     */
    static void applyVisibility() {
        // Read once into a local so the null check and every later call use the same runtime.
        IJeiRuntime rt = runtime;
        if (rt == null) {
            return;
        }
        try {
            IIngredientManager ingredients = rt.getIngredientManager();
            IRecipeManager recipes = rt.getRecipeManager();

            // Unhide everything previously hidden, then re-decide - so flipping a
            // flag back on restores the entry.
            if (!HIDDEN_CRAFTING.isEmpty()) {
                // List.copyOf hands JEI a snapshot that the clear below cannot alter.
                recipes.unhideRecipes(RecipeTypes.CRAFTING, List.copyOf(HIDDEN_CRAFTING));
            }
            if (!HIDDEN_BARBING.isEmpty()) {
                recipes.unhideRecipes(JeiBarbingCategory.TYPE, List.copyOf(HIDDEN_BARBING));
            }
            if (!HIDDEN_INFO.isEmpty()) {
                recipes.unhideRecipes(RecipeTypes.INFORMATION, List.copyOf(HIDDEN_INFO));
            }
            HIDDEN_CRAFTING.clear();
            HIDDEN_BARBING.clear();
            HIDDEN_INFO.clear();

            // includeHidden makes the lookup list every entry, whatever its current state. Only
            // the two custom dart recipe classes are tested, so other crafting recipes are never
            // hidden here.
            HIDDEN_CRAFTING.addAll(recipes.createRecipeLookup(RecipeTypes.CRAFTING).includeHidden().get()
                    .filter(h -> (h.value() instanceof DartShapedRecipe || h.value() instanceof DartShapelessRecipe)
                            && !ViewerData.recipeVisible(h.value()))
                    .collect(Collectors.toList()));
            // Barbing entries are hidden per dart type through ViewerData.barbingVisible.
            HIDDEN_BARBING.addAll(recipes.createRecipeLookup(JeiBarbingCategory.TYPE).includeHidden().get()
                    .filter(u -> !ViewerData.barbingVisible(u.type()))
                    .collect(Collectors.toList()));
            HIDDEN_INFO.addAll(recipes.createRecipeLookup(RecipeTypes.INFORMATION).includeHidden().get()
                    .filter(FwipJeiPlugin::isHiddenInfo)
                    .collect(Collectors.toList()));

            // Hiding runs only when the new set is non-empty.
            if (!HIDDEN_CRAFTING.isEmpty()) {
                recipes.hideRecipes(RecipeTypes.CRAFTING, List.copyOf(HIDDEN_CRAFTING));
            }
            if (!HIDDEN_BARBING.isEmpty()) {
                recipes.hideRecipes(JeiBarbingCategory.TYPE, List.copyOf(HIDDEN_BARBING));
            }
            if (!HIDDEN_INFO.isEmpty()) {
                recipes.hideRecipes(RecipeTypes.INFORMATION, List.copyOf(HIDDEN_INFO));
            }

            // Restore the hidden stacks…
            if (!HIDDEN.isEmpty()) {
                // Example: if A and B were hidden and only B is still disabled, both are added
                // back and then B alone is removed, leaving A visible.
                ingredients.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.copyOf(HIDDEN));
            }
            HIDDEN.clear();
            HIDDEN.addAll(ViewerData.hiddenStacks());
            // …then remove whatever is still disabled.
            if (!HIDDEN.isEmpty()) {
                ingredients.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.copyOf(HIDDEN));
            }
        } catch (RuntimeException e) {
            // A failing JEI call is logged as a warning instead of propagating to the caller,
            // which may be the config listener.
            Fwip.LOGGER.warn("Fwip: could not update JEI visibility of disabled darts: {}", e.toString());
        }
    }

    /** True when every ingredient shown on a "Add Item Info" page is a hidden dart. */
    private static boolean isHiddenInfo(IJeiIngredientInfoRecipe info) {
        // Pages with no ingredients are kept.
        List<ITypedIngredient<?>> list = info.getIngredients();
        if (list.isEmpty()) {
            return false;
        }
        for (ITypedIngredient<?> t : list) {
            // A non-item ingredient maps to ItemStack.EMPTY, which is not a DartItem, so the page
            // is kept.
            ItemStack s = t.getItemStack().orElse(ItemStack.EMPTY);
            // A single visible or non-dart ingredient keeps the page. A page holding only the
            // plain and barbed stacks of a disabled type returns true.
            if (!(s.getItem() instanceof DartItem) || ViewerData.visible(s)) {
                return false;
            }
        }
        return true;
    }
}
