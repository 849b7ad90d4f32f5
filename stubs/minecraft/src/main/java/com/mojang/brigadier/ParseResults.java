// Stand-in for Mojang's ParseResults: how far a command line parsed, with the nodes and arguments read so far
// (after a redirecting node, the rest of the line is its child's).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    private final S source;
    private final String input;
    private final List<CommandNode<S>> nodes;
    private final List<Integer> starts;
    private final Map<String, Object> arguments;
    private final int end;
    private final int next;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    private final ParseResults<S> child;

    /**
     * @param starts where each node's token starts in the input
     * @param end    where the last parsed token ends
     * @param next   where the unparsed rest of the input starts (after the separator)
     */
    ParseResults(S source, String input, List<CommandNode<S>> nodes, List<Integer> starts,
                 Map<String, Object> arguments, int end, int next, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this(source, input, nodes, starts, arguments, end, next, exceptions, null);
    }

    ParseResults(S source, String input, List<CommandNode<S>> nodes, List<Integer> starts,
                 Map<String, Object> arguments, int end, int next, Map<CommandNode<S>, CommandSyntaxException> exceptions,
                 ParseResults<S> child) {
        this.child = child;
        this.source = source;
        this.input = input;
        this.nodes = List.copyOf(nodes);
        this.starts = List.copyOf(starts);
        this.arguments = arguments;
        this.end = end;
        this.next = next;
        this.exceptions = exceptions;
    }

    S getSource() {
        return source;
    }

    String getInput() {
        return input;
    }

    List<CommandNode<S>> getNodes() {
        return nodes;
    }

    List<Integer> getStarts() {
        return starts;
    }

    Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }

    int getNext() {
        return child != null ? child.getNext() : next;
    }

    /** The parse of what followed a redirecting last node, or null. */
    ParseResults<S> getChild() {
        return child;
    }

    /** Whether the whole input was read by the nodes walked. */
    boolean isComplete() {
        return child != null ? child.isComplete() : !nodes.isEmpty() && end == input.length();
    }

    CommandContext<S> getContext() {
        return getContext(source);
    }

    CommandContext<S> getContext(S source) {
        return new CommandContext<>(source, arguments);
    }
}
