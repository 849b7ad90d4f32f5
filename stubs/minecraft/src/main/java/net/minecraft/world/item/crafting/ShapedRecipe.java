// Stand-in for Minecraft's ShapedRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

/** A crafting recipe with a fixed grid shape. */
public class ShapedRecipe implements CraftingRecipe {
    /** Held apart so that this class and RecipeSerializer may be loaded in either order. */
    static final class Serializer {
        static final RecipeSerializer<ShapedRecipe> SERIALIZER = new RecipeSerializer<>(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Recipe.CommonInfo.MAP_CODEC.forGetter(r -> r.info),
                        CraftingRecipe.CraftingBookInfo.MAP_CODEC.forGetter(r -> r.book),
                        ShapedRecipePattern.MAP_CODEC.forGetter(r -> r.pattern),
                        ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result)
                ).apply(i, ShapedRecipe::new)),
                StreamCodec.composite(
                        Recipe.CommonInfo.STREAM_CODEC, r -> r.info,
                        CraftingRecipe.CraftingBookInfo.STREAM_CODEC, r -> r.book,
                        ShapedRecipePattern.STREAM_CODEC, r -> r.pattern,
                        ItemStackTemplate.STREAM_CODEC, r -> r.result,
                        ShapedRecipe::new));
    }

    private final Recipe.CommonInfo info;
    private final CraftingRecipe.CraftingBookInfo book;
    private final ShapedRecipePattern pattern;
    private final ItemStackTemplate result;

    public ShapedRecipe(Recipe.CommonInfo info, CraftingRecipe.CraftingBookInfo book, ShapedRecipePattern pattern,
            ItemStackTemplate result) {
        this.info = info;
        this.book = book;
        this.pattern = pattern;
        this.result = result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return pattern.matches(input);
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

    public int getWidth() {
        return pattern.width();
    }

    public int getHeight() {
        return pattern.height();
    }

    @Override
    public List<RecipeDisplay> display() {
        // The crafting station here is an empty slot, while in the game a shaped recipe's display
        // names the crafting table as its station.
        return List.of(new ShapedCraftingRecipeDisplay(pattern.width(), pattern.height(),
                pattern.ingredients().stream().map(o -> o.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE)).toList(),
                new SlotDisplay.ItemStackSlotDisplay(result), SlotDisplay.Empty.INSTANCE));
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }
}
