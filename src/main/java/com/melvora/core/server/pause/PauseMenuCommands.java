/*
 * Builds the /pausa Brigadier command tree and its handlers. build() assembles the literal and
 * argument nodes. Each executes callback reads the 'entrada' argument, resolves a Target into one
 * online player or null for everyone, calls the matching ChampionsPauseMenuApi operation and turns
 * its ResultCode into a chat reply. Entry suggestions come from the running PauseMenuService, and
 * player suggestions come from the online list. Every handler returns through reply, so the
 * command result is 1 on success, 0 on a refused operation, and the player count for a global
 * refresh; an offline player name aborts the command through the exception thrown by online.
 */
package com.melvora.core.server.pause;

import com.melvora.core.api.ChampionsPauseMenuApi;
import com.melvora.core.api.ResultCode;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /pausa}: comandos de administração do menu de pausa (exigem nível de
 * permissão 2).
 *
 * <p>{@code recarregar} relê o {@code pause_menu.json}; {@code badge},
 * {@code estado}, {@code bloquear}, {@code liberar}, {@code esconder} e
 * {@code mostrar} operam as entradas do menu atual pela
 * {@link ChampionsPauseMenuApi}; {@code atualizar} reenvia o menu aos jogadores.
 */
public final class PauseMenuCommands {

    /** Alvo de uma ação: todos online (null) ou um jogador resolvido pelo nome. */
    @FunctionalInterface
    private interface Target {
        @Nullable
        ServerPlayer get(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
    }

    /**
     * Backs the "*" branch: it ignores the context and always yields null.
     */
    private static final Target EVERYONE = ctx -> null;
    /**
     * Backs the named branch: it reads the "alvo" argument and fails the command if that player is
     * not online.
     */
    private static final Target NAMED = ctx -> online(ctx, "alvo");

    private PauseMenuCommands() {}

    /** Sugestões dos argumentos de jogador: os nomes dos jogadores online. */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS =
        (ctx, builder) -> SharedSuggestionProvider.m_82967_(ctx.getSource().m_81377_().m_7641_(), builder);

    /** Sugestões das ids de entrada do menu atual; nenhuma se o serviço não estiver rodando. */
    private static final SuggestionProvider<CommandSourceStack> ENTRIES = (ctx, builder) -> {
        PauseMenuService service = PauseMenuService.getIfRunning();
        // The provider runs each time suggestions are requested, so after a reload the Tab list
        // follows the current ids without rebuilding the tree.
        return SharedSuggestionProvider.m_82970_(service == null ? List.of() : service.ids(), builder);
    };

