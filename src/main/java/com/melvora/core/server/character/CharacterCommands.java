/*
 * Registers an admin command tree whose subcommands list, switch, delete, rename, cap, inspect and
 * edit a player's character slots, and reload or report the character configuration. Each handler
 * first turns the jogador argument into an account UUID through account(), which tries an online
 * name, then a literal UUID, then the profile cache, and throws a syntax error when all three
 * fail. Handlers that need a live player go through online(), which also refuses offline accounts.
 * The work itself goes to the CharacterRosterService singleton. result() and reply() turn the
 * outcome into chat feedback and return the command's integer result.
 */
package com.melvora.core.server.character;

import com.melvora.core.api.character.CharacterResult;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

public final class CharacterCommands {
    /**
     * Tab-completion for the jogador argument. It is computed afresh from the command source's
     * server on each suggestion request, so no list is kept between requests.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (context, builder) ->
            SharedSuggestionProvider.m_82967_(context.getSource().m_81377_().m_7641_(), builder);

    /**
     * Only static handlers live here, so no instance is ever made.
     */
    private CharacterCommands() {}

    /**
     * Returns the builder without registering it; the caller registers it. Every branch hangs
     * under the root's requires check, so a source that fails that check gets none of the
     * subcommands.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("personagens")
                .requires(source -> source.m_6761_(2));
        root.then(Commands.m_82127_("listar").then(player().executes(CharacterCommands::list)));
        root.then(Commands.m_82127_("trocar").then(player().then(slot().executes(CharacterCommands::switchTo))));
        root.then(Commands.m_82127_("apagar").then(player().then(slot().executes(CharacterCommands::delete))));
        // Without apelido, rename receives an empty nickname, which the success text reports as a
        // cleared nickname. greedyString takes the rest of the line, so a nickname may contain
        // spaces.
        root.then(Commands.m_82127_("renomear").then(player().then(slot().executes(context -> rename(context, ""))
                .then(Commands.m_82129_("apelido", StringArgumentType.greedyString())
                        .executes(context -> rename(context, StringArgumentType.getString(context, "apelido")))))));
        // The literal limpar passes null to drop the per-player override. A numeric n must lie in
        // 1..CharacterRoster.MAX_SLOTS before the handler runs.
        root.then(Commands.m_82127_("limite")
                .then(player().then(Commands.m_82127_("limpar").executes(context -> limit(context, null)))
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, CharacterRoster.MAX_SLOTS))
                                .executes(context -> limit(context, IntegerArgumentType.getInteger(context, "n"))))));
        // One path serves three depths: slot alone lists the variables, adding chave reads one
        // key, and adding valor writes it. chave uses string(), so a quoted key may hold spaces,
        // while valor swallows the rest of the line.
        root.then(Commands.m_82127_("var").then(player().then(slot().executes(CharacterCommands::listVars)
                .then(Commands.m_82129_("chave", StringArgumentType.string()).executes(CharacterCommands::getVar)
                        .then(Commands.m_82129_("valor", StringArgumentType.greedyString()).executes(CharacterCommands::setVar))))));
        root.then(Commands.m_82127_("abrir").then(player().executes(CharacterCommands::open)));
        // Needs no player argument, because it acts on the shared configuration.
        root.then(Commands.m_82127_("recarregar").executes(context -> reload(context.getSource())));
        root.then(Commands.m_82127_("provedores").executes(context -> providers(context.getSource())));
        return root;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
        return Commands.m_82129_("jogador", StringArgumentType.word()).suggests(PLAYERS);
    }

    /**
     * Slot indices are checked only against the fixed range 0..15 at parse time; whether a given
     * slot is usable is decided by the service.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> slot() {
        return Commands.m_82129_("slot", IntegerArgumentType.integer(0, 15));
    }

    /**
     * Looked up on each call instead of stored in a field, so handlers never keep a service
     * reference between commands.
     */
    private static CharacterRosterService service() {
        return CharacterRosterService.get();
    }

    /**
     * Wraps plain text in a CommandSyntaxException, so Brigadier reports it to the source as a
     * failed command.
     */
    private static CommandSyntaxException error(String text) {
        return new SimpleCommandExceptionType(Component.m_237113_(text)).create();
    }

