// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.server.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Forge's /config: "showfile <mod> <type>" points at a mod's config file; this project has no Forge config files. */
public class ConfigCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("config")
                .then(Commands.m_82127_("showfile")
                        .then(Commands.m_82129_("mod", StringArgumentType.word())
                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                        .executes(context -> {
                                            String mod = StringArgumentType.getString(context, "mod");
                                            String type = StringArgumentType.getString(context, "type");
                                            context.getSource().m_81352_(Component.m_237113_("No " + type + " config found for " + mod));
                                            return 0;
                                        })))));
    }
}