    /**
     * Returns the root builder only; registering it with a dispatcher is left to the caller.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The requires check sits on the root, so every subcommand below, recarregar included,
        // inherits the level 2 gate.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("pausa")
            .requires(src -> src.m_6761_(2));

        root.then(Commands.m_82127_("recarregar").executes(ctx -> reload(ctx.getSource())));

        // Badges e estados por entrada. "limpar" remove o badge.
        root.then(targeted("badge", alvo -> entry()
            .then(Commands.m_82127_("limpar").executes(ctx -> badge(ctx, alvo, null)))
            .then(Commands.m_82129_("texto", StringArgumentType.greedyString())
                .executes(ctx -> badge(ctx, alvo, StringArgumentType.getString(ctx, "texto"))))));

        // estado has no "*" branch and reads its player from "jogador", so it always acts on one
        // online player; the on and off literals become the boolean passed to setState.
        root.then(Commands.m_82127_("estado")
            .then(Commands.m_82129_("jogador", StringArgumentType.word()).suggests(PLAYERS)
                .then(entry()
                    .then(Commands.m_82127_("on").executes(ctx -> state(ctx, true)))
                    .then(Commands.m_82127_("off").executes(ctx -> state(ctx, false))))));

        // Trava por entrada, com motivo opcional. "*" aplica a todos.
        root.then(targeted("bloquear", alvo -> entry()
            .executes(ctx -> lock(ctx, alvo, null))
            .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                .executes(ctx -> lock(ctx, alvo, StringArgumentType.getString(ctx, "motivo"))))));
        // liberar takes no reason argument, unlike bloquear.
        root.then(targeted("liberar", alvo -> entry().executes(ctx -> unlock(ctx, alvo))));

        // Visibilidade por jogador.
        root.then(targeted("esconder", alvo -> entry().executes(ctx -> visibility(ctx, alvo, true))));
        // esconder and mostrar share visibility(); only the boolean chooses between hide and show.
        root.then(targeted("mostrar", alvo -> entry().executes(ctx -> visibility(ctx, alvo, false))));

        // With no player the whole server is refreshed through refreshAll; with a name, refresh
        // resolves it and fails if that player is offline.
        root.then(Commands.m_82127_("atualizar")
            .executes(ctx -> refreshAll(ctx.getSource()))
            .then(Commands.m_82129_("jogador", StringArgumentType.word()).suggests(PLAYERS)
                .executes(PauseMenuCommands::refresh)));

        return root;
    }

    /**
     * A new builder on each call, so the subtrees under "*" and under a player name never share
     * one mutable node.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> entry() {
        return Commands.m_82129_("entrada", StringArgumentType.word()).suggests(ENTRIES);
    }

    /** {@code <sub> *} e {@code <sub> <jogador>}: todos ou um jogador online. */
    private static LiteralArgumentBuilder<CommandSourceStack> targeted(
            String sub, Function<Target, ArgumentBuilder<CommandSourceStack, ?>> tail) {
        LiteralArgumentBuilder<CommandSourceStack> branch = Commands.m_82127_(sub);
        // tail is applied twice, once with EVERYONE and once with NAMED, building two separate
        // copies of the same subtree whose handlers differ only in which Target they call.
        branch.then(Commands.m_82127_("*").then(tail.apply(EVERYONE)));
        // The argument name "alvo" must match the name that NAMED reads.
        branch.then(Commands.m_82129_("alvo", StringArgumentType.word()).suggests(PLAYERS)
            .then(tail.apply(NAMED)));
        return branch;
    }

    // ────────────────────────────── handlers ──────────────────────────────

    private static int reload(CommandSourceStack src) {
        PauseMenuService service = PauseMenuService.get();
        // A non-null result is the error text: the reply quotes it and returns 0, while null leads
        // to the success reply built from source() and summary().
        String error = service.reload();
        if (error != null) {
            return reply(src, "pause_menu.json inválido: " + error + ". O menu atual continua valendo.", 0);
        }
        return reply(src, "Menu de pausa recarregado (" + service.source()
            + "): " + service.summary() + ". Os jogadores online recebem no fim do tick.", 1);
    }

    /**
     * text is null for "limpar" or the greedy rest of the line otherwise; the reply treats a blank
     * text like null, but the API receives it exactly as given.
     */
    private static int badge(CommandContext<CommandSourceStack> ctx, Target alvo, @Nullable String text) throws CommandSyntaxException {
        ServerPlayer player = alvo.get(ctx);
        String id = StringArgumentType.getString(ctx, "entrada");
        ResultCode result = ChampionsPauseMenuApi.setBadge(player, id, text);
        // Any code other than SUCCESS goes to failure(), which picks the message and returns 0.
        if (result != ResultCode.SUCCESS) {
            return failure(ctx.getSource(), result, id);
        }
        return reply(ctx.getSource(), (text == null || text.isBlank())
            ? "Badge de '" + id + "' limpo para " + who(player) + "."
            : "Badge de '" + id + "' para " + who(player) + ": " + text, 1);
    }

    private static int state(CommandContext<CommandSourceStack> ctx, boolean on) throws CommandSyntaxException {
        // The player here comes from "jogador", not from a Target, so null (everyone) can never
        // reach setState.
        ServerPlayer player = online(ctx, "jogador");
        String id = StringArgumentType.getString(ctx, "entrada");
        ResultCode result = ChampionsPauseMenuApi.setState(player, id, on);
        if (result != ResultCode.SUCCESS) {
            return failure(ctx.getSource(), result, id);
        }
        return reply(ctx.getSource(), "Estado de '" + id + "' para " + who(player) + ": "
            + (on ? "ligado" : "desligado") + ".", 1);
    }

