// Stand-in for Mojang's ArgumentBuilder: only what this mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.SingleRedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Collects a node's children, command and requirement, then builds the node. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private CommandNode<S> target;
    private RedirectModifier<S> modifier;
    private boolean forks;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument.build());
        return getThis();
    }

    public T then(CommandNode<S> argument) {
        arguments.add(argument);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /** After this node the command goes on at {@code target}, with the same source. */
    public T redirect(CommandNode<S> target) {
        return forward(target, null, false);
    }

    /** After this node the command goes on at {@code target}, with the source the modifier makes. */
    public T redirect(CommandNode<S> target, SingleRedirectModifier<S> modifier) {
        return forward(target, c -> List.of(modifier.apply(c)), false);
    }

    /** After this node the command goes on at {@code target} once for each source the modifier makes. */
    public T fork(CommandNode<S> target, RedirectModifier<S> modifier) {
        return forward(target, modifier, true);
    }

    private T forward(CommandNode<S> target, RedirectModifier<S> modifier, boolean forks) {
        this.target = target;
        this.modifier = modifier;
        this.forks = forks;
        return getThis();
    }

    public abstract CommandNode<S> build();

    /** Builds the node with the given name and type and attaches the collected children. */
    protected CommandNode<S> buildNode(String name, com.mojang.brigadier.arguments.ArgumentType<?> type,
                                       com.mojang.brigadier.suggestion.SuggestionProvider<S> suggestions) {
        CommandNode<S> node = new CommandNode<>(name, type, requirement, command, suggestions, target, modifier,
                forks);
        for (CommandNode<S> child : arguments) node.addChild(child);
        return node;
    }
}