    private static UUID account(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String value = StringArgumentType.getString(context, "jogador");
        MinecraftServer server = context.getSource().m_81377_();
        // An online name is tried first, so a present player is found by name even when the text
        // could also parse as a UUID.
        ServerPlayer online = server.m_6846_().m_11255_(value);
        if (online != null) {
            return online.m_20148_();
        }
        try {
            // A well-formed UUID is accepted as it is, with no check that the account ever joined.
            return UUID.fromString(value);
        } catch (IllegalArgumentException notUuid) {
            GameProfileCache cache = server.m_129927_();
            // If the server has no profile cache, only online names and UUIDs can resolve.
            Optional<GameProfile> profile = cache == null ? Optional.empty() : cache.m_10996_(value);
            // A cached profile without an id counts as unknown.
            if (profile.isPresent() && profile.get().getId() != null) {
                return profile.get().getId();
            }
            throw error("Jogador desconhecido: " + value + " (use o nome de quem está online ou o UUID).");
        }
    }

    /**
     * Resolves the account first, so an unknown name fails with the unknown-player message before
     * the offline check can run.
     */
    private static ServerPlayer online(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        UUID account = account(context);
        ServerPlayer player = context.getSource().m_81377_().m_6846_().m_11259_(account);
        if (player == null) {
            throw error("Jogador offline: " + StringArgumentType.getString(context, "jogador") + ".");
        }
        return player;
    }

