// Stand-in for Minecraft's ClientboundUpdateRecipesPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipePropertySet;
import net.minecraft.world.item.crafting.SelectableRecipe;

/** The recipe data a client needs: the item sets recipes accept, and the stonecutter's recipes. */
public record ClientboundUpdateRecipesPacket(Map<ResourceKey<RecipePropertySet>, RecipePropertySet> itemSets,
        SelectableRecipe.SingleInputSet<Recipe<?>> stonecutterRecipes) implements ClientGamePacket {
}
