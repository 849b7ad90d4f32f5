// Stand-in for Mojang's CommandNode: only what this mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * One node of a command tree: the root (no name), a literal word, or a named argument read by an
 * {@link ArgumentType}. Children are kept in insertion order; a node is usable by a source when its
 * requirement accepts it. A redirecting node goes on parsing at its target, its modifier turning the source.
 */
public class CommandNode<S> {
    private static final DynamicCommandExceptionType EXPECTED_LITERAL = new DynamicCommandExceptionType(
            l -> () -> "Expected literal " + l);

    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement;
    private Command<S> command;
    private SuggestionProvider<S> suggestions;
    private final CommandNode<S> redirect;
    private final RedirectModifier<S> modifier;
    private final boolean forks;

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command,
                       SuggestionProvider<S> suggestions) {
        this(name, type, requirement, command, suggestions, null, null, false);
    }

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command,
                       SuggestionProvider<S> suggestions, CommandNode<S> redirect, RedirectModifier<S> modifier,
                       boolean forks) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
        this.redirect = redirect;
        this.modifier = modifier;
        this.forks = forks;
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    public RedirectModifier<S> getRedirectModifier() {
        return modifier;
    }

    /** Whether the rest runs once per source the modifier gave, a failure of one not stopping the others. */
    public boolean isFork() {
        return forks;
    }

    public String getName() {
        return name;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean isLiteral() {
        return type == null && name != null;
    }

    /** Adds a child; a child with the same name merges into the existing one (its command and children win). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> c : node.getChildren()) old.addChild(c);
    }

    /** Reads this node's token at the reader's cursor and returns its value (the literal word for literals). */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (type != null) return type.parse(reader);
        if (reader.canRead(name.length())
                && reader.getString().startsWith(name, start)
                && (!reader.canRead(name.length() + 1) || reader.peek(name.length()) == ' ')) {
            reader.setCursor(start + name.length());
            return name;
        }
        throw EXPECTED_LITERAL.createWithContext(reader, name);
    }

    /** Completions for this node's token: the literal itself, the custom provider, or the argument type's own. */
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (type == null) {
            if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(name);
            return builder.buildFuture();
        }
        if (suggestions != null) return suggestions.getSuggestions(context, builder);
        return type.listSuggestions(context, builder);
    }
}
