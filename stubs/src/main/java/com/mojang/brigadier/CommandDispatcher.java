// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a command line against it and runs the matching command. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses input from the root and runs the command found; errors carry the input and the cursor. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parse(root, reader, source, new LinkedHashMap<>());
        if (parse.error != null) throw parse.error;
        return parse.node.getCommand().run(new CommandContext<>(source, input, parse.arguments));
    }

    private static final class Parse<S> {
        CommandNode<S> node;
        Map<String, Object> arguments;
        CommandSyntaxException error;
        int depth;
    }

    private static CommandSyntaxException error(String text, StringReader at) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).createWithContext(at);
    }

    /** Tries node's children at the cursor: a matching literal alone, else every argument child, keeping the deepest error. */
    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().length() > 0 && reader.getString().startsWith(literal.getLiteral(), start)) {
                    int end = start + literal.getLiteral().length();
                    if (end == reader.getString().length() || reader.getString().charAt(end) == ' ') {
                        candidates.clear();
                        candidates.add(child);
                        break;
                    }
                }
            } else candidates.add(child);
        }
        Parse<S> best = null;
        // The first candidate, in child order, that reaches the end of the input with a command
        // wins at once; brigadier parses every candidate first and then prefers one that used up
        // all the input without errors.
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            Parse<S> result = new Parse<>();
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ')
                    throw error("Expected whitespace to end one argument, but found trailing data", reader);
            } catch (CommandSyntaxException e) {
                result.error = e;
                result.depth = reader.getCursor();
                best = better(best, result);
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    result.node = child;
                    result.arguments = args;
                    return result;
                }
                result.error = error("Unknown or incomplete command", reader);
                result.depth = reader.getCursor();
                best = better(best, result);
                continue;
            }
            if (!reader.canRead(2)) {
                // a lone trailing space: nothing follows it to parse
                result.error = error("Incorrect argument for command", reader);
                result.depth = reader.getCursor();
                best = better(best, result);
                continue;
            }
            reader.skip();
            Parse<S> deeper = parse(child, reader, source, args);
            if (deeper.error == null) return deeper;
            best = better(best, deeper);
        }
        reader.setCursor(start);
        if (best == null) {
            best = new Parse<>();
            best.error = error(node == root ? "Unknown command" : "Incorrect argument for command", reader);
            best.depth = start;
        }
        return best;
    }

    /**
     * Keeps the error whose cursor got further, and a tie keeps the earlier one; brigadier throws
     * a branch's own error only when it is the only one, and otherwise a generic unknown-command
     * or incorrect-argument error.
     */
    private Parse<S> better(Parse<S> a, Parse<S> b) {
        return a == null || b.depth > a.depth ? b : a;
    }
}
