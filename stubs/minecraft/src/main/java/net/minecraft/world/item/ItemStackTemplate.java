// Stand-in for Minecraft's ItemStackTemplate: only what this mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** What a stack is made from (a recipe result): item, count and the components set on it. */
public record ItemStackTemplate(Item item, int count, DataComponentMap components) {
    public static final Codec<ItemStackTemplate> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStackTemplate::item),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStackTemplate::count),
            ItemStack.COMPONENTS_CODEC.optionalFieldOf("components", DataComponentMap.EMPTY)
                    .forGetter(ItemStackTemplate::components)
    ).apply(i, ItemStackTemplate::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = StreamCodec.composite(
            StreamCodec.<RegistryFriendlyByteBuf, Item>of((buf, item) -> buf.writeVarInt(BuiltInRegistries.ITEM.getId(item)),
                    buf -> BuiltInRegistries.ITEM.byId(buf.readVarInt())), ItemStackTemplate::item,
            ByteBufCodecs.VAR_INT, ItemStackTemplate::count,
            ItemStack.COMPONENTS_STREAM_CODEC, ItemStackTemplate::components,
            ItemStackTemplate::new);

    public ItemStackTemplate(Item item, int count) {
        this(item, count, DataComponentMap.EMPTY);
    }

    public ItemStack create() {
        return new ItemStack(item, count, components);
    }
}
