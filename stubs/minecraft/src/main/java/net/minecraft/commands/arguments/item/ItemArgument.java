// Stand-in for Minecraft's ItemArgument: the item a command names (/give), by its id, with its components.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.serialization.DataResult;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * An item id such as {@code fwip:poison_dart} (the minecraft namespace is implied), looked up in the item registry,
 * optionally followed by components: {@code minecraft:potion[potion_contents={potion:"minecraft:water"}]}, each value
 * SNBT read with its component type's codec.
 */
public class ItemArgument implements ArgumentType<ItemInput> {
    private static final DynamicCommandExceptionType UNKNOWN_ITEM = new DynamicCommandExceptionType(
            id -> () -> "Unknown item '" + id + "'");
    private static final DynamicCommandExceptionType UNKNOWN_COMPONENT = new DynamicCommandExceptionType(
            id -> () -> "Unknown item component '" + id + "'");
    private static final DynamicCommandExceptionType REPEATED_COMPONENT = new DynamicCommandExceptionType(
            id -> () -> "Item component '" + id + "' was repeated, but only one value can be specified");
    private static final Dynamic2CommandExceptionType MALFORMED_COMPONENT = new Dynamic2CommandExceptionType(
            (id, why) -> () -> "Malformed '" + id + "' component: '" + why + "'");

    private final HolderLookup<Item> items;
    private final RegistryOps<Tag> ops;

    public ItemArgument(CommandBuildContext context) {
        this.items = context.lookupOrThrow(Registries.ITEM);
        this.ops = context.createSerializationContext(NbtOps.INSTANCE);
    }

    public static ItemArgument item(CommandBuildContext context) {
        return new ItemArgument(context);
    }

    public static ItemInput getItem(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = IdentifierArgument.read(reader);
        var item = items.get(ResourceKey.create(Registries.ITEM, id));
        if (item.isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN_ITEM.createWithContext(reader, id);
        }
        DataComponentMap.Builder components = DataComponentMap.builder();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            readComponents(reader, components);
        }
        return new ItemInput(item.get(), components.build());
    }

    /** {@code name=value, ...]}: each name a registered, saved component type, given once. */
    private void readComponents(StringReader reader, DataComponentMap.Builder components) throws CommandSyntaxException {
        Set<DataComponentType<?>> seen = new HashSet<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int at = reader.getCursor();
            Identifier id = IdentifierArgument.read(reader);
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
            if (type == null || type.codec() == null) {
                reader.setCursor(at);
                throw UNKNOWN_COMPONENT.createWithContext(reader, id);
            }
            if (!seen.add(type)) {
                reader.setCursor(at);
                throw REPEATED_COMPONENT.createWithContext(reader, id);
            }
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            readValue(reader, id, type, components);
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != ',') break;
            reader.skip();
            reader.skipWhitespace();
        }
        reader.expect(']');
    }

    private <T> void readValue(StringReader reader, Identifier id, DataComponentType<T> type,
                               DataComponentMap.Builder components) throws CommandSyntaxException {
        int at = reader.getCursor();
        Tag tag = TagParser.parseAsArgument(reader);
        DataResult<T> value = type.codec().parse(ops, tag);
        if (value.isError()) {
            reader.setCursor(at);
            throw MALFORMED_COMPONENT.createWithContext(reader, id, value.errorMessage().orElse(""));
        }
        components.set(type, value.getOrThrow());
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Completes only item ids, even once a '[' has been typed; Minecraft's ItemArgument also
        // suggests the bracket, component names, '=' and separators.
        return SharedSuggestionProvider.suggestResource(
                items.listElements().map(h -> h.key().identifier()).toList(), builder);
    }
}
