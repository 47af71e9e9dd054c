/*
 * Registers the server's cosmetics administration command tree under admcosmetico, plus a plain
 * cosmeticos command that opens a player's own cosmetics. Every admin subcommand body goes through
 * run, which checks authority again via actor and turns the string the body returns into a reply.
 * It also turns a thrown Refused, or any other exception, into a failure message. Subcommands that
 * change state build a CosmeticsAdmin.AdminRequest stamped with the current catalog revision and
 * hand it to perform, which throws Refused when the request is not accepted. Player and item
 * arguments come from shared builders whose suggestions fall back to an empty list when a lookup
 * throws.
 */
package com.melvora.core.cosmetics.server;

import com.melvora.core.cosmetics.CosmeticsText;
import com.melvora.core.cosmetics.api.CosmeticCollections;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Administration and human diagnosis commands. Authority is evaluated fresh
 * per invocation.
 */
public final class CosmeticsAdminCommands {

    private CosmeticsAdminCommands() {
    }

    /** Carries an already-localised user-facing refusal out of a command run. */
    private static final class Refused extends RuntimeException {
        /**
         * The already localised component that run sends back as is; it is transient so it is left
         * out of Java serialization of the exception.
         */
        final transient Component reply;

        Refused(Component reply) {
            // The last two flags turn off suppression and stack-trace capture, so a refusal is
            // cheap control flow; the plain string still fills the message for any generic
            // handler.
            super(reply.getString(), null, false, false);
            this.reply = reply;
        }
    }

    /** A command body that can refuse by throwing. */
    @FunctionalInterface
    private interface Work {
        /**
         * May return a translation key that begins with "championscore.", or raw text such as
         * JSON; run chooses between them by that prefix, and a null result is sent as the literal
         * text "null".
         */
        String run() throws Exception;
    }

