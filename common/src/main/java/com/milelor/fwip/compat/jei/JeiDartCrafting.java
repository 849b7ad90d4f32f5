/*
 * Turns the shaped and shapeless dart recipes into SlotDisplay lists for JEI's vanilla crafting
 * grid. SHAPED passes the pattern's width and height so the grid helper places each display by
 * position. SHAPELESS passes 0 for both and then marks the layout shapeless. Both put the recipe's
 * result stack in the output slot before laying out the inputs.
 */
package com.milelor.fwip.compat.jei;

import com.milelor.fwip.recipe.DartShapedRecipe;
import com.milelor.fwip.recipe.DartShapelessRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.ICraftingGridHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.extensions.vanilla.crafting.ICraftingCategoryExtension;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/**
 * Crafting-category extensions that show Fwip's custom dart recipes in JEI's
 * vanilla crafting category.
 */
final class JeiDartCrafting {

    /**
     * Only holds the two static extensions.
     */
    private JeiDartCrafting() {
    }

    static final ICraftingCategoryExtension<DartShapedRecipe> SHAPED =
            new ICraftingCategoryExtension<>() {
                @Override
                public List<SlotDisplay> getIngredients(RecipeHolder<DartShapedRecipe> holder) {
                    List<SlotDisplay> out = new ArrayList<>();
                    // An absent Optional is an empty pattern cell; mapping it to SlotDisplay.Empty
                    // keeps its place, so later ingredients are not shifted into the wrong cell.
                    for (Optional<Ingredient> i : holder.value().pattern().ingredients()) {
                        out.add(i.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE));
                    }
                    return out;
                }

                @Override
                public int getWidth(RecipeHolder<DartShapedRecipe> holder) {
                    // The width and height below tell the grid helper how to wrap the flat list
                    // into rows.
                    return holder.value().pattern().width();
                }

                @Override
                public int getHeight(RecipeHolder<DartShapedRecipe> holder) {
                    return holder.value().pattern().height();
                }

                @Override
                public void setRecipe(RecipeHolder<DartShapedRecipe> holder,
                        IRecipeLayoutBuilder builder, ICraftingGridHelper grid, IFocusGroup focuses) {
                    // The result stack is wrapped in an ItemStackSlotDisplay to fill the output
                    // slot.
                    grid.createAndSetOutputs(builder, new SlotDisplay.ItemStackSlotDisplay(holder.value().result()));
                    // The ingredient list is rebuilt here through getIngredients rather than
                    // cached.
                    grid.createAndSetIngredientsFromDisplays(
                            builder, getIngredients(holder), getWidth(holder), getHeight(holder));
                }
            };

    static final ICraftingCategoryExtension<DartShapelessRecipe> SHAPELESS =
            new ICraftingCategoryExtension<>() {
                @Override
                public List<SlotDisplay> getIngredients(RecipeHolder<DartShapelessRecipe> holder) {
                    List<SlotDisplay> out = new ArrayList<>();
                    // Shapeless inputs have no empty cells, so each Ingredient maps directly to
                    // one display.
                    for (Ingredient i : holder.value().inputs()) {
                        out.add(i.display());
                    }
                    return out;
                }

                @Override
                public void setRecipe(RecipeHolder<DartShapelessRecipe> holder,
                        IRecipeLayoutBuilder builder, ICraftingGridHelper grid, IFocusGroup focuses) {
                    grid.createAndSetOutputs(builder, new SlotDisplay.ItemStackSlotDisplay(holder.value().result()));
                    // Width and height 0 carry no shape, so the inputs are not placed by pattern
                    // position.
                    grid.createAndSetIngredientsFromDisplays(builder, getIngredients(holder), 0, 0);
                    // Marks the layout as shapeless in JEI.
                    builder.setShapeless();
                }
            };
}
