// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID> {
    private UuidArgument() {}

    /** uuid(). */
    public static UuidArgument m_113850_() { return new UuidArgument(); }

    /** getUuid(context, name). */
    public static UUID m_113853_(CommandContext<?> context, String name) { return context.getArgument(name, UUID.class); }

    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.digit(reader.peek(), 16) >= 0 || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            // Throws with the input and cursor as context, unlike Minecraft's UUID argument, which
            // throws its invalid-UUID error without context.
            throw new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID")).createWithContext(reader);
        }
    }
}
