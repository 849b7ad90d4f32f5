// Stand-in for Minecraft's DimensionArgument: only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

/** A dimension id, resolved to the server's level of that dimension when the command runs. */
public class DimensionArgument implements ArgumentType<Identifier> {
    /**
     * Built from a plain string here, where Minecraft's uses a translated message.
     */
    private static final DynamicCommandExceptionType INVALID_DIMENSION =
            new DynamicCommandExceptionType(id -> () -> "Unknown dimension '" + id + "'");

    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Identifier id = context.getArgument(name, Identifier.class);
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) throw INVALID_DIMENSION.create(id);
        return level;
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        return IdentifierArgument.read(reader);
    }

    /** The ids of the levels the server runs. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only a server-side source gets suggestions here; Minecraft's takes the levels of any
        // SharedSuggestionProvider, so the client suggests too.
        if (!(context.getSource() instanceof CommandSourceStack source)) return Suggestions.empty();
        List<Identifier> ids = new ArrayList<>();
        for (ServerLevel level : source.getServer().getAllLevels()) ids.add(level.dimension().identifier());
        return SharedSuggestionProvider.suggestResource(ids, builder);
    }
}
