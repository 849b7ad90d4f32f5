// Stand-in for Mojang's CommandDispatcher: only what this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree, parses command lines against it (word by word, separated by single
 * spaces, only through nodes the source can use; after a redirecting node at its target), runs the
 * command of the last node reached (once for each source the redirects' modifiers give), and
 * completes the token under the cursor.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(() -> "Unknown or incomplete command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(() -> "Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(() -> "Expected whitespace to end one argument, but found trailing data");

    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs the parsed command. Each redirect's modifier turns every source into the sources the rest runs with;
     * once a fork was passed, a failure for one source is dropped and the others go on.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getInput();
        ParseResults<S> last = parse;
        while (last.getChild() != null) last = last.getChild();
        if (!last.isComplete()) {
            if (last.getExceptions().size() == 1) throw last.getExceptions().values().iterator().next();
            StringReader at = new StringReader(input);
            at.setCursor(last.getNext());
            throw (last.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(at);
        }
        Command<S> command = last.getNodes().get(last.getNodes().size() - 1).getCommand();
        if (command == null) {
            StringReader at = new StringReader(input);
            at.setCursor(input.length());
            throw UNKNOWN_COMMAND.createWithContext(at);
        }
        List<S> sources = List.of(parse.getSource());
        boolean forked = false;
        for (ParseResults<S> p = parse; p.getChild() != null; p = p.getChild()) {
            CommandNode<S> node = p.getNodes().get(p.getNodes().size() - 1);
            forked |= node.isFork();
            if (node.getRedirectModifier() == null) continue;
            List<S> next = new ArrayList<>();
            for (S source : sources) {
                try {
                    next.addAll(node.getRedirectModifier().apply(p.getContext(source)));
                } catch (CommandSyntaxException e) {
                    if (!forked) throw e;
                }
            }
            sources = next;
        }
        int result = 0;
        for (S source : sources) {
            try {
                result += command.run(last.getContext(source));
            } catch (CommandSyntaxException e) {
                if (!forked) throw e;
            }
        }
        return result;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, new ArrayList<>(), new ArrayList<>(),
                new LinkedHashMap<>(), 0);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, List<CommandNode<S>> nodes,
                                       List<Integer> starts, Map<String, Object> args, int end) {
        int start = reader.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> found = new ArrayList<>();
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Object value;
            try {
                value = child.parse(r);
                if (r.canRead() && r.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(r);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<CommandNode<S>> n = new ArrayList<>(nodes);
            n.add(child);
            List<Integer> s = new ArrayList<>(starts);
            s.add(start);
            Map<String, Object> a = new LinkedHashMap<>(args);
            if (!child.isLiteral()) a.put(child.getName(), value);
            int childEnd = r.getCursor();
            if (r.canRead()) r.skip();
            if (r.canRead() && child.getRedirect() != null) {
                ParseResults<S> rest = parseNodes(child.getRedirect(), r, source, new ArrayList<>(), new ArrayList<>(),
                        new LinkedHashMap<>(), childEnd);
                found.add(new ParseResults<>(source, reader.getString(), n, s, a, childEnd, r.getCursor(), Map.of(), rest));
            } else if (r.canRead()) {
                found.add(parseNodes(child, r, source, n, s, a, childEnd));
            } else {
                found.add(new ParseResults<>(source, reader.getString(), n, s, a, childEnd, r.getCursor(), Map.of()));
            }
        }
        if (found.isEmpty()) {
            return new ParseResults<>(source, reader.getString(), nodes, starts, args, end, start, errors);
        }
        // A parse that read everything wins; otherwise the one that got furthest.
        found.sort(Comparator.comparing((ParseResults<S> p) -> !p.isComplete()).thenComparing(p -> -p.getNext()));
        return found.get(0);
    }

    /** A literal child that matches the next word is the only candidate; otherwise every argument child is. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal != null && literal.isLiteral()) return List.of(literal);
        List<CommandNode<S>> args = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (!c.isLiteral()) args.add(c);
        return args;
    }

    /** Completions for the token at the end of the parsed input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getInput();
        // After a redirect the completions are those of the part after it, which began at the redirect's target.
        CommandNode<S> from = root;
        while (parse.getChild() != null) {
            from = parse.getNodes().get(parse.getNodes().size() - 1).getRedirect();
            parse = parse.getChild();
        }
        List<CommandNode<S>> nodes = parse.getNodes();
        CommandNode<S> parent;
        int start;
        if (parse.isComplete()) {
            parent = nodes.size() >= 2 ? nodes.get(nodes.size() - 2) : from;
            start = parse.getStarts().get(nodes.size() - 1);
        } else {
            parent = nodes.isEmpty() ? from : nodes.get(nodes.size() - 1);
            start = parse.getNext();
        }
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getSource())) continue;
            try {
                all.add(child.listSuggestions(parse.getContext(), new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException e) {
                // a provider that cannot read the context offers nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
