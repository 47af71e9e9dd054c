/*
 * Builds demonstration JSON models for a portal screen, chosen by a kind string, using Gson
 * objects assembled through the small `o`, `array`, `entry`, `action` and `requirement` helpers.
 * `model` hands farms, artifacts, the three challenge kinds and the three expansion kinds to other
 * demo classes and returns their result unchanged. Every other kind gets a base object with kind,
 * revision, title, subtitle, message and empty entries and categories arrays, which a switch then
 * fills. `limitReady` and `limitSuccess` each start from a fresh `model("limit")` and layer
 * changes on top, so neither one mutates a shared instance.
 */
package com.melvora.core.api.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;

public final class PortalDemos {
    private PortalDemos() {}

    /**
     * `kind` must not be null, because the first `equals` call is made on it. Any kind not matched
     * below, including "main", ends up in the default branch, which produces the destination list.
     */
    public static JsonObject model(String kind) {
        if (kind.equals("farms")) return FarmDemos.model();
        if (kind.equals("artifacts")) return ArtifactDemos.model();
        // These kinds return early, so none of the base fields built below are added to their
        // models here.
        if (Set.of("duel_shop","rift_shop","last_stand").contains(kind)) return ChallengeDemos.model(kind);
        if (Set.of("rtp","pass","pass_event").contains(kind)) return ExpansionDemos.model(kind);
        // "rifts" is rewritten to "dungeons" so that it shares the dungeons title case and switch
        // branch, and `riftDemo` is what tells the two apart. The kind field of a rift model
        // therefore reads "dungeons", not "rifts".
        boolean riftDemo = kind.equals("rifts");
        if (riftDemo) kind = "dungeons";
        // Keys and values alternate in the call to `o`. The "rewards" kind gets the default title
        // here, and its branch overwrites title, subtitle and message later.
        JsonObject m = o("kind", kind, "revision", "demo-1",
                "title", switch (kind) {
                    case "dungeons" -> riftDemo ? "RIFTS" : "DUNGEONS";
                    case "market" -> "MERCADO MUNDIAL";
                    case "limit" -> "DESBLOQUEAR LIMITE";
                    case "reward" -> "DESAFIO CONCLUÍDO";
                    default -> "CHAMPIONS · SEU UNIVERSO";
                },
                "subtitle", "Demonstração visual · conteúdo configurável pelo servidor",
                "message", "DEMO · não cobra, entrega itens ou teleporta.");
        JsonArray entries = new JsonArray();
        JsonArray categories = new JsonArray();
        // Both arrays are attached while still empty. The branches below fill them in place, which
        // relies on Gson keeping the same array instance inside the object.
        m.add("entries", entries); m.add("categories", categories);
        switch (kind) {
            case "dungeons" -> {
                if (!riftDemo) { m.addProperty("artwork", "championscore:textures/gui/portals/dungeon_gate.png"); categories.add(o("id","normal","title","Normal")); categories.add(o("id","heroic","title","Heroico")); categories.add(o("id","mythic","title","Mítico")); String[] names={"Ninho da Praga","Templo de Kanav","Tirania de Atlântida"};
                // Three dungeon names by three modes give nine entries with ids "dungeon-i-j".
                // Category and badge come from j, and the tier is j+1, so it runs from 1 to 3. The
                // mastery requirement shows current "2" only for the mythic mode (j==2) and "3"
                // otherwise, against a target of "3". For example, i=1, j=2 gives "dungeon-1-2",
                // "Templo de Kanav", category "mythic", tier 3.
                for(int i=0;i<names.length;i++) for(int j=0;j<3;j++){ String mode=new String[]{"Normal","Heroico","Mítico +1"}[j]; JsonObject e=entry("dungeon-"+i+"-"+j, names[i], "Grupo: 1–4 · "+mode, new String[]{"normal","heroic","mythic"}[j], j+1); e.addProperty("badge", mode); e.addProperty("artwork", "championscore:textures/gui/portals/dungeon_gate.png"); e.addProperty("description", "Reúna seu grupo e atravesse as salas do desafio. Os requisitos e o custo são revalidados para todos antes da entrada."); JsonArray facts=new JsonArray(); for(String f: new String[]{"Duração estimada: 12–20 minutos","Entrada: líder do grupo","Custo apresentado para o grupo inteiro","Boss: Guardião do portal","Recompensas: Zeni, essências e itens","Maestria: definida pelo servidor","Reentrada: conforme a instância ativa","Progressão heroica / mítica por conquistas"}) facts.add(f); e.add("facts", facts); JsonArray req=new JsonArray(); req.add(requirement("mastery","Maestria", j==2?"2":"3", "3", "Maestria: 3 níveis", "#50E3EF", "minecraft:textures/item/book.png")); req.add(requirement("group","Grupo pronto", "2", "1", "2 / 1 jogadores prontos", "#79E14F", "minecraft:textures/item/totem_of_undying.png")); e.add("requirements", req); e.add("actions", array(action("enter","Entrar · "+mode,"Confirmar entrada e custo do grupo?"), action("drops","Recompensas / bosses","Solicitar catálogo detalhado de drops ao servidor?"))); entries.add(e); }
                } else {
                    m.addProperty("artwork", "championscore:textures/gui/portals/world_hub.png");
                    m.addProperty("initialCategory", "pve");
                    categories.add(o("id","pve","title","PvE")); categories.add(o("id","pvp","title","PvP"));
                    // Holds the labels, accents and limits for the rift view as one nested object.
                    // Its numeric values ("effects", "maxRoomNames") are stored as JSON numbers
                    // through `o`'s Number branch.
                    m.add("rift", o("pveTitle","PvE","pveSubtitle","Desafios cooperativos contra NPCs","pvpTitle","PvP","pvpSubtitle","Salas competitivas e recompensas ampliadas","roomsTitle","SALAS DE RIFT","emptyRoomTitle","Nenhuma sala aberta","creatorLabel","Criador","playersLabel","Jogadores","progressLabel","Progresso","timerLabel","Tempo","stageLabel","Etapa","openLabel","ABERTA","activeLabel","EM ANDAMENTO","fullLabel","LOTADA","lockedLabel","BLOQUEADA","pveAccent","#50E3EF","pvpAccent","#EB9B7D","effects",1,"maxRoomNames",4));
                    String[] names={"Classic Rift","Saiyan Rift","Namek Rift","Cell Arena Rift","Majin Rift","Tournament Rift"};
                    // Indices 3 to 5 are PvP and 0 to 2 are PvE. Both kinds label tiers 1 to 3:
                    // i+1 for PvE and i-2 for PvP. The entry tier is (i%3)+1. Only index 0 gets a
                    // live room: state active, creator set, stage 2 of 6, progress 0.62, 2 of 4
                    // players named, 1034 of 1800 seconds left, and two extra rewards, making five
                    // rewards instead of three. Strings such as "@rift_reward_item|100047" are
                    // passed through unchanged.
                    for(int i=0;i<names.length;i++){ boolean pvp=i>=3; String category=pvp?"pvp":"pve"; JsonObject e=entry("rift-"+i,names[i],pvp?"Arena competitiva · Tier "+(i-2):"Desafio cooperativo · Tier "+(i+1),category,(i%3)+1); e.addProperty("badge",pvp?"PvP":"PvE"); e.addProperty("artwork","championscore:textures/gui/portals/dungeon_gate.png"); e.addProperty("description","Reúna seu grupo, entre na sala e supere todas as etapas. O servidor revalida participantes, custo, tempo e recompensas."); JsonArray facts=new JsonArray(); facts.add(pvp?"Recompensas PvP: 1.5x":"Entrada gratuita"); facts.add("Vidas por jogador: 3"); facts.add("Sala pública · grupo escalável"); e.add("facts",facts); JsonObject info=o("mode",pvp?"pvp":"pve","state",i==0?"active":"open","creator",i==0?"DemoHost":"","stage",i==0?2:0,"stageTotal",6,"progress",i==0?0.62:0.0,"playersCurrent",i==0?2:0,"playersMax",4,"secondsRemaining",i==0?1034:0,"secondsTotal",1800,"roomTitle",i==0?"@rift_room_open|2|4":"@rift_no_room","difficulty",pvp?"Arena":"Normal","privacy","public"); JsonArray players=new JsonArray(); if(i==0){players.add("DemoHost");players.add("DemoGuest");} info.add("players",players); e.add("rift",info); JsonArray rewards=new JsonArray(); rewards.add(o("id","reward-"+i+"-1","title","@rift_reward_item|100047","description","@rift_reward_stage|1","icon","minecraft:textures/item/gold_ingot.png","tier",3,"quantity",i+1,"chance",100,"guaranteed",true,"kind","item","stage",1)); rewards.add(o("id","reward-"+i+"-2","title","@rift_reward_artifact|10","description","@rift_reward_stage|3","icon","minecraft:textures/item/ender_eye.png","tier",5,"quantity",1,"chance",12.5,"kind","artefato","stage",3)); rewards.add(o("id","reward-"+i+"-3","title","Zeni","description","@rift_reward_stage|6","icon","minecraft:textures/item/gold_nugget.png","tier",1,"quantity",2500,"chance",100,"guaranteed",true,"kind","zeni","stage",6)); if(i==0){rewards.add(o("id","reward-"+i+"-4","title","@rift_reward_item|100069","description","@rift_reward_stage|4","icon","minecraft:textures/item/diamond.png","tier",4,"quantity",2,"chance",25,"kind","item","stage",4)); rewards.add(o("id","reward-"+i+"-5","title","@rift_reward_item|100070","description","@rift_reward_stage|6","icon","minecraft:textures/item/enchanted_golden_apple.png","tier",6,"quantity",1,"chance",2.5,"kind","item","stage",6));} e.add("rewards",rewards); e.add("actions",array(action("enter","Entrar","Confirmar entrada nesta sala?"),action("drops","Recompensas","Solicitar recompensas detalhadas ao servidor?"))); entries.add(e); }
                }
            }
            // Values stay strings, and the display text is preformatted with dot grouping. The
            // received-damage requirement is already met (2,000,000 of 2,000,000), while Zeni and
            // dealt damage are not.
            case "limit" -> { m.addProperty("subtitle", "Supere suas barreiras · evolução 03 → 04"); m.add("requirements", array(requirement("zeni","Zeni","850000","1000000","850.000 / 1.000.000 Zeni","#FFBD4A","minecraft:textures/item/gold_ingot.png"), requirement("dealt","Dano causado","7500000","10000000","7.500.000 / 10.000.000","#FF6D83","minecraft:textures/item/diamond_sword.png"), requirement("received","Dano recebido","2000000","2000000","2.000.000 / 2.000.000","#50E3EF","minecraft:textures/item/iron_chestplate.png"))); m.add("actions", array(action("break","DESBLOQUEAR","Confirma o desbloqueio? O custo e os requisitos serão verificados pelo servidor."))); }
            // Eight listings are built. Index 6 becomes "mine", index 7 "expired", and the rest
            // "all". The price is 40000+i*7500 and the quantity is i+1, so i=3 gives 62500 Zeni
            // for 4 items. The tier is capped at 6 by `Math.min`, so index 7 also gets 6. The
            // action id is cancel, reclaim or buy by category, and every non-"all" listing uses
            // the withdrawal confirmation. The sell action carries input fields: price from 1 to
            // 999999999999, and quantity from 1 to 64 with integer set, both given as string
            // values.
            case "market" -> { categories.add(o("id","all","title","À venda")); categories.add(o("id","mine","title","Meus anúncios")); categories.add(o("id","expired","title","Expirados / cancelados")); String[] names={"Essência épica","Cristal exótico","Semente dos deuses","Relíquia do dragão","Fragmento de ki","Traje de batalha","Núcleo ancestral","Medalha do torneio"}; for(int i=0;i<names.length;i++){ String cat=i==6?"mine":i==7?"expired":"all"; JsonObject e=entry("listing-"+i,names[i],(40000+i*7500)+" Zeni · x"+(i+1),cat,Math.min(6,i)); e.addProperty("description","Confira o vendedor, o valor total e a quantidade antes de confirmar. O servidor verifica se o anúncio continua disponível."); e.addProperty("seller",cat.equals("all")?"Guerreiro_"+i:"Você"); e.addProperty("sortValue",40000+i*7500); e.addProperty("badge",cat.equals("expired")?"Aguardando retirada":"Expira em 2d 23h"); JsonArray facts=new JsonArray(); facts.add("Vendedor: "+(cat.equals("all")?"Guerreiro_"+i:"Você")); facts.add("Preço total: "+(40000+i*7500)+" Zeni"); facts.add("Quantidade: "+(i+1)); facts.add("Taxas e regras: informadas pelo servidor"); facts.add("O item real pode ser exibido com seu NBT"); e.add("facts",facts); e.add("actions", array(action(cat.equals("mine")?"cancel":cat.equals("expired")?"reclaim":"buy", cat.equals("mine")?"Cancelar anúncio":cat.equals("expired")?"Recuperar item":"Comprar", cat.equals("all")?"Confirma a compra pelo preço total apresentado?":"Confirma a retirada deste anúncio?"))); entries.add(e); } JsonObject sell=action("sell","Anunciar item","O servidor validará o item em mãos, preço, quantidade e seu limite de anúncios."); sell.add("fields", array(o("id","price","label","Preço total","value","40000","min","1","max","999999999999"), o("id","quantity","label","Quantidade","value","1","min","1","max","64","integer",true))); m.add("actions", array(sell, action("refresh","Atualizar","Buscar anúncios atualizados no servidor?"))); }
            // Title, subtitle, message and texts use keys prefixed with "@". The translations
            // object stores each key with that same prefix and maps it to a "pt_br" string. Each
            // item row holds name, icon, quantity, tier and origin. The tier column goes through
            // `Integer.parseInt`, so a non-numeric value there throws. Claim actions have an empty
            // confirmation and set requiresConfirmation to false, both per entry and for the
            // model-level claim_all.
            case "rewards" -> { m.addProperty("title", "@rewards"); m.addProperty("subtitle", "@rewards_subtitle"); m.addProperty("message", "@rewards_footer"); JsonObject tr=new JsonObject(); String[][] texts={{"rewards","Recompensas"},{"rewards_subtitle","Conquistas protegidas até você decidir resgatá-las"},{"rewards_footer","Clique em uma recompensa para ver os detalhes · é preciso espaço livre no inventário"},{"rewards_panel_title","CAIXA SEGURA"},{"rewards_panel_line1","Suas recompensas ficam guardadas aqui, sem prazo."},{"rewards_panel_line2","O item original aparece em cada cartão."},{"rewards_panel_line3","Libere espaço e resgate um a um ou tudo de uma vez."},{"rewards_empty","Sua caixa está vazia"},{"rewards_empty_hint","Recompensas de desafios, eventos e bosses aparecem aqui quando o inventário estiver cheio."},{"rewards_pick","Selecione uma recompensa"},{"rewards_how","Como funciona"},{"rewards_search","Buscar recompensa…"},{"rewards_no_match","Nenhuma recompensa corresponde à busca."},{"claim","Resgatar"},{"rewards_claim_all","Resgatar tudo"},{"reward_quantity","Quantidade: {0}"},{"reward_description","Item original guardado pelo servidor. Libere espaço e resgate quando quiser."},{"reward_delivery","Entrega: inventário"},{"reward_origin","Origem: {0}"}}; for(String[] t:texts){JsonObject v=new JsonObject(); v.addProperty("pt_br",t[1]); tr.add("@"+t[0],v);} m.add("translations",tr); String[][] items={{"Semente dos Deuses","minecraft:textures/item/golden_apple.png","16","5","Boss mundial"},{"Cristal de Ki","minecraft:textures/item/amethyst_shard.png","64","3","Rift"},{"Energia de Núcleo I","minecraft:textures/item/ender_pearl.png","3","2","Turles"},{"Esfera do Dragão","minecraft:textures/item/magma_cream.png","1","6","Evento"},{"Diamante Lendário","minecraft:textures/item/diamond.png","8","4","Last Stand"},{"Barra de Ouro","minecraft:textures/item/gold_ingot.png","32","1","Farm"},{"Pergaminho de Técnica","minecraft:textures/item/paper.png","2","3","Desafio diário"},{"Fragmento Estelar","minecraft:textures/item/nether_star.png","1","6","Convergência"},{"Poção de Vigor","minecraft:textures/item/potion.png","5","2","Tutorial"},{"Chave de Rift","minecraft:textures/item/echo_shard.png","4","3","Passe"}}; for(int i=0;i<items.length;i++){ JsonObject e=entry("reward-"+(i+1),items[i][0],"@reward_quantity|"+items[i][2],"",Integer.parseInt(items[i][3])); e.addProperty("icon",items[i][1]); e.addProperty("iconSize",56); e.addProperty("showIcon",true); e.addProperty("badge","×"+items[i][2]); e.addProperty("description","@reward_description"); JsonArray facts=new JsonArray(); facts.add("@reward_origin|"+items[i][4]); facts.add("@reward_delivery"); e.add("facts",facts); JsonObject claim=action("claim","@claim",""); claim.addProperty("requiresConfirmation",false); e.add("actions",array(claim)); entries.add(e);} JsonObject claimAll=action("claim_all","@rewards_claim_all",""); claimAll.addProperty("requiresConfirmation",false); m.add("actions",array(claimAll)); }
            // `names`, `amounts` and `tiers` are parallel arrays indexed by the same i, so they
            // must stay the same length. Only index 1 (Zeni) gets an explicit icon. The category
            // is empty for every entry.
            case "reward" -> { m.addProperty("eventId","demo-reward-1"); m.addProperty("durationSeconds",4); String[] names={"Essência do dragão","Zeni","Fragmento de ki","Cristal exótico","Chave de convergência","Relíquia ancestral"}; String[] amounts={"+3 · Boss derrotado","+12.500 · Bônus de conclusão","+24 · Materiais","+1 · Tesouro descoberto","+2 · Desafio diário","+1 · Recompensa de Rift"}; int[] tiers={5,0,2,6,3,4}; for(int i=0;i<names.length;i++){ JsonObject e=entry("reward-"+(i+1),names[i],amounts[i],"",tiers[i]); e.addProperty("description","Demonstração visual; nenhum item foi entregue."); if(i==1) e.addProperty("icon","minecraft:textures/item/gold_ingot.png"); entries.add(e);} }
            // Indices 0 to 2 map to "travel", 3 and 4 to "progress", and 5 to 7 to "social". The
            // tier is i%7, so index 7 wraps to 0. Travel entries label their action "Viajar" and
            // all others "Abrir", and the confirmation text embeds the destination name.
            default -> { categories.add(o("id","travel","title","Viagens / warps")); categories.add(o("id","progress","title","Evolução")); categories.add(o("id","social","title","Comunidade")); String[] names={"Cidade principal","Templo de treinamento","Arena do torneio","Rifts","Limite de poder","Mercado mundial","Convergências","Clãs e grupos"}; for(int i=0;i<names.length;i++){ JsonObject e=entry("destination-"+i,names[i],"Acesso rápido · "+(i<3?"local importante":"serviço"),i<3?"travel":i<5?"progress":"social",i%7); e.addProperty("description","Destino ou serviço configurável pelo servidor. Permissões, custo, cooldown e posição são verificados na confirmação."); e.add("actions",array(action("open",i<3?"Viajar":"Abrir","Confirmar acesso a "+names[i]+"?"))); entries.add(e);} }
        }
        // This runs after the default branch has filled the model, so both calls receive the
        // finished "main" model to extend.
        if (kind.equals("main")) { ExpansionDemos.linkMain(m); ChallengeDemos.linkMain(m); }
        return m;
    }

