/*
 * Shapeless crafting recipe gated the same way: matches, assemble and display each consult
 * RecipeGate.allows on the result template. That gate fails when the result is a dart ammo item of
 * a disabled dart type, or is barbed while barbed darts are off. Data supplies common info, book
 * info, a "result" and an "ingredients" list, and the map codec accepts only 1 to 9 ingredients.
 * The stream codec carries the same four values in constructor order, encoding each ingredient's
 * contents as a list. The fields keep the constructor arguments so both codecs can read them back.
 */
package com.milelor.fwip.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

public class DartShapelessRecipe extends ShapelessRecipe {
    /**
     * Here the result comes before the ingredients, matching this constructor's parameter order.
     * listOf(1, 9) rejects an empty list, or one with more than nine entries, when decoding.
     */
    public static final MapCodec<DartShapelessRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(r -> r.info),
            CraftingRecipe.CraftingBookInfo.MAP_CODEC.forGetter(r -> r.book),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result),
            Ingredient.CODEC.listOf(1, 9).fieldOf("ingredients").forGetter(r -> r.ingredients))
            .apply(i, DartShapelessRecipe::new));
    /**
     * The list codec here sets no size bound, so the 1 to 9 limit applies only when reading data
     * through MAP_CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DartShapelessRecipe> STREAM_CODEC = StreamCodec.composite(
            Recipe.CommonInfo.STREAM_CODEC, r -> r.info,
            CraftingRecipe.CraftingBookInfo.STREAM_CODEC, r -> r.book,
            ItemStackTemplate.STREAM_CODEC, r -> r.result,
            Ingredient.CONTENTS_STREAM_CODEC.apply(ByteBufCodecs.list()), r -> r.ingredients,
            DartShapelessRecipe::new);
    public static final RecipeSerializer<DartShapelessRecipe> SERIALIZER =
            new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    private final Recipe.CommonInfo info;
    private final CraftingRecipe.CraftingBookInfo book;
    private final ItemStackTemplate result;
    /**
     * The same list object passed to the parent constructor, kept so both codecs can encode it.
     */
    private final List<Ingredient> ingredients;

    public DartShapelessRecipe(Recipe.CommonInfo info, CraftingRecipe.CraftingBookInfo book,
                               ItemStackTemplate result, List<Ingredient> ingredients) {
        super(info, book, result, ingredients);
        this.info = info;
        this.book = book;
        this.result = result;
        this.ingredients = ingredients;
    }

    public ItemStackTemplate result() {
        return this.result;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Ingredient> inputs() {
        return this.ingredients;
    }

    /**
     * The gate is checked first, and when it fails the parent's ingredient matching is skipped
     * entirely.
     */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return RecipeGate.allows(this.result) && super.matches(input, level);
    }

    /**
     * Returns an empty stack when gated, even if a caller skipped matches.
     */
    @Override
    public ItemStack assemble(CraftingInput input) {
        return RecipeGate.allows(this.result) ? super.assemble(input) : ItemStack.EMPTY;
    }

    /**
     * A gated recipe shows nothing in the recipe book.
     */
    @Override
    public List<RecipeDisplay> display() {
        return RecipeGate.allows(this.result) ? super.display() : List.of();
    }

    /**
     * Widens the typed SERIALIZER through a wildcard cast, because generic types are invariant. It
     * is the same instance FwipRecipes registers as dart_shapeless.
     */
    @SuppressWarnings("unchecked")
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        return (RecipeSerializer<ShapelessRecipe>) (RecipeSerializer<?>) SERIALIZER;
    }
}