    /**
     * Used both as the tree's requires filter and again inside actor on every run, so authority
     * lost after command registration still blocks execution. A ServerPlayer also needs a running
     * server; any other source falls through to m_6761_(2).
     */
    public static boolean allowed(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            return CosmeticsForge.currentServer() != null
                    && CosmeticsForge.mayAdmin(player);
        }
        // Console and command blocks keep the vanilla operator model.
        return source.m_6761_(2);
    }

    /**
     * Throws SecurityException when not allowed, which run reports through its generic failure
     * branch. For a non-player source the actor name is "CONSOLE:" plus at most 55 characters of
     * m_81368_, so a 70-character name keeps only its first 55.
     */
    private static CosmeticsAdmin.Actor actor(CommandSourceStack source) {
        if (!allowed(source)) {
            throw new SecurityException("admin_permission_required");
        }
        return source.m_81373_() instanceof ServerPlayer player
                ? CosmeticsForge.actor(player)
                : new CosmeticsAdmin.Actor(null,
                "CONSOLE:" + source.m_81368_().substring(
                0, Math.min(55, source.m_81368_().length())), true);
    }

    /**
     * Attaches every child to root before registering it, then registers cosmeticos separately.
     * The bare root opens the admin screen for a player, returning 1 or 0 by openAdmin's result,
     * and sends usage text to any other source.
     */
    public static void register(RegisterCommandsEvent event) {
        var root = Commands
                .m_82127_("admcosmetico")
                .requires(CosmeticsAdminCommands::allowed)
                .executes(c -> {
                    var entity = c.getSource().m_81373_();
                    if (entity instanceof ServerPlayer player) {
                        return CosmeticsForge.openAdmin(player) ? 1 : 0;
                    }
                    return reply(c.getSource(),
                            Component.m_237115_("championscore.cosmetics.cmd.usage"),
                            true);
                });

        // listar writes an unscoped snapshot (empty name, null id) using the same second write
        // argument as jogador.
        root.then(Commands.m_82127_("listar")
                .executes(c -> run(c, () -> CosmeticJson.write(
                CosmeticsForge.admin().snapshot(actor(c.getSource()),
                        "", null), 327680))));

        // auditoria takes the same unscoped snapshot but writes only its audit part, through the
        // one-argument write.
        root.then(Commands.m_82127_("auditoria")
                .executes(c -> run(c, () -> CosmeticJson.write(CosmeticsForge.admin()
                .snapshot(actor(c.getSource()), "", null).audit()))));

        // Scopes the snapshot by the resolved target's name and id; an unknown name is refused
        // inside target before any snapshot is taken.
        root.then(Commands.m_82127_("jogador")
                .then(player().executes(c -> run(c, () -> {
                    var target = target(c);
                    return CosmeticJson.write(CosmeticsForge.admin()
                            .snapshot(actor(c.getSource()), target.name(),
                                    target.id()), 327680);
                }))));

        // Ownership changes carry the target's current grant revision.
        for (var operation : List.of(
                new String[]{"dar", "grant"},
                new String[]{"retirar", "revoke"},
                new String[]{"restaurar", "reset_access"})) {
            // The first string of each pair is the command literal and the second is the operation
            // sent, so three commands share one body; operation is bound per loop iteration.
            root.then(Commands.m_82127_(operation[0])
                    .then(player().then(item().executes(c -> run(c, () -> {
                        var target = target(c);
                        // The ownership snapshot is read on each invocation, just before the
                        // request is built, so its revision reflects the state at execution time.
                        var grants = CosmeticsForge.ownership()
                                .snapshot(target.id());
                        // Positional request fields here are the operation, catalog revision and
                        // item id, then three nulls, the target id, the grant revision and a null.
                        return perform(c, new CosmeticsAdmin.AdminRequest(
                                operation[1], revision(), itemId(c),
                                null, null, null,
                                target.id(), grants.revision(), null));
                    })))));
        }

        root.then(Commands.m_82127_("preco")
                .then(item().then(Commands.m_82129_("lumens",
                        LongArgumentType.longArg(0, 1_000_000_000L))
                        .executes(c -> run(c, () -> {
                            long price = LongArgumentType.getLong(c, "lumens");
                            // A price of 0 becomes ItemPolicy.free(); any other value is a SHOP
                            // policy at that price, so "preco x 500" sets SHOP at 500. Negative
                            // values never reach here because the argument's bounds reject them.
                            return perform(c, new CosmeticsAdmin.AdminRequest(
                                    "set_policy", revision(), itemId(c),
                                    null,
                                    price == 0
                                            ? CosmeticsAdmin.ItemPolicy.free()
                                            : new CosmeticsAdmin.ItemPolicy(
                                            CosmeticsAdmin.AccessMode.SHOP,
                                            price),
                                    null, null, 0, null));
                        })))));

        // The mode word is upper-cased with Locale.ROOT, so "shop" maps to SHOP whatever the
        // server locale. A word that is not an AccessMode makes valueOf throw, which run reports
        // as a failure. Lumens pass through unchanged even for FREE.
        root.then(Commands.m_82127_("acesso")
                .then(item().then(Commands.m_82129_("modo",
                        StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider
                        .m_82970_(List.of("FREE", "GRANT", "SHOP"), b))
                        .then(Commands.m_82129_("lumens",
                                LongArgumentType.longArg(0, 1_000_000_000L))
                                .executes(c -> run(c, () -> perform(c,
                                        new CosmeticsAdmin.AdminRequest(
                                                "set_policy", revision(),
                                                itemId(c), null,
                                                new CosmeticsAdmin.ItemPolicy(
                                                        CosmeticsAdmin.AccessMode
                                                                .valueOf(StringArgumentType
                                                                .getString(c, "modo")
                                                                .toUpperCase(Locale
                                                                .ROOT)),
                                                        LongArgumentType.getLong(c, "lumens")),
                                                null, null, 0, null))))))));

        // excluir sends only the catalog revision and the item id, with every other field null or
        // 0.
        root.then(Commands.m_82127_("excluir")
                .then(item().executes(c -> run(c, () -> perform(c,
                        new CosmeticsAdmin.AdminRequest("remove_item",
                                revision(), itemId(c),
                                null, null, null, null, 0, null))))));

        // Item and category edits take a whole JSON document.
        root.then(Commands.m_82127_("item")
                .then(Commands.m_82129_("json",
                        StringArgumentType.greedyString())
                        .executes(c -> run(c, () -> {
                            // The JSON is parsed before perform, and the request's item id is
                            // taken from the parsed document, not from a separate argument; a
                            // parse error surfaces as a generic failure reply.
                            Cosmetics.Item item = CosmeticJson
                                    .item(StringArgumentType.getString(c, "json"));
                            return perform(c, new CosmeticsAdmin.AdminRequest(
                                    "upsert_item", revision(), item.id(),
                                    item, null, null, null, 0, null));
                        }))));

        root.then(Commands.m_82127_("categoria")
                .then(Commands.m_82129_("json",
                        StringArgumentType.greedyString())
                        .executes(c -> run(c, () -> perform(c,
                                new CosmeticsAdmin.AdminRequest(
                                        "upsert_category", revision(), null,
                                        null, null,
                                        CosmeticJson.read(StringArgumentType
                                        .getString(c, "json"),
                                        Cosmetics.Category.class),
                                        null, 0, null))))));

        // Only the confirmar literal has an executes, so typing restaurarcatalogo alone is
        // rejected by the dispatcher and never rolls anything back.
        root.then(Commands.m_82127_("restaurarcatalogo")
                .then(Commands.m_82127_("confirmar")
                        .executes(c -> run(c, () -> perform(c,
                                new CosmeticsAdmin.AdminRequest(
                                        "rollback_catalog", revision(), null,
                                        null, null, null, null, 0, null))))));

        // Import source is a server-local file (never whatever a client sends),
        // applied only with an explicit confirmation.
        root.then(Commands.m_82127_("importararquivo")
                .then(Commands.m_82127_("confirmar").executes(c -> run(c, () -> {
                    // The path is fixed under the config directory, so no command argument can
                    // choose which file is read.
                    Path source = FMLPaths.CONFIGDIR.get()
                            .resolve("championscore/cosmetics/importar.json");
                    // The regular-file and size checks run before the file is read into memory; a
                    // missing file and one over 196608 bytes both give the same import_missing
                    // refusal.
                    if (!Files.isRegularFile(source)
                            || Files.size(source) > 196608L) {
                        throw new Refused(Component.m_237115_(
                                "championscore.cosmetics.cmd.import_missing"));
                    }
                    // The parse happens before actor is evaluated for importConfig, so malformed
                    // JSON fails without reaching the import.
                    var imported = CosmeticJson.read(Files.readString(source),
                            CosmeticsAdmin.Config.class);
                    CosmeticsForge.admin().importConfig(actor(c.getSource()),
                            imported);
                    return CosmeticsText.key("cmd.imported");
                }))));

        // compras is read-only: it resolves the target and writes its purchase history.
        root.then(Commands.m_82127_("compras")
                .then(player().executes(c -> run(c, () -> {
                    var target = target(c);
                    return CosmeticJson.write(CosmeticsForge.purchases()
                            .history(target.id()));
                }))));

        root.then(Commands.m_82127_("reconciliar")
                .then(player().then(Commands.m_82129_("requisicao",
                        StringArgumentType.word()).then(Commands.m_82127_("confirmar")
                        .executes(c -> run(c, () -> {
                            var target = target(c);
                            // The request id is a single word carried in the last field; the grant
                            // revision here is 0, unlike grant and revoke.
                            return perform(c, new CosmeticsAdmin.AdminRequest(
                                    "reconcile_purchase", revision(), null,
                                    null, null, null,
                                    target.id(), 0,
                                    StringArgumentType.getString(c, "requisicao")));
                        }))))));

        root.then(Commands.m_82127_("darconjunto")
                .then(player().then(Commands.m_82129_("conjunto",
                        StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggestions list the ids of the catalog's collections; any
                            // RuntimeException, such as an unavailable service, yields an empty
                            // suggestion list instead of breaking tab completion.
                            try {
                                return SharedSuggestionProvider.m_82981_(
                                        CosmeticCollections.read(CosmeticsForge.service()
                                        .catalog()).stream()
                                                .map(CosmeticCollections
                                                .Collection::id), b);
                            } catch (RuntimeException unavailable) {
                                return b.buildFuture();
                            }
                        })
                        .executes(c -> run(c, () -> {
                            var target = target(c);
                            // The returned count is reported together with the target's name in
                            // the translated reply.
                            int granted = CosmeticsForge.grantCollection(
                                    actor(c.getSource()), target.id(),
                                    StringArgumentType.getString(c, "conjunto"));
                            return CosmeticsText.key("cmd.collection_granted",
                                    granted, target.name());
                        })))));

        // register builds the node from the builder at this moment, so any child added to root
        // after this call would not appear in the dispatcher.
        event.getDispatcher().register(root);

        // The ordinary player entry opens one player's cosmetics directly.
        event.getDispatcher().register(Commands.m_82127_("cosmeticos").executes(c -> {
            var entity = c.getSource().m_81373_();
            if (entity instanceof ServerPlayer player) {
                if (CosmeticsForge.available()) {
                    CosmeticsForge.open(player);
                    return 1;
                }
                return reply(c.getSource(),
                        Component.m_237115_("championscore.cosmetics.cmd.unavailable"),
                        false);
            }
            return reply(c.getSource(),
                    Component.m_237115_("championscore.cosmetics.cmd.players_only"),
                    false);
        }));
    }

    /**
     * Read fresh for every request, so each request carries the catalog revision current at
     * execution time.
     */
    private static long revision() {
        return CosmeticsForge.service().catalog().revision();
    }

    /**
     * The argument name jogador is the one target reads. Suggestions search the directory with the
     * text typed so far, and a RuntimeException yields no suggestions.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
        return Commands.m_82129_("jogador", StringArgumentType.word())
                .suggests((c, b) -> {
                    try {
                        return SharedSuggestionProvider.m_82981_(
                                CosmeticsForge.directory().search(b.getRemaining())
                                .stream().map(CosmeticsAdmin.Target::name), b);
                    } catch (RuntimeException unavailable) {
                        return b.buildFuture();
                    }
                });
    }

    /**
     * Suggestions are the catalog's item keys; as with players, a failing lookup gives an empty
     * list.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> item() {
        return Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                .suggests((c, b) -> {
                    try {
                        return SharedSuggestionProvider.m_82970_(
                                CosmeticsForge.service().catalog().items().keySet(), b);
                    } catch (RuntimeException unavailable) {
                        return b.buildFuture();
                    }
                });
    }

    private static String itemId(CommandContext<CommandSourceStack> context) {
        // Gives the string form of the parsed ResourceLocation, namespace:path, which is the form
        // sent in requests.
        return ResourceLocationArgument.m_107011_(context, "item")
                .toString();
    }

    private static CosmeticsAdmin.Target target(CommandContext<CommandSourceStack> c) {
        // A name the directory cannot resolve becomes a localised unknown_profile refusal rather
        // than a null passed further on.
        var target = CosmeticsForge.directory()
                .resolve(StringArgumentType.getString(c, "jogador"));
        if (target == null) {
            throw new Refused(Component.m_237115_(
                    "championscore.cosmetics.cmd.unknown_profile"));
        }
        return target;
    }

    private static String perform(CommandContext<CommandSourceStack> c,
                                  CosmeticsAdmin.AdminRequest request) {
        // actor is evaluated again here. A refusal wraps the result's code and message into the
        // refused component, while an accepted message returns to run, which shows it as a
        // translation when it starts with the key prefix.
        var result = CosmeticsForge.admin().perform(actor(c.getSource()),
                request);
        if (!result.accepted()) {
            throw new Refused(Component.m_237110_(
                    "championscore.cosmetics.cmd.refused",
                    CosmeticsText.code(result.code()),
                    CosmeticsText.component(result.message())));
        }
        return result.message();
    }

    /** Every administration answer reaches the source; nothing degrades to
        silence. */
    private static int run(CommandContext<CommandSourceStack> context, Work action) {
        // The "admin" cause scope is closed by try-with-resources even when the body throws.
        try (var cause = CosmeticsForge.cause("admin")) {
            // Checking authority before the body means an unauthorised source is stopped even by
            // bodies such as compras that never call actor themselves.
            actor(context.getSource());
            var out = action.run();
            return reply(context.getSource(),
                    out != null && out.startsWith("championscore.")
                            ? CosmeticsText.component(out)
                            : Component.m_237113_(String.valueOf(out)), true);
        } catch (Refused refused) {
            return reply(context.getSource(), refused.reply, false);
        } catch (Exception failure) {
            var message = failure.getMessage();
            return reply(context.getSource(),
                    message == null || message.isBlank()
                            ? Component.m_237115_("championscore.cosmetics.cmd.failed")
                            : Component.m_237110_(
                            "championscore.cosmetics.cmd.failed_detail",
                            CosmeticsText.code(message)), false);
        }
    }

    private static int reply(CommandSourceStack source, Component text,
                             boolean okay) {
        // okay selects the success path, anything else the failure path, so every outcome sends a
        // reply to the source.
        if (okay) {
            source.m_288197_(() -> text, false);
        } else {
            source.m_81352_(text);
        }
        // The command result is 1 on success and 0 on failure, matching what the bare root and
        // cosmeticos return.
        return okay ? 1 : 0;
    }
}
