// Stand-in for Minecraft's BlockStateParser: only what this mod calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Optional;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads {@code namespace:block[property=value,...]{data}} into a block state and its block entity's data. */
public class BlockStateParser {
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> () -> "Unknown block type '" + id + "'");
    private static final Dynamic2CommandExceptionType UNKNOWN_PROPERTY =
            new Dynamic2CommandExceptionType((block, p) -> () -> "Block " + block + " does not have property '" + p + "'");
    private static final Dynamic2CommandExceptionType INVALID_VALUE =
            new Dynamic2CommandExceptionType((p, v) -> () -> "Property '" + p + "' can't be set to '" + v + "'");
    private static final SimpleCommandExceptionType UNCLOSED =
            new SimpleCommandExceptionType(() -> "Expected closing ] for block state properties");
    private static final SimpleCommandExceptionType NO_DATA =
            new SimpleCommandExceptionType(() -> "Block data is not allowed here");
    private static final DynamicCommandExceptionType INVALID_NBT =
            new DynamicCommandExceptionType(why -> () -> "Invalid block data: " + why);

    /** The state read, and the block entity data that followed it in braces (or null). */
    public record BlockResult(BlockState blockState, CompoundTag nbt) {}

    private BlockStateParser() {}

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(input), allowNbt);
    }

    /** Reads from the reader's cursor up to the end of the block (its properties and data, if any). */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = IdentifierArgument.read(reader);
        Optional<Holder.Reference<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN_BLOCK.createWithContext(reader, id);
        }
        BlockState state = block.get().value().defaultBlockState();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = readUntil(reader, '=');
                Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
                if (property == null || !reader.canRead()) {
                    reader.setCursor(at);
                    throw UNKNOWN_PROPERTY.createWithContext(reader, id, name);
                }
                reader.skip();
                at = reader.getCursor();
                String value = readUntil(reader, ',');
                // A property given twice keeps its last value in this stub, while the game's
                // parser refuses the second one with a duplicate-property error.
                state = withValue(state, property, value, reader, at);
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw UNCLOSED.createWithContext(reader);
            reader.skip();
        }
        CompoundTag nbt = null;
        if (reader.canRead() && reader.peek() == '{') {
            // This stub throws here, while the game's parser reads data only when allowNbt is set
            // and otherwise leaves the brace unread for its caller.
            if (!allowNbt) throw NO_DATA.createWithContext(reader);
            nbt = readCompound(reader);
        }
        return new BlockResult(state, nbt);
    }

    /** Reads the braces that start at the cursor, up to the one that closes them (quoted text may hold braces). */
    private static CompoundTag readCompound(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int depth = 0;
        char quote = 0;
        do {
            char c = reader.read();
            if (quote != 0) {
                if (c == '\\' && reader.canRead()) reader.skip();
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        } while (depth > 0 && reader.canRead());
        try {
            return TagParser.parseCompoundFully(reader.getString().substring(start, reader.getCursor()));
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw INVALID_NBT.createWithContext(reader, e.getMessage());
        }
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value,
                                                                  StringReader reader, int at) throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            reader.setCursor(at);
            throw INVALID_VALUE.createWithContext(reader, property.getName(), value);
        }
        return state.setValue(property, parsed.get());
    }

    private static String readUntil(StringReader reader, char stop) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != stop && reader.peek() != ']') reader.skip();
        return reader.getString().substring(start, reader.getCursor()).trim();
    }
}
