// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    /**
     * This enum is private here, and brigadier's public StringType and getType() are absent.
     */
    private enum Kind { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final Kind kind;

    private StringArgumentType(Kind kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(Kind.SINGLE_WORD); }
    public static StringArgumentType string() { return new StringArgumentType(Kind.QUOTABLE_PHRASE); }
    public static StringArgumentType greedyString() { return new StringArgumentType(Kind.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == Kind.GREEDY_PHRASE) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        }
        return kind == Kind.SINGLE_WORD ? reader.readUnquotedString() : reader.readString();
    }
}
