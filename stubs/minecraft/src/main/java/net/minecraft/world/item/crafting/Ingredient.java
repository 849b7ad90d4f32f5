// Stand-in for Minecraft's Ingredient: only what this mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;

/** The items a recipe slot accepts: listed items, or the items of a tag. Written as "id", "#tag" or a list of ids. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Codec<Ingredient> CODEC = Codec.either(Codec.STRING, Codec.STRING.listOf()).comapFlatMap(
            e -> e.map(Ingredient::parse, ids -> {
                // An empty id list parses here to an ingredient that accepts nothing, while
                // Minecraft's ingredient codec rejects an empty item list.
                List<Item> items = new ArrayList<>();
                for (String id : ids) {
                    Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
                    if (item == null) {
                        return DataResult.error(() -> "Unknown item " + id);
                    }
                    items.add(item);
                }
                return DataResult.success(new Ingredient(items, null));
            }),
            i -> i.tag != null ? Either.left("#" + i.tag.location())
                    : i.items.size() == 1 ? Either.left(BuiltInRegistries.ITEM.getKey(i.items.get(0)).toString())
                    : Either.right(i.items.stream().map(it -> BuiltInRegistries.ITEM.getKey(it).toString()).toList()));

    /** The accepted items, by registry number (a tag is sent as its items). */
    public static final StreamCodec<ByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()).map(
                    ids -> new Ingredient(ids.stream().map(BuiltInRegistries.ITEM::byId).toList(), null),
                    i -> i.items().map(h -> BuiltInRegistries.ITEM.getId(h.value())).toList());

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = List.copyOf(items);
        this.tag = tag;
    }

    private static DataResult<Ingredient> parse(String s) {
        if (s.startsWith("#")) {
            return DataResult.success(new Ingredient(List.of(),
                    TagKey.create(Registries.ITEM, Identifier.parse(s.substring(1)))));
        }
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(s));
        return item == null ? DataResult.error(() -> "Unknown item " + s) : DataResult.success(new Ingredient(List.of(item), null));
    }

    public static Ingredient of(ItemLike... items) {
        // With no items this builds an ingredient that matches nothing, where Minecraft's
        // Ingredient throws on an empty item list.
        return new Ingredient(Stream.of(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    /** Every item this ingredient accepts. */
    public Stream<Holder<Item>> items() {
        if (tag != null) {
            List<Holder<Item>> out = new ArrayList<>();
            BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(out::add);
            return out.stream();
        }
        return items.stream().map(BuiltInRegistries.ITEM::wrapAsHolder);
    }

    @Override
    public boolean test(ItemStack stack) {
        return items().anyMatch(h -> stack.is(h.value()));
    }

    public SlotDisplay display() {
        // A tag is expanded here into one slot per item it holds, while Minecraft's display shows
        // a tag ingredient as a single tag slot.
        return new SlotDisplay.Composite(items().map(h -> (SlotDisplay) new SlotDisplay.ItemSlotDisplay(h)).toList());
    }
}
