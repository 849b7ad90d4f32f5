// Stand-in for Minecraft's ShapelessRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

/** A crafting recipe whose inputs may lie anywhere in the grid, each used once. */
public class ShapelessRecipe implements CraftingRecipe {
    /** Held apart so that this class and RecipeSerializer may be loaded in either order. */
    static final class Serializer {
        static final RecipeSerializer<ShapelessRecipe> SERIALIZER = new RecipeSerializer<>(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Recipe.CommonInfo.MAP_CODEC.forGetter(r -> r.info),
                        CraftingRecipe.CraftingBookInfo.MAP_CODEC.forGetter(r -> r.book),
                        ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result),
                        Ingredient.CODEC.listOf(1, 9).fieldOf("ingredients").forGetter(r -> r.ingredients)
                ).apply(i, ShapelessRecipe::new)),
                StreamCodec.composite(
                        Recipe.CommonInfo.STREAM_CODEC, r -> r.info,
                        CraftingRecipe.CraftingBookInfo.STREAM_CODEC, r -> r.book,
                        ItemStackTemplate.STREAM_CODEC, r -> r.result,
                        Ingredient.CONTENTS_STREAM_CODEC.apply(ByteBufCodecs.list()), r -> r.ingredients,
                        ShapelessRecipe::new));
    }

    private final Recipe.CommonInfo info;
    private final CraftingRecipe.CraftingBookInfo book;
    private final ItemStackTemplate result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(Recipe.CommonInfo info, CraftingRecipe.CraftingBookInfo book, ItemStackTemplate result,
            List<Ingredient> ingredients) {
        this.info = info;
        this.book = book;
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    /** Matches when each non-empty stack can be given its own ingredient, with none left over. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) {
            return false;
        }
        List<ItemStack> stacks = input.items().stream().filter(s -> !s.isEmpty()).toList();
        return assign(stacks, 0, new boolean[ingredients.size()]);
    }

    private boolean assign(List<ItemStack> stacks, int next, boolean[] used) {
        if (next == stacks.size()) {
            return true;
        }
        for (int i = 0; i < ingredients.size(); i++) {
            if (!used[i] && ingredients.get(i).test(stacks.get(next))) {
                used[i] = true;
                if (assign(stacks, next + 1, used)) {
                    return true;
                }
                used[i] = false;
            }
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public CraftingBookCategory category() {
        return book.category();
    }

    public String group() {
        return book.group();
    }

    public boolean showNotification() {
        return info.showNotification();
    }

    @Override
    public List<RecipeDisplay> display() {
        // The crafting station here is an empty slot, while in the game a shapeless recipe's
        // display names the crafting table as its station.
        return List.of(new ShapelessCraftingRecipeDisplay(ingredients.stream().map(Ingredient::display).toList(),
                new SlotDisplay.ItemStackSlotDisplay(result), SlotDisplay.Empty.INSTANCE));
    }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }
}
