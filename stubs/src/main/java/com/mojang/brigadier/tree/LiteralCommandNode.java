// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    public String getName() { return literal; }

    /** True when the literal stands at the cursor as a whole word. */
    boolean matches(StringReader reader) {
        int start = reader.getCursor();
        String s = reader.getString();
        return s.startsWith(literal, start) && (start + literal.length() == s.length() || s.charAt(start + literal.length()) == ' ');
    }

    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        // Brigadier throws its shared built-in literal-incorrect type here; this stub makes a new
        // exception type on each failure, with the same message text.
        if (!matches(reader))
            throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal)).createWithContext(reader);
        reader.setCursor(reader.getCursor() + literal.length());
    }
}
