// Stand-in for Minecraft's CraftingRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;
import net.minecraft.core.NonNullList;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A recipe of the crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    CraftingBookCategory category();

    /** What stays in the grid after crafting: each input's crafting remainder (a bottle for a honey bottle). */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) {
            Item remainder = input.getItem(i).getItem().getCraftingRemainder();
            if (remainder != null) {
                out.set(i, new ItemStack(remainder));
            }
        }
        return out;
    }

    /** The recipe book placement of a crafting recipe: its category and group. */
    record CraftingBookInfo(CraftingBookCategory category, String group) {
        private static final Codec<CraftingBookCategory> CATEGORY_CODEC = Codec.STRING.comapFlatMap(s -> {
            try {
                // Upper-casing first lets any letter case parse ("Misc" gives MISC), while
                // Minecraft's category codec takes only the lower-case names.
                return DataResult.success(CraftingBookCategory.valueOf(s.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return DataResult.error(() -> "Unknown crafting category " + s);
            }
        }, c -> c.name().toLowerCase(Locale.ROOT));
        public static final MapCodec<CraftingBookInfo> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CATEGORY_CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(CraftingBookInfo::category),
                Codec.STRING.optionalFieldOf("group", "").forGetter(CraftingBookInfo::group)
        ).apply(i, CraftingBookInfo::new));
        public static final StreamCodec<io.netty.buffer.ByteBuf, CraftingBookInfo> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.map(n -> CraftingBookCategory.values()[n], CraftingBookCategory::ordinal),
                CraftingBookInfo::category,
                ByteBufCodecs.STRING_UTF8, CraftingBookInfo::group,
                CraftingBookInfo::new);
    }
}
