/*
 * Builds the /admesferas command tree and turns each subcommand's arguments into a call on the
 * dragon service from ChampionsCoreServer.get().dragons() or on the static dragon APIs, then
 * echoes the returned string through reply. Subcommands whose set argument is optional fall back
 * to "earth" when it is left out. The status branches add red notices for sets that have no room
 * after the main reply, configurar loads and checks a JSON file from the config directory before
 * handing it on, and branches that parse a UUID, an operation or a cache name turn
 * IllegalArgumentException into a short error string. Every executor defined here returns reply's
 * status of 1.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.api.ChampionsDragonScriptApi;
import com.melvora.core.server.ChampionsCoreServer;
import com.google.gson.Gson;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/** The /admesferas root. */
final class DragonAdminCommands {

    /**
     * Reads the word argument named "set"; only branches that declare that argument may call it,
     * because Brigadier throws when the argument is absent.
     */
    private static String set(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "set");
    }

    /**
     * Identifies the caller to the service methods by the string the source gives from m_81368_.
     */
    private static String actor(CommandContext<CommandSourceStack> context) {
        return context.getSource().m_81368_();
    }

    /**
     * Prefixes every result with "Dragon Balls: " so that all answers from this tree look the
     * same, and returns 1 so that the command counts as one success.
     */
    private static int reply(CommandContext<CommandSourceStack> context, String result) {
        context.getSource().m_288197_(() -> Component.m_237113_("Dragon Balls: " + result), false);
        return 1;
    }

    /**
     * Tells the admin about every set (or only the given one) that has no room
     * to place its balls; returns the given status unchanged.
     */
    private static int noRoom(CommandContext<CommandSourceStack> context, String onlySet, int status) {
        // A runtime failure from the dragon service is swallowed, so the reply that was already
        // sent stands and the given status is still returned.
        try {
            for (String set : ChampionsCoreServer.get().dragons().noRoom(onlySet)) {
                // When the source yields no player, a fixed English note replaces the localized
                // message, which needs a player to build it.
                ServerPlayer admin = context.getSource().m_230896_();
                Component note = admin != null
                        ? ChampionsDragonApi.message(admin, "championscore.dragon.no_room_admin", set)
                        : Component.m_237113_("Set " + set + ": no room on land for 7 balls "
                        + "- enlarge the world border or move the shrine");
                // Each set without room gets its own line, styled red.
                MutableComponent styled = note.m_6881_().m_130940_(ChatFormatting.RED);
                context.getSource().m_288197_(() -> styled, false);
            }
        } catch (RuntimeException boot) {
            return status;
        }
        return status;
    }

    /**
     * Registers the whole tree once. Argument types enforce ranges before any executor runs:
     * recuperar's star must be 1–7 and raioespera's blocks 8–128, so the service never sees values
     * outside those ranges. recuperar with forcar calls the same recoverBall with an extra true.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate on the root guards every child, including the
        // DragonSummonerCommands subtree. In status, reply runs first because its result is the
        // status argument passed to noRoom, so the set list or snapshot appears before the red
        // no-room notes; the form with a set limits those notes to that set.
        dispatcher.register(Commands.m_82127_("admesferas")
                .requires(source -> source.m_6761_(2))
                .executes(context -> reply(context,
                        "status | iniciar | cancelar | invocarforcado | shrine | configurar | gravarextras | recuperar | entregas | entrega <id> | diagnostico [grant_id] | cancelarentrega <id> | raioespera <set> <blocos> | parametro <key> <valor> | mensagem <key> <locale> <texto> | resetarmensagem <key> <locale> | reconciliar | reconciliarcache | invocador [ver | liberar <set>|todos | liberar jogador <nick> | regra ligar|desligar|padrao | recarregar]"))
                .then(DragonSummonerCommands.arvore())
                .then(Commands.m_82127_("status")
                        .executes(context -> noRoom(context, null,
                                reply(context, ChampionsDragonScriptApi.sets())))
                        .then(Commands.m_82129_("set", StringArgumentType.word())
                                .executes(context -> noRoom(context, set(context),
                                        reply(context, ChampionsDragonScriptApi.snapshot(set(context)))))))
                .then(Commands.m_82127_("iniciar")
                        .executes(context -> reply(context, ChampionsDragonApi.start("earth", actor(context))))
                        .then(Commands.m_82129_("set", StringArgumentType.word())
                                .executes(context -> reply(context, ChampionsDragonApi.start(set(context), actor(context))))))
                .then(Commands.m_82127_("cancelar")
                        .executes(context -> reply(context,
                                ChampionsCoreServer.get().dragons().cancel("earth", actor(context))))
                        .then(Commands.m_82129_("set", StringArgumentType.word())
                                .executes(context -> reply(context,
                                        ChampionsCoreServer.get().dragons().cancel(set(context), actor(context))))))
                .then(Commands.m_82127_("invocarforcado")
                        .executes(context -> reply(context, ChampionsCoreServer.get().dragons()
                                .forceInvoke(context.getSource().m_81375_(), "earth")))
                        .then(Commands.m_82129_("set", StringArgumentType.word())
                                .executes(context -> reply(context, ChampionsCoreServer.get().dragons()
                                        .forceInvoke(context.getSource().m_81375_(), set(context))))))
                .then(Commands.m_82127_("shrine")
                        .executes(context -> reply(context, ChampionsDragonApi.shrine(
                                context.getSource().m_81375_(), "earth")))
                        .then(Commands.m_82129_("set", StringArgumentType.word())
                                .executes(context -> reply(context, ChampionsDragonApi.shrine(
                                        context.getSource().m_81375_(), set(context))))))
                .then(Commands.m_82127_("gravarextras")
                        .executes(context -> reply(context,
                                ChampionsCoreServer.get().dragons().writeNamekExtras(actor(context)))))
                .then(Commands.m_82127_("configurar")
                        .then(Commands.m_82129_("set", StringArgumentType.word()).executes(context -> {
                            var sourceId = set(context);
                            // Set ids are limited to 1–32 lowercase letters, digits or underscores
                            // before they become a file name, so an id cannot contain slashes or
                            // dots and the resolved file stays inside dragon-sets.
                            if (!sourceId.matches("[a-z0-9_]{1,32}")) {
                                return reply(context, "invalid_set");
                            }
                            // For example, the set namek reads
                            // championscore/dragon-sets/namek.json under the config directory.
                            Path file = FMLPaths.CONFIGDIR.get()
                                    .resolve("championscore/dragon-sets").resolve(sourceId + ".json");
                            try {
                                // Missing files, files that are not regular files and files over 1
                                // MiB (1 << 20 = 1,048,576 bytes) are refused before anything is
                                // read.
                                if (!Files.isRegularFile(file) || Files.size(file) > (1 << 20)) {
                                    return reply(context, "config_missing_or_too_large");
                                }
                                // Gson maps the JSON onto DragonCycle.Config; bad syntax throws,
                                // and an empty file yields null, whose id access then throws; both
                                // cases end in the catch below.
                                DragonCycle.Config raw = new Gson()
                                        .fromJson(Files.readString(file), DragonCycle.Config.class);
                                // the file's own id must match the set it is loaded for
                                if (!raw.id().equals(sourceId)) {
                                    // A config whose id is null also throws here and is reported
                                    // as invalid_config.
                                    return reply(context, "config_id_mismatch");
                                }
                                // Only a config that passed every check reaches the API, and its
                                // result string is echoed unchanged.
                                var result = ChampionsDragonApi.configure(raw, actor(context));
                                // The result is sent before any warning, so the warning shows as a
                                // second, yellow line.
                                int status = reply(context, result);
                                // warn when a successfully configured namek set lacks the extra wishes
                                var missing = "namek".equals(sourceId) && "success".equals(result) && DragonNamekExtras.enabled()
                                        ? DragonNamekExtras.missing(raw) : List.<String>of();
                                // missing holds the wish names that DragonNamekExtras reports
                                // absent; the Portuguese warning counts them, lists them and tells
                                // the admin to paste them from the example file and run configurar
                                // again.
                                if (!missing.isEmpty()) {
                                    context.getSource().m_288197_(() -> Component.m_237113_(
                                            "Dragon Balls: AVISO: este arquivo n\u00e3o tem "
                                                    + missing.size() + " dos desejos novos do Porunga ("
                                                    + String.join(", ", missing) + "). "
                                                    + "Eles N\u00c3O entram no pr\u00f3ximo ritual. "
                                                    + "Cole-os do config-exemplo/namek-desejos-novos.json no namek.json e rode configurar de novo.")
                                                    .m_130940_(ChatFormatting.YELLOW), false);
                                }
                                // The status of the main reply is returned, whether or not a
                                // warning was sent.
                                return status;
                            } catch (Exception exception) {
                                // Any failure, whether I/O, parsing or a null id, gives one reply
                                // naming the exception's simple class name.
                                return reply(context, "invalid_config: " + exception.getClass().getSimpleName());
                            }
                        })))
                .then(Commands.m_82127_("recuperar")
                        .then(Commands.m_82129_("set", StringArgumentType.word())
                                .then(Commands.m_82129_("star", IntegerArgumentType.integer(1, 7))
                                        .executes(context -> reply(context, ChampionsCoreServer.get().dragons()
                                                .recoverBall(set(context),
                                                        IntegerArgumentType.getInteger(context, "star"), actor(context))))
                                        // forced recovery
                                        .then(Commands.m_82127_("forcar")
                                                .executes(context -> reply(context, ChampionsCoreServer.get().dragons()
                                                        .recoverBall(set(context),
                                                                IntegerArgumentType.getInteger(context, "star"), actor(context), true)))))))
                .then(Commands.m_82127_("entregas")
                        .executes(context -> reply(context, ChampionsDragonScriptApi.caches())))
                .then(Commands.m_82127_("diagnostico")
                        .executes(context -> reply(context,
                                ChampionsCoreServer.get().dragons().treasures().diagnosis()))
                        .then(Commands.m_82129_("grant", StringArgumentType.word()).executes(context -> {
                            try {
                                // Text that is not a UUID makes UUID.fromString throw; the same
                                // catch also covers any IllegalArgumentException thrown inside the
                                // diagnosis call.
                                return reply(context, ChampionsCoreServer.get().dragons()
                                        .treasures().diagnosis(UUID.fromString(
                                                StringArgumentType.getString(context, "grant"))));
                            } catch (IllegalArgumentException bad) {
                                return reply(context, "invalid_grant");
                            }
                        })))
                .then(Commands.m_82127_("entrega")
                        .then(Commands.m_82129_("grant", StringArgumentType.word()).executes(context -> {
                            try {
                                // find returns null for an unknown grant; a known grant record is
                                // serialized whole with Gson for display.
                                var hunt = ChampionsCoreServer.get().dragons().treasures()
                                        .find(UUID.fromString(
                                                StringArgumentType.getString(context, "grant")));
                                return reply(context, hunt == null ? "unknown_grant"
                                        : new Gson().toJson(hunt));
                            } catch (IllegalArgumentException bad) {
                                // Raised only for text that is not a UUID or by the lookup itself;
                                // an unknown but well-formed id was answered above as
                                // unknown_grant.
                                return reply(context, "invalid_grant");
                            }
                        })))
                .then(Commands.m_82127_("cancelarentrega")
                        .then(Commands.m_82129_("grant", StringArgumentType.word()).executes(context -> {
                            try {
                                // The parsed id and the actor go to cancel, whose result string is
                                // echoed.
                                return reply(context, ChampionsCoreServer.get().dragons()
                                        .treasures().cancel(UUID.fromString(
                                                StringArgumentType.getString(context, "grant")), actor(context)));
                            } catch (IllegalArgumentException bad) {
                                return reply(context, "invalid_grant");
                            }
                        })))
                .then(Commands.m_82127_("raioespera")
                        .then(Commands.m_82129_("set", StringArgumentType.word())
                                .then(Commands.m_82129_("blocks", DoubleArgumentType.doubleArg(8D, 128D))
                                        .executes(context -> reply(context, ChampionsCoreServer.get().dragons()
                                                .setWaitRadius(set(context),
                                                        DoubleArgumentType.getDouble(context, "blocks"),
                                                        actor(context)))))))
                .then(Commands.m_82127_("parametro")
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                                .then(Commands.m_82129_("value", StringArgumentType.word())
                                        .executes(context -> reply(context, ChampionsCoreServer.get().dragons()
                                                .treasures().setSetting(
                                                        StringArgumentType.getString(context, "key"),
                                                        StringArgumentType.getString(context, "value"),
                                                        actor(context)))))))
                .then(Commands.m_82127_("mensagem")
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                                .then(Commands.m_82129_("locale", StringArgumentType.word())
                                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(context -> reply(context, ChampionsCoreServer.get().dragons()
                                                        .setMessage(
                                                                StringArgumentType.getString(context, "key"),
                                                                StringArgumentType.getString(context, "locale"),
                                                                StringArgumentType.getString(context, "text"),
                                                                actor(context))))))))
                .then(Commands.m_82127_("resetarmensagem")
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                                .then(Commands.m_82129_("locale", StringArgumentType.word())
                                        .executes(context -> reply(context, ChampionsCoreServer.get().dragons()
                                                .resetMessage(
                                                        StringArgumentType.getString(context, "key"),
                                                        StringArgumentType.getString(context, "locale"),
                                                        actor(context)))))))
                .then(Commands.m_82127_("reconciliar")
                        .then(Commands.m_82129_("set", StringArgumentType.word())
                                .then(Commands.m_82129_("operation", StringArgumentType.word())
                                        .then(Commands.m_82129_("applied", BoolArgumentType.bool()).executes(context -> {
                                            try {
                                                // Any IllegalArgumentException thrown while
                                                // reconciling the grant is reported as
                                                // invalid_operation instead of failing the command.
                                                return reply(context,
                                                        ChampionsDragonScriptApi.reconcileGrant(set(context),
                                                                StringArgumentType.getString(context, "operation"),
                                                                BoolArgumentType.getBool(context, "applied"), actor(context)));
                                            } catch (IllegalArgumentException invalid) {
                                                return reply(context, "invalid_operation");
                                            }
                                        })))))
                .then(Commands.m_82127_("reconciliarcache")
                        .then(Commands.m_82129_("cache", StringArgumentType.word())
                                .then(Commands.m_82129_("applied", BoolArgumentType.bool())
                                        .executes(context -> {
                                            try {
                                                // Any IllegalArgumentException thrown while
                                                // reconciling the cache is reported as
                                                // invalid_cache, in the same way as reconciliar.
                                                return reply(context,
                                                        ChampionsDragonScriptApi.reconcileCache(
                                                                StringArgumentType.getString(context, "cache"),
                                                                BoolArgumentType.getBool(context, "applied"), actor(context)));
                                            } catch (IllegalArgumentException invalid) {
                                                return reply(context, "invalid_cache");
                                            }
                                        })))));
    }
}