    /**
     * Echoes the argument exactly as typed, not the resolved name, so a message can show a UUID if
     * that is what the admin entered.
     */
    private static String who(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "jogador");
    }

    /**
     * Works for offline accounts too; online status only changes the header. The command result is
     * 1 however many lines the service returns.
     */
    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        UUID account = account(context);
        boolean online = context.getSource().m_81377_().m_6846_().m_11259_(account) != null;
        List<String> lines = service().describe(account);
        StringBuilder text = new StringBuilder("Personagens de " + who(context) + (online ? " (online)" : " (offline)") + ":");
        for (String line : lines) {
            text.append('\n').append(line);
        }
        return reply(context.getSource(), text.toString(), 1);
    }

    private static int switchTo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = online(context);
        int slot = IntegerArgumentType.getInteger(context, "slot");
        CharacterRosterService service = service();
        // An empty slot is created and made active instead of switched into, so one command both
        // makes and selects characters. Occupancy is read before acting, and the same flag picks
        // the success text.
        boolean empty = !service.isOccupied(player.m_20148_(), slot);
        CharacterResult result = empty ? service.create(player, slot, true) : service.switchTo(player, slot, "admin", true);
        return result(context.getSource(), player.m_20148_(), result,
                (empty ? "Criado e ativo" : "Trocado") + ": " + who(context) + " está no slot #" + slot + ".");
    }

    /**
     * Uses account() rather than online(), so characters of offline players can be deleted.
     */
    private static int delete(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        UUID account = account(context);
        int slot = IntegerArgumentType.getInteger(context, "slot");
        CharacterResult result = service().delete(account, slot, true);
        return result(context.getSource(), account, result,
                "Personagem do slot #" + slot + " de " + who(context) + " apagado.");
    }

    /**
     * A blank nickname produces the cleared message. Otherwise the message shows
     * CharacterNames.normalize(nickname) rather than the raw text.
     */
    private static int rename(CommandContext<CommandSourceStack> context, String nickname) throws CommandSyntaxException {
        UUID account = account(context);
        int slot = IntegerArgumentType.getInteger(context, "slot");
        CharacterResult result = service().rename(account, slot, nickname, true);
        return result(context.getSource(), account, result,
                nickname.isBlank() ? "Apelido do slot #" + slot + " limpo."
                        : "Slot #" + slot + " de " + who(context) + " agora se chama " + CharacterNames.normalize(nickname) + ".");
    }

    /**
     * Reads slotLimit after changing the override, so the reply shows the effective value. That
     * value can be lower than the forced n, as the text's mention of the maxSlots ceiling warns.
     */
    private static int limit(CommandContext<CommandSourceStack> context, Integer value) throws CommandSyntaxException {
        UUID account = account(context);
        service().setLimitOverride(account, value);
        return reply(context.getSource(), value == null
                ? "Limite de " + who(context) + " volta ao da config/rank (agora: " + service().slotLimit(account) + ")."
                : "Limite de " + who(context) + " forçado em " + value + " (vale " + service().slotLimit(account) + ", o teto é maxSlots).", 1);
    }

    /**
     * The command result is the number of variables, so an empty slot yields 0.
     */
    private static int listVars(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        UUID account = account(context);
        int slot = IntegerArgumentType.getInteger(context, "slot");
        Map<String, String> vars = service().vars(account, slot);
        if (vars.isEmpty()) {
            return reply(context.getSource(), "O slot #" + slot + " de " + who(context) + " não tem variáveis.", 0);
        }
        StringBuilder text = new StringBuilder("Variáveis do slot #" + slot + " de " + who(context) + " (" + vars.size() + "):");
        int shown = 0;
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            // The test runs before the increment, so entries 0..59 are printed and the 61st
            // triggers the trailer. For example, 75 variables print 60 lines followed by "... e
            // mais 15".
            if (shown++ == 60) {
                text.append("\n ... e mais ").append(vars.size() - 60);
                break;
            }
            // Values longer than 120 characters are cut to 120 and given an ellipsis; the key
            // itself is never shortened.
            String value = entry.getValue().length() > 120 ? entry.getValue().substring(0, 120) + "\u2026" : entry.getValue();
            text.append("\n ").append(entry.getKey()).append(" = ").append(value);
        }
        return reply(context.getSource(), text.toString(), vars.size());
    }

    private static int getVar(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        UUID account = account(context);
        int slot = IntegerArgumentType.getInteger(context, "slot");
        String key = StringArgumentType.getString(context, "chave");
        String value = service().getVar(account, slot, key);
        // An empty string from the service is reported as a missing key with result 0; any other
        // value gives result 1.
        return reply(context.getSource(), value.isEmpty() ? key + " não existe no slot #" + slot + "." : key + " = " + value, value.isEmpty() ? 0 : 1);
    }

    private static int setVar(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        UUID account = account(context);
        int slot = IntegerArgumentType.getInteger(context, "slot");
        String key = StringArgumentType.getString(context, "chave");
        String raw = StringArgumentType.getString(context, "valor");
        // The word limpar, in any case and with surrounding spaces ignored, becomes null and
        // removes the key. Any other text is stored exactly as typed, untrimmed.
        String value = "limpar".equalsIgnoreCase(raw.trim()) ? null : raw;
        try {
            service().setVar(account, slot, key, value);
        } catch (IllegalArgumentException | IllegalStateException refused) {
            return reply(context.getSource(), "Não foi possível: " + refused.getMessage() + ".", 0);
        }
        return reply(context.getSource(),
                value == null ? key + " removida do slot #" + slot + "." : key + " = " + value + " (slot #" + slot + ").", 1);
    }

    private static int open(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Requires the player to be online, because a screen is opened for them.
        ServerPlayer player = online(context);
        service().open(player);
        return reply(context.getSource(), "Tela de personagens aberta para " + who(context) + ".", 1);
    }

    private static int reload(CommandSourceStack source) {
        CharacterRosterService service = service();
        String problem = service.reload();
        // A non-null string from reload is a parse problem. In that case the current limits stay
        // and refreshAll is skipped.
        if (problem != null) {
            return reply(source, "personagens.json inválido: " + problem + ". Os limites atuais continuam valendo.", 0);
        }
        // Runs only after a good reload, and the summary below is read from the newly loaded
        // limits.
        service.refreshAll();
        CharacterLimits limits = service.limits();
        return reply(source, "Personagens recarregado: padrão " + limits.defaultSlots() + ", teto "
                + limits.maxSlots() + ", " + limits.rankSlots().size() + " ranks, troca a cada "
                + limits.switchCooldownSeconds() + " s" + (limits.enabled() ? "" : " (DESLIGADO)") + ".", 1);
    }

    /**
     * The command result is the number of registered provider ids, so it is 0 when none exist.
     */
    private static int providers(CommandSourceStack source) {
        Set<String> ids = CharacterProviders.ids();
        return reply(source, ids.isEmpty()
                ? "Nenhum provedor de personagem registrado (sem o DMZ a troca fica bloqueada)."
                : "Provedores de personagem: " + String.join(", ", ids) + ".", ids.size());
    }

    private static int result(CommandSourceStack source, UUID account, CharacterResult result, String success) {
        if (result == CharacterResult.SUCCESS) {
            return reply(source, success, 1);
        }
        // Any result other than SUCCESS shows the enum name plus the service's last block reason
        // for the account. When no reason exists, the empty fallback makes the message end with a
        // plain period.
        String why = service().lastBlockReason(account).map(Component::getString).orElse("");
        return reply(source, "Não foi possível (" + result.name() + ")" + (why.isEmpty() ? "." : ": " + why), 0);
    }

    /**
     * Returns the given number unchanged, so each handler can send feedback and produce its
     * command result in one call.
     */
    private static int reply(CommandSourceStack source, String text, int result) {
        source.m_288197_(() -> Component.m_237113_(text), false);
        return result;
    }
}
