/*
 * Registers four demonstration UI definitions with ChampionsUiApi and releases them again, and
 * starts and stops the portal demos through PortalDemoRegistration in the same calls. register
 * builds each JSON document, binds it to an identifier and an allowed action set, and gives each a
 * handler that answers an action by pushing a document back to the same player's session. The
 * registration handles live in static fields: register checks them to skip repeat calls, and clear
 * uses them to close each definition and then nulls them so a later register runs again.
 */
package com.melvora.core.server.ui;

import com.melvora.core.api.ChampionsUiApi;
import com.melvora.core.api.gacha.GachaDemoDocuments;
import com.melvora.core.api.ui.UiItemStackCodec;
import com.melvora.core.api.ui.UiRegistration;

import java.util.Base64;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

public final class ChampionsUiDemos {
    public static final ResourceLocation MARKET = new ResourceLocation("championscore", "demo_market");
    public static final ResourceLocation DUNGEONS = new ResourceLocation("championscore", "demo_dungeons");
    public static final ResourceLocation HUD = new ResourceLocation("championscore", "demo_hud");
    public static final ResourceLocation GACHA = new ResourceLocation("championscore", "demo_gacha");
    private static UiRegistration gachaRegistration;
    /**
     * The market and dungeon documents name these actions as the literal strings
     * "championscore:demo_select" and "championscore:demo_acknowledge", so the documents and these
     * identifiers must stay in step.
     */
    private static final ResourceLocation SELECT = new ResourceLocation("championscore", "demo_select");
    private static final ResourceLocation ACK = new ResourceLocation("championscore", "demo_acknowledge");
    private static UiRegistration marketRegistration;
    private static UiRegistration dungeonRegistration;
    private static UiRegistration hudRegistration;

    private ChampionsUiDemos() {}

    public static void register() {
        // Called before the guard below because the portal demos keep their own already-registered
        // check.
        PortalDemoRegistration.register();
        // All four handles are assigned together below, so a non-null market handle means the
        // whole set is registered.
        if (marketRegistration != null) {
            return;
        }
        String market = marketDocument();
        // The handler ignores action and payload and re-sends the captured, unchanged document
        // string, so a click only refreshes the same view.
        marketRegistration = ChampionsUiApi.registerDefinition(MARKET, market, Set.of(SELECT), (player, session, action, payload) ->
                ChampionsUiApi.updateDocument(player.m_20148_(), session.id(), market));
        String dungeons = dungeonDocument();
        dungeonRegistration = ChampionsUiApi.registerDefinition(DUNGEONS, dungeons, Set.of(ACK), (player, session, action, payload) ->
                ChampionsUiApi.updateDocument(player.m_20148_(), session.id(), dungeons));
        // An empty action set and a no-op handler make this definition display-only.
        hudRegistration = ChampionsUiApi.registerDefinition(HUD, hudDocument(), Set.of(),
                (player, session, action, payload) -> {});
        ResourceLocation one = new ResourceLocation("championscore", "demo_gacha_one");
        ResourceLocation ten = new ResourceLocation("championscore", "demo_gacha_ten");
        ResourceLocation reset = new ResourceLocation("championscore", "demo_gacha_reset");
        ResourceLocation invoke = new ResourceLocation("championscore", "demo_gacha_invoke");
        // Starts at document(0); the handler maps invoke to resolveDemoIntent(payload), one to 1,
        // ten to 10 and any other allowed action, here reset, to 0, so pressing ten sends
        // document(10).
        gachaRegistration = ChampionsUiApi.registerDefinition(GACHA, GachaDemoDocuments.document(0), Set.of(one, ten, reset, invoke),
                (player, session, action, payload) -> ChampionsUiApi.updateDocument(player.m_20148_(), session.id(),
                        GachaDemoDocuments.document(action.equals(invoke)
                                ? GachaDemoDocuments.resolveDemoIntent(payload)
                                : action.equals(one) ? 1 : action.equals(ten) ? 10 : 0)));
    }

    public static void clear() {
        PortalDemoRegistration.clear();
        if (gachaRegistration != null) gachaRegistration.close(); gachaRegistration = null;
        if (marketRegistration != null) marketRegistration.close();
        if (dungeonRegistration != null) dungeonRegistration.close();
        if (hudRegistration != null) hudRegistration.close();
        // Nulling every handle after closing lets the next register pass its guard and build fresh
        // registrations.
        hudRegistration = null;
        dungeonRegistration = null;
        marketRegistration = null;
    }

    /**
     * Builds a named stack, passes 312 to m_41721_, adds one enchantment, then encodes it with
     * UiItemStackCodec and Base64 and inserts that text as the item_card "item" value through the
     * single %s placeholder.
     */
    private static String marketDocument() {
        ItemStack blade = new ItemStack(Items.f_42388_);
        blade.m_41714_(Component.m_237113_("Lâmina de demonstração"));
        blade.m_41721_(312);
        blade.m_41663_(Enchantments.f_44977_, 1);
        String item = Base64.getEncoder().encodeToString(UiItemStackCodec.encode(blade));
        // The backslash before the closing quotes keeps the text block from ending in a newline,
        // so the JSON string has no trailing line break.
        return """
                {"version":2,"root":{"type":"panel","id":"market","children":[{"type":"column","id":"content","children":[{"type":"text","id":"title","text":"Catálogo mundial — demonstração, sem compras"},{"type":"filter","id":"filter","placeholder":"Filtrar (debounce 150 ms)","action":"championscore:demo_select"},{"type":"virtual_grid","id":"catalog","columns":3,"cellHeight":48,"visibleRows":2,"children":[{"type":"item_card","id":"blade","item":"%s","displayCount":3,"detail":"125 créditos demonstrativos"}]},{"type":"pagination","id":"pages","pageSize":24,"children":[{"type":"button","id":"previous","text":"Anterior","action":"championscore:demo_select","disabledReason":"Primeira página"},{"type":"text","id":"page","text":"Página 1"},{"type":"button","id":"next","text":"Próxima","action":"championscore:demo_select"}]},{"type":"button","id":"select","text":"Selecionar para detalhes","action":"championscore:demo_select"}]}]}}\
                """.formatted(item);
    }

    private static String dungeonDocument() {
        return """
                {"version":2,"root":{"type":"panel","id":"dungeons","children":[{"type":"column","id":"content","children":[{"type":"text","id":"title","text":"Dungeons — demonstração"},{"type":"text","id":"available","text":"Templo antigo · Médio · 1–4 · Disponível"},{"type":"text","id":"locked","text":"Fortaleza celeste · Difícil · Bloqueado: nível 30"},{"type":"text","id":"maintenance","text":"Fenda temporal · Manutenção"},{"type":"button","id":"ack","text":"Reconhecer ação (sem fila ou teleporte)","action":"championscore:demo_acknowledge"}]}]}}\
                """;
    }

    /**
     * Also carries a placement of 180 by 34 anchored top-left and an editable editor flag
     * alongside its single read-only hud_text node.
     */
    public static String hudDocument() {
        return """
                {"version":2,"editor":{"editable":true},"placement":{"anchor":"TOP_LEFT","offsetX":0,"offsetY":0,"width":180,"height":34},"root":{"type":"panel","id":"demo_hud","children":[{"type":"hud_text","id":"status","text":"HUD declarativo · somente leitura","maxLines":2}]}}\
                """;
    }
}