    /**
     * reason is null when omitted; the reply adds the "(motivo: …)" part only for a non-blank
     * reason.
     */
    private static int lock(CommandContext<CommandSourceStack> ctx, Target alvo, @Nullable String reason) throws CommandSyntaxException {
        ServerPlayer player = alvo.get(ctx);
        String id = StringArgumentType.getString(ctx, "entrada");
        ResultCode result = ChampionsPauseMenuApi.lock(player, id, reason);
        if (result != ResultCode.SUCCESS) {
            return failure(ctx.getSource(), result, id);
        }
        return reply(ctx.getSource(), "'" + id + "' bloqueado para " + who(player)
            + ((reason == null || reason.isBlank()) ? "." : " (motivo: " + reason + ").") , 1);
    }

    private static int unlock(CommandContext<CommandSourceStack> ctx, Target alvo) throws CommandSyntaxException {
        ServerPlayer player = alvo.get(ctx);
        String id = StringArgumentType.getString(ctx, "entrada");
        ResultCode result = ChampionsPauseMenuApi.unlock(player, id);
        if (result != ResultCode.SUCCESS) {
            return failure(ctx.getSource(), result, id);
        }
        // The reply reminds the operator that the file's lockedUnless conditions still apply after
        // this unlock.
        return reply(ctx.getSource(), "'" + id + "' liberado para " + who(player)
            + ". As condições do pause_menu.json (lockedUnless) continuam valendo.", 1);
    }

    private static int visibility(CommandContext<CommandSourceStack> ctx, Target alvo, boolean hidden) throws CommandSyntaxException {
        ServerPlayer player = alvo.get(ctx);
        String id = StringArgumentType.getString(ctx, "entrada");
        ResultCode result = hidden ? ChampionsPauseMenuApi.hide(player, id) : ChampionsPauseMenuApi.show(player, id);
        if (result != ResultCode.SUCCESS) {
            return failure(ctx.getSource(), result, id);
        }
        return reply(ctx.getSource(), "'" + id + "' " + (hidden ? "escondido" : "visível") + " para "
            + who(player) + ".", 1);
    }

    /**
     * No ResultCode is read here, so once the player is online the command always reports success
     * with 1.
     */
    private static int refresh(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = online(ctx, "jogador");
        ChampionsPauseMenuApi.refresh(player);
        return reply(ctx.getSource(), "Menu de pausa reenviado para " + who(player) + ".", 1);
    }

    private static int refreshAll(CommandSourceStack src) {
        // Null is passed to the API for everyone; the command result is the counted value, so an
        // empty server returns 0 even though the call ran.
        ChampionsPauseMenuApi.refresh(null);
        int count = src.m_81377_().m_7416_();
        return reply(src, "Menu de pausa reenviado para " + count + " jogador(es).", count);
    }

    // ─────────────────────────────── utilidades ───────────────────────────

    private static ServerPlayer online(CommandContext<CommandSourceStack> ctx, String arg) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, arg);
        // A null lookup becomes a CommandSyntaxException naming the player, which stops the
        // handler before any API call is made.
        ServerPlayer player = ctx.getSource().m_81377_().m_6846_().m_11255_(name);
        if (player == null) {
            throw new SimpleCommandExceptionType(Component.m_237113_("Jogador offline: " + name + ".")).create();
        }
        return player;
    }

    private static String who(@Nullable ServerPlayer player) {
        return player == null ? "todos" : player.m_36316_().getName();
    }

    private static int failure(CommandSourceStack src, ResultCode result, String id) {
        // NOT_FOUND and INVALID get tailored hints, and any other code is shown by its enum name;
        // for example, NOT_FOUND for id "foo" replies "Entrada desconhecida: 'foo'. Use Tab para
        // ver as ids do menu."
        String message = switch (result) {
            case NOT_FOUND -> "Entrada desconhecida: '" + id + "'. Use Tab para ver as ids do menu.";
            case INVALID -> "Valor inválido para '" + id
                + "' (ids: letras, números, _ . -; badge até 32 e motivo até 256 caracteres).";
            default -> "Não foi possível (" + result.name() + ").";
        };
        return reply(src, message, 0);
    }

    private static int reply(CommandSourceStack src, String text, int ret) {
        // The supplier builds the component only when the feedback is sent, and ret comes back
        // unchanged so handlers can end with a single return reply(...).
        src.m_288197_(() -> Component.m_237113_(text), false);
        return ret;
    }
}
