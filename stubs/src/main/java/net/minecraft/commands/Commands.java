// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** The server's command tree and the way a command line is run against it. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {}

    /** literal(String). */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    /** argument(String, ArgumentType). */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher(). */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /**
     * performPrefixedCommand(source, command): strips a leading '/', parses and runs; a syntax error or a failure
     * inside the command is sent to the source. Returns the command's result, 0 on failure.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0)
                source.m_81352_(Component.m_237113_(e.getContext()).m_130940_(ChatFormatting.GRAY));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
            return 0;
        }
    }
}
