// Stand-in for Brigadier's CommandDispatcher: a small working replacement that parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Redirects and forks on nodes are never followed here, unlike Brigadier, and errors carry plain
 * text messages instead of Brigadier's built-in exception types, so tests must match this stub's
 * wording.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    /** Adds the command to the root; a command of the same name is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    /** Parses the line from the reader's cursor and runs the command of the node it ends on. */
    public int execute(StringReader input, S source) throws CommandSyntaxException {
        Match<S> match = walk(root, input, source, Map.of());
        CommandContext<S> context = new CommandContext<>(source, input.getString(), match.arguments());
        return match.node().getCommand().run(context);
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** Walks from a node whose own text has been read; returns the runnable node the line ends on. */
    private Match<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        String line = reader.getString();
        String read = line.substring(0, reader.getCursor()).trim();
        reader.skipWhitespace();
        int start = reader.getCursor();
        List<CommandNode<S>> usable = node.getChildren().stream().filter(c -> c.canUse(source)).toList();
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return new Match<>(node, arguments);
            }
            if (node == root) {
                throw new CommandSyntaxException("Unknown command: the line is empty", line, start);
            }
            throw new CommandSyntaxException("Incomplete command '" + read + "', expected "
                    + expected(usable), line, start);
        }
        String word = reader.readUnquotedString();
        reader.setCursor(start);
        if (usable.isEmpty()) {
            if (node == root) {
                throw new CommandSyntaxException("Unknown command '" + word + "'", line, start);
            }
            throw new CommandSyntaxException("Unexpected trailing input '" + reader.getRemaining()
                    + "' after '" + read + "'", line, start);
        }
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            reader.setCursor(start + word.length());
            return walk(literal, reader, source, arguments);
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : usable) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument)) {
                continue;
            }
            reader.setCursor(start);
            try {
                Object value;
                try {
                    value = argument.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    if (e.getInput() != null) {
                        throw e;
                    }
                    throw new CommandSyntaxException(e.getRawMessage(), line, start);
                }
                if (reader.canRead() && !Character.isWhitespace(reader.peek())) {
                    throw new CommandSyntaxException("Expected whitespace to end argument "
                            + argument.getUsageText() + ", found '" + reader.getRemaining() + "'",
                            line, reader.getCursor());
                }
                Map<String, Object> branch = new LinkedHashMap<>(arguments);
                branch.put(argument.getName(), value);
                return walk(argument, reader, source, branch);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) {
                    best = e;
                }
            }
        }
        reader.setCursor(start);
        if (best != null) {
            throw best;
        }
        if (node == root) {
            throw new CommandSyntaxException("Unknown command '" + word + "'", line, start);
        }
        throw new CommandSyntaxException("Unknown argument '" + word + "' after '" + read + "', expected "
                + expected(usable), line, start);
    }

    private static <S> String expected(List<CommandNode<S>> options) {
        if (options.isEmpty()) {
            return "nothing more";
        }
        String names = options.stream().map(CommandNode::getUsageText).collect(Collectors.joining(", "));
        return options.size() == 1 ? names : "one of: " + names;
    }
}
