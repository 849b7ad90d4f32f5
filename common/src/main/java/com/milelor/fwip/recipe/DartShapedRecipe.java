/*
 * Shaped crafting recipe that passes matching, output and recipe-book display through
 * RecipeGate.allows on its result template. That gate fails when the result is a dart ammo item of
 * a disabled dart type, or is barbed while barbed darts are turned off. When it fails, the recipe
 * does not match, produces nothing and does not show. The map codec reads common info, book info,
 * the pattern and a "result" field from data. The stream codec sends the same four values to
 * clients in the same order, and both codecs build the recipe through the one constructor.
 */
package com.milelor.fwip.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

public class DartShapedRecipe extends ShapedRecipe {
    /**
     * Field order in this group must match the constructor's parameter order, because apply passes
     * the decoded values to DartShapedRecipe::new by position.
     */
    public static final MapCodec<DartShapedRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Recipe.CommonInfo.MAP_CODEC.forGetter(r -> r.info),
            CraftingRecipe.CraftingBookInfo.MAP_CODEC.forGetter(r -> r.book),
            ShapedRecipePattern.MAP_CODEC.forGetter(r -> r.pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result))
            .apply(i, DartShapedRecipe::new));
    /**
     * composite encodes the four values in the listed order and decodes them back into the
     * constructor in that same order, so this list, MAP_CODEC and the constructor must stay in
     * step.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DartShapedRecipe> STREAM_CODEC = StreamCodec.composite(
            Recipe.CommonInfo.STREAM_CODEC, r -> r.info,
            CraftingRecipe.CraftingBookInfo.STREAM_CODEC, r -> r.book,
            ShapedRecipePattern.STREAM_CODEC, r -> r.pattern,
            ItemStackTemplate.STREAM_CODEC, r -> r.result,
            DartShapedRecipe::new);
    public static final RecipeSerializer<DartShapedRecipe> SERIALIZER =
            new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

    /**
     * Copies of the constructor arguments, which the getters in MAP_CODEC and STREAM_CODEC read
     * back when encoding.
     */
    private final Recipe.CommonInfo info;
    private final CraftingRecipe.CraftingBookInfo book;
    private final ShapedRecipePattern pattern;
    private final ItemStackTemplate result;

    public DartShapedRecipe(Recipe.CommonInfo info, CraftingRecipe.CraftingBookInfo book,
                            ShapedRecipePattern pattern, ItemStackTemplate result) {
        super(info, book, pattern, result);
        this.info = info;
        this.book = book;
        this.pattern = pattern;
        this.result = result;
    }

    public ItemStackTemplate result() {
        return this.result;
    }

    public ShapedRecipePattern pattern() {
        return this.pattern;
    }

    /**
     * The gate runs first and short-circuits, so a gated recipe never reaches the pattern check.
     * It is evaluated again on every call, creating a stack from the template each time.
     */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return RecipeGate.allows(this.result) && super.matches(input, level);
    }

    /**
     * Returns an empty stack when gated, so a caller that assembles without calling matches first
     * still gets nothing.
     */
    @Override
    public ItemStack assemble(CraftingInput input) {
        return RecipeGate.allows(this.result) ? super.assemble(input) : ItemStack.EMPTY;
    }

    /**
     * An empty list keeps a gated recipe out of the recipe book display.
     */
    @Override
    public List<RecipeDisplay> display() {
        return RecipeGate.allows(this.result) ? super.display() : List.of();
    }

    /**
     * SERIALIZER is typed for DartShapedRecipe, and generic types are invariant, so the cast goes
     * through a wildcard to reach the parent's return type. It is the same instance FwipRecipes
     * registers as dart_shaped.
     */
    @SuppressWarnings("unchecked")
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return (RecipeSerializer<ShapedRecipe>) (RecipeSerializer<?>) SERIALIZER;
    }
}
