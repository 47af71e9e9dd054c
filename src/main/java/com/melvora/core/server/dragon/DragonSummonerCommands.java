/*
 * Builds the "invocador" branch of the admin command tree. The bare branch and "ver" list, sorted
 * by set, who last summoned each set; "liberar" clears that block for all sets, for one player
 * found by nick, or for one named set; "regra" and "recarregar" change or reread the
 * repeated-summoner setting through DragonSummonerRule. Every handler reads DragonBoons fresh from
 * the running ChampionsCoreServer and answers through reply, which returns 1 even on failure, so
 * outcomes show only in the text.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.server.ChampionsCoreServer;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * O ramo {@code /admesferas invocador}: quem invocou por último cada conjunto, liberar esse
 * bloqueio e ligar, desligar ou recarregar a regra do invocador repetido.
 */
final class DragonSummonerCommands {
    private DragonSummonerCommands() { }

    static LiteralArgumentBuilder<CommandSourceStack> arvore() {
        return Commands.m_82127_("invocador")
                .executes(DragonSummonerCommands::ver)
                .then(Commands.m_82127_("ver").executes(DragonSummonerCommands::ver))
                .then(Commands.m_82127_("liberar")
                        .then(Commands.m_82127_("todos").executes(context -> {
                            // The returned list holds the sets that were released; an empty list
                            // means no set had a recorded summoner, which gets its own reply.
                            List<String> liberados = boons().clearAllSummoners();
                            return reply(context, liberados.isEmpty() ? "invocador: nada a liberar"
                                    : "invocador liberado em " + String.join(", ", liberados));
                        }))
                        .then(Commands.m_82127_("jogador")
                                .then(Commands.m_82129_("nick", StringArgumentType.word()).executes(context -> {
                                    String nick = StringArgumentType.getString(context, "nick");
                                    UUID player = jogador(nick);
                                    // An unknown nick ends the command here, before anything is
                                    // cleared.
                                    if (player == null) return reply(context, "jogador desconhecido: " + nick);
                                    // The UUID overload returns every set this player was
                                    // blocking; for sets a and b the reply reads "invocador <nick>
                                    // liberado em a, b".
                                    List<String> liberados = boons().clearSummoner(player);
                                    return reply(context, liberados.isEmpty() ? "invocador: " + nick + " não bloqueia nenhum conjunto"
                                            : "invocador " + nick + " liberado em " + String.join(", ", liberados));
                                })))
                        .then(Commands.m_82129_("set", StringArgumentType.word()).executes(context -> {
                            String set = StringArgumentType.getString(context, "set");
                            // The String overload only tells whether that one set had a summoner
                            // recorded.
                            return reply(context, boons().clearSummoner(set)
                                    ? "invocador liberado em " + set : "invocador: nada a liberar em " + set);
                        })))
                .then(Commands.m_82127_("regra")
                        .then(Commands.m_82127_("ligar").executes(context -> regra(context, Boolean.TRUE)))
                        .then(Commands.m_82127_("desligar").executes(context -> regra(context, Boolean.FALSE)))
                        .then(Commands.m_82127_("padrao").executes(context -> regra(context, null))))
                .then(Commands.m_82127_("recarregar").executes(context ->
                        reply(context, "regra do invocador recarregada: " + DragonSummonerRule.recarregar()
                                + " (" + estado() + ")")));
    }

    private static int ver(CommandContext<CommandSourceStack> context) {
        // With the default rule and two recorded sets, the text is "regra do invocador ligada,
        // padrão" followed by one "- set: name" line per set.
        StringBuilder out = new StringBuilder("regra do invocador ").append(estado());
        // Ordenado por conjunto para a lista sair igual a cada consulta.
        Map<String, String> ultimos = new TreeMap<>(boons().lastSummoners());
        if (ultimos.isEmpty()) out.append("; nenhum invocador registrado");
        ultimos.forEach((set, player) -> out.append("\n- ").append(set).append(": ").append(nome(player)));
        return reply(context, out.toString());
    }

    private static int regra(CommandContext<CommandSourceStack> context, Boolean valor) {
        // Null drops the admin value and returns to the property default. On "erro_gravacao" the
        // in-memory value is left as it was, so the estado() shown after it still reports the
        // previous state.
        String resultado = DragonSummonerRule.fixar(valor);
        return reply(context, "regra do invocador: " + resultado + " (" + estado() + ")");
    }

    private static String estado() {
        // The first call to either getter reads the file if it has not been read yet. With no file
        // and the property unset, the result is "ligada, padrão"; after a successful "regra
        // desligar" it is "desligada, fixada".
        Boolean fixada = DragonSummonerRule.fixada();
        return (DragonSummonerRule.ligada() ? "ligada" : "desligada") + (fixada == null ? ", padrão" : ", fixada");
    }

    private static DragonBoons boons() {
        // Looked up on every call, so no handler keeps its own reference.
        return ChampionsCoreServer.get().dragonBoons();
    }

    /** Jogador online pelo nick, senão pelo cache de perfis; null se desconhecido. */
    private static UUID jogador(String nick) {
        MinecraftServer server = ChampionsCoreServer.get().server();
        ServerPlayer online = server.m_6846_().m_11255_(nick);
        if (online != null) return online.m_20148_();
        // When m_129927_() yields null, only a player who is online can be resolved by nick.
        return server.m_129927_() == null ? null
                : server.m_129927_().m_10996_(nick).map(GameProfile::getId).orElse(null);
    }

    /** Nome do jogador guardado como texto de UUID; o próprio texto quando não se acha o nome. */
    private static String nome(String player) {
        try {
            // Text not in UUID form makes fromString throw IllegalArgumentException, and the catch
            // below then returns the text unchanged.
            UUID id = UUID.fromString(player);
            MinecraftServer server = ChampionsCoreServer.get().server();
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null) return online.m_36316_().getName();
            return server.m_129927_() == null ? player
                    : server.m_129927_().m_11002_(id).map(GameProfile::getName).orElse(player);
        } catch (IllegalArgumentException invalido) {
            return player;
        }
    }

    /** Como em DragonAdminCommands: sempre 1, o resultado vai no texto. */
    private static int reply(CommandContext<CommandSourceStack> context, String result) {
        // Every reply carries the "Dragon Balls: " prefix ahead of the result text.
        context.getSource().m_288197_(() -> Component.m_237113_("Dragon Balls: " + result), false);
        return 1;
    }
}
