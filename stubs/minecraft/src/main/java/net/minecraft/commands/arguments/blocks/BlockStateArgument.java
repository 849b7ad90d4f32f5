// Stand-in for Minecraft's BlockStateArgument: a block state with its data, as /setblock and /fill take it.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/** {@code namespace:block[property=value,...]{data}}, e.g. {@code minecraft:dispenser[facing=east]}. */
public class BlockStateArgument implements ArgumentType<BlockInput> {
    private final HolderLookup<Block> blocks;

    public BlockStateArgument(CommandBuildContext context) {
        this.blocks = context.lookupOrThrow(Registries.BLOCK);
    }

    public static BlockStateArgument block(CommandBuildContext context) {
        return new BlockStateArgument(context);
    }

    public static BlockInput getBlock(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    @Override
    public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        BlockStateParser.BlockResult result = BlockStateParser.parseForBlock(blocks, reader, true);
        return new BlockInput(result.blockState(), result.nbt());
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only block ids are suggested here, while the game's parser also suggests the bracket,
        // property names and values once an id is typed.
        return SharedSuggestionProvider.suggestResource(
                blocks.listElements().map(h -> h.key().identifier()).toList(), builder);
    }
}