    /**
     * Builds a fresh limit model and marks every requirement as met. Each current value is
     * replaced by the target element, and display is rebuilt as "target / target" with pt-BR
     * grouping. For example, target "1000000" becomes "1.000.000 / 1.000.000". Revision changes to
     * "demo-ready" so the result differs from the plain limit model.
     */
    public static JsonObject limitReady() {
        JsonObject m = model("limit");
        // The target is parsed as a `BigDecimal` from its string form, so a non-numeric target
        // would throw here. An integer `NumberFormat` for pt-BR inserts '.' as the grouping
        // separator.
        for (JsonElement r : m.getAsJsonArray("requirements")) { JsonObject req=r.getAsJsonObject(); req.add("current", req.get("target")); String total = NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR")).format(new BigDecimal(req.get("target").getAsString())); req.addProperty("display", total+" / "+total); }
        m.addProperty("revision", "demo-ready");
        return m;
    }

    /**
     * Builds on `limitReady`, adding a success status and event id and replacing the message, so
     * it also carries the met requirements and "demo-ready" revision.
     */
    public static JsonObject limitSuccess() { JsonObject m=limitReady(); m.addProperty("status","success"); m.addProperty("eventId","demo-break-1"); m.addProperty("message","Novo limite alcançado · demonstração sem alterar atributos"); return m; }

    private static JsonObject entry(String id,String title,String subtitle,String category,int tier){return o("id",id,"title",title,"subtitle",subtitle,"category",category,"tier",tier);}
    /**
     * The title argument is stored under the "label" key, not "title".
     */
    private static JsonObject action(String id,String title,String confirmation){return o("id",id,"label",title,"confirmation",confirmation);}
    /**
     * Current and target are kept as strings. `limitReady` relies on that when it reads the target
     * with `getAsString`.
     */
    private static JsonObject requirement(String id,String label,String current,String target,String display,String color,String icon){return o("id",id,"label",label,"current",current,"target",target,"display",display,"color",color,"icon",icon);}
    public static JsonArray array(JsonObject... values){JsonArray a=new JsonArray(); for(JsonObject v:values)a.add(v); return a;}
    /**
     * Arguments must come in key/value pairs with String keys. An odd count fails on pairs[i+1],
     * and a non-String key fails the cast. `JsonElement` values are attached as they are,
     * `Boolean` and `Number` values become JSON primitives, and any other value is cast to String,
     * so a value of another type throws `ClassCastException`.
     */
    public static JsonObject o(Object... pairs){JsonObject o=new JsonObject(); for(int i=0;i<pairs.length;i+=2){String k=(String)pairs[i]; Object v=pairs[i+1]; if(v instanceof JsonElement e) o.add(k,e); else if(v instanceof Boolean b) o.addProperty(k,b); else if(v instanceof Number n) o.addProperty(k,n); else o.addProperty(k,(String)v);} return o;}
}
