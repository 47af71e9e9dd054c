/*
 * Builds the "recrutamento" command tree: any source can open a finder session, while the list,
 * inspect, remove, example and notice-closing subcommands are gated by a level-2 check on the
 * source. Each of those handlers first fetches the runtime service through service(), which
 * reports the outage to the source and returns null so the handler returns 0. Player arguments go
 * through player(), which turns a name or UUID text into an id by a fallback chain. Handlers reply
 * to the source and return 1 on success or 0 on failure, except list, which returns the total
 * listing count.
 */
package com.melvora.core.server.clan.finder;

import com.melvora.core.server.ChampionsCoreServer;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Read-only and administrative recruitment commands. */
public final class ClanFinderCommands {
    private ClanFinderCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("recrutamento");
        root.then(Commands.m_82127_("abrir").executes(c -> {
            ServerPlayer player = c.getSource().m_81375_();
            // The session is opened with an empty string as its second argument, and the command
            // result is 1 only when open reports true.
            return ClanFinderSessions.open(player, "") ? 1 : 0;
        }));
        root.then(Commands.m_82127_("listar").requires(s -> s.m_6761_(2))
                .executes(ClanFinderCommands::list));
        root.then(Commands.m_82127_("ver").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", StringArgumentType.word()).executes(ClanFinderCommands::show)));
        root.then(Commands.m_82127_("remover").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", StringArgumentType.word()).executes(c -> remove(c, ""))
                        .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                                .executes(c -> remove(c, StringArgumentType.getString(c, "motivo"))))));
        root.then(Commands.m_82127_("exemplo").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("nome", StringArgumentType.word()).executes(c -> {
                    ClanFinderService service = service(c);
                    if (service == null) return 0;
                    String name = StringArgumentType.getString(c, "nome");
                    // The id is a name-based UUID of "OfflinePlayer:" plus the name, so the same
                    // name always gives the same id; player() uses the same derivation as its last
                    // fallback, which lets ver and remover find example listings by name.
                    UUID id = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    ClanFinderService.Outcome result = service.staffExample(id, name, c.getSource().m_81368_());
                    c.getSource().m_288197_(() -> Component.m_237113_("Ficha de exemplo " + name + ": "
                            + result.code().name()), true);
                    // All online players are marked through the runtime only when the example
                    // listing succeeded.
                    if (result.ok()) ClanFinderRuntime.markAllOnline();
                    return result.ok() ? 1 : 0;
                })));
        root.then(Commands.m_82127_("anuncio-remover").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("cla", StringArgumentType.word()).executes(ClanFinderCommands::closeNotice)));
        return root;
    }

    /**
     * Resolution order: the trimmed text parsed as a UUID, then an online player with that name,
     * then the server's profile cache, and finally the offline-style name UUID. That last id is
     * returned only if a listing exists under it; otherwise the result is null, so an unknown name
     * with no listing resolves to nothing.
     */
    private static UUID player(String value) {
        MinecraftServer server = ChampionsCoreServer.get().server();
        // A parse failure is swallowed on purpose so that non-UUID text falls through to the name
        // lookups.
        try { return UUID.fromString(value.trim()); } catch (IllegalArgumentException e) { }
        ServerPlayer online = server.m_6846_().m_11255_(value);
        if (online != null) return online.m_20148_();
        // The profile cache may be absent, so the null check avoids a lookup on it and leaves
        // cached as null.
        UUID cached = server.m_129927_() == null ? null : server.m_129927_()
                .m_10996_(value).map(GameProfile::getId).orElse(null);
        if (cached != null) return cached;
        UUID offline = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + value)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ClanFinderService service = ClanFinderRuntime.service();
        return service != null && service.hasListing(offline) ? offline : null;
    }

    /**
     * The error message is sent only on the null path; callers must still check the returned value
     * themselves.
     */
    private static ClanFinderService service(CommandContext<CommandSourceStack> context) {
        ClanFinderService service = ClanFinderRuntime.service();
        if (service == null) context.getSource().m_81352_(Component.m_237113_("Recrutamento indisponível."));
        return service;
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        ClanFinderService service = service(context);
        if (service == null) return 0;
        StringBuilder out = new StringBuilder("Fichas: ").append(service.listings.size())
                .append(" (no mural: ").append(service.visibleCount()).append(")");
        int shown = 0;
        for (ClanFinderService.Listing l : service.listings.values()) {
            // Because shown is incremented after the comparison, listings 1 to 30 are printed, and
            // the 31st appends an ellipsis and stops the loop.
            if (shown++ >= 30) { out.append("\n…"); break; }
            // A blank name falls back to the listing's player UUID. The tag then follows a fixed
            // precedence: visible wins over paused, paused over expired, and anything else is
            // shown as "fora".
            out.append("\n- ").append(l.name.isBlank() ? l.player : l.name)
                    .append(service.visible(l) ? " [mural]" : l.paused ? " [pausada]"
                            : service.expired(l) ? " [expirada]" : " [fora]")
                    .append(" ").append(String.join(",", l.roles))
                    .append(" · ").append(l.motivation);
        }
        out.append("\nAnúncios abertos: ").append(service.notices.values().stream()
                .filter(n -> n.open).count());
        context.getSource().m_288197_(() -> Component.m_237113_(out.toString()), false);
        // This returns the total number of listings, not the number printed, so an empty store
        // yields 0 even though the reply was sent.
        return service.listings.size();
    }

    private static int show(CommandContext<CommandSourceStack> context) {
        ClanFinderService service = service(context);
        if (service == null) return 0;
        UUID id = player(StringArgumentType.getString(context, "jogador"));
        // An unresolvable player and a player without a listing both lead to the same "Sem ficha."
        // reply.
        ClanFinderService.Listing l = id == null ? null : service.listing(id);
        if (l == null) {
            context.getSource().m_81352_(Component.m_237113_("Sem ficha."));
            return 0;
        }
        String text = l.toJson().toString();
        // Long JSON is cut to 1500 characters; for example, a 2000-character listing shows its
        // first 1500 characters plus an ellipsis.
        context.getSource().m_288197_(() -> Component.m_237113_(text.length() > 1500
                ? text.substring(0, 1500) + "…" : text), false);
        return 1;
    }

    /**
     * reason is empty when the optional "motivo" argument is omitted, and otherwise holds the rest
     * of the input as a greedy string.
     */
    private static int remove(CommandContext<CommandSourceStack> context, String reason) {
        ClanFinderService service = service(context);
        if (service == null) return 0;
        UUID id = player(StringArgumentType.getString(context, "jogador"));
        if (id == null) {
            context.getSource().m_81352_(Component.m_237113_("Jogador desconhecido."));
            return 0;
        }
        ClanFinderService.Outcome result = service.staffRemove(id, context.getSource().m_81368_(), reason);
        context.getSource().m_288197_(() -> Component.m_237113_("Ficha: " + result.code().name()), true);
        return result.ok() ? 1 : 0;
    }

    private static int closeNotice(CommandContext<CommandSourceStack> context) {
        ClanFinderService service = service(context);
        if (service == null) return 0;
        // The clan argument is resolved by the core server, and a null result stops the command
        // before the service is called.
        UUID clan = ChampionsCoreServer.get().resolveClan(StringArgumentType.getString(context, "cla"));
        if (clan == null) {
            context.getSource().m_81352_(Component.m_237113_("Clã desconhecido."));
            return 0;
        }
        ClanFinderService.Outcome result = service.staffCloseNotice(clan, context.getSource().m_81368_());
        context.getSource().m_288197_(() -> Component.m_237113_("Anúncio: " + result.code().name()), true);
        return result.ok() ? 1 : 0;
    }
}
