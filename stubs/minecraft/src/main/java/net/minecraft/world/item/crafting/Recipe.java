// Stand-in for Minecraft's Recipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

/** A recipe: whether an input matches and what it makes. */
public interface Recipe<T extends RecipeInput> {
    /** A recipe as data, by its "type" (a registered serializer). */
    Codec<Recipe<?>> CODEC = RecipeSerializer.dispatchCodec();

    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    RecipeSerializer<? extends Recipe<T>> getSerializer();

    RecipeType<? extends Recipe<T>> getType();

    default List<RecipeDisplay> display() {
        return List.of();
    }

    default boolean isSpecial() {
        return false;
    }

    /** What every recipe may say about itself: whether unlocking it shows a toast. */
    record CommonInfo(boolean showNotification) {
        public static final MapCodec<CommonInfo> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("show_notification", true).forGetter(CommonInfo::showNotification)
        ).apply(i, CommonInfo::new));
        public static final StreamCodec<io.netty.buffer.ByteBuf, CommonInfo> STREAM_CODEC =
                ByteBufCodecs.BOOL.map(CommonInfo::new, CommonInfo::showNotification);
    }
}
