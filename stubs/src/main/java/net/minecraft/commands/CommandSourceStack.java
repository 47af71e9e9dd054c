// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permission level; output goes to its CommandSource. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    /** Built by the server (console), entities and players (ServerPlayer.m_20203_). */
    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                               String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** withSuppressedOutput(). */
    public CommandSourceStack m_81324_() {
        return silent ? this : new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true);
    }

    /** hasPermission(int). */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getTextName(). */
    public String m_81368_() { return textName; }

    /** getServer(). */
    public MinecraftServer m_81377_() { return server; }

    /** getEntity(). */
    public Entity m_81373_() { return entity; }

    /** getPlayer(): null unless a player runs the command. */
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }

    /** getPlayerOrException(). */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }

    /** sendSuccess(Supplier, broadcastToAdmins): the message reaches the source unless output is suppressed. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // The broadcastToAdmins flag is ignored in this stub, whereas in Minecraft a true value
        // also relays the success message to other online operators.
        if (!silent && source.m_6999_()) source.m_213846_(message.get());
    }

    /** sendFailure(Component): the message, in red, reaches the source unless output is suppressed. */
    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
