/*
 * Builds fixed demo JSON documents for previewing the gacha screens and checks demo invoke
 * requests against the demo catalog. catalog() feeds both the browser document and
 * resolveDemoIntent, which re-parses it on every call to validate a payload. presentation() feeds
 * the cinematic and inline documents. Reward tiers and titles come from fixed arrays, so
 * presentation output differs between calls only in the random revealId.
 */
package com.melvora.core.api.gacha;

import com.melvora.core.api.ChampionsGachaApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Self-contained demo gacha documents for visual previews. They never grant items or consume keys. */
public final class GachaDemoDocuments {
    private GachaDemoDocuments() {}
    public static String presentation(int count) {
        // The upper bound matches the ten-slot tiers table below; zero yields an empty reward list
        // and no revealId.
        if (count < 0 || count > 10) throw new IllegalArgumentException("count must be 0..10");
        JsonObject p = new JsonObject(); p.addProperty("version", 2); p.addProperty("title", "CONVERGÊNCIA");
        p.addProperty("subtitle", "Câmara de invocação · demonstração visual, sem sorteio");
        p.addProperty("cost", "Custo de produção: definido pelo seu Skript");
        p.addProperty("balance", "Esta demonstração não consome chaves nem entrega itens");
        p.addProperty("pity", "Pity e garantias: controlados pelo servidor");
        p.addProperty("odds", "Resultados ilustrativos fixos · chances reais devem ser exibidas no catálogo do banner");
        // A new random revealId on each call makes every generated presentation a distinct reveal.
        if (count > 0) p.addProperty("revealId", UUID.randomUUID().toString());
        JsonArray rewards = new JsonArray(); String[] titles = {"Fragmento de ki","Cristal incomum","Cristal raro","Essência épica","Ki lendário","Poder místico","Cristal exótico"};
        int[] tiers = {0,1,2,0,3,2,4,1,5,6};
        // A single pull always shows tier 6; otherwise reward i takes tiers[i], and each tier
        // indexes titles, e.g. i = 8 gives tier 5, the sixth title.
        for (int i = 0; i < count; i++) { JsonObject r = new JsonObject(); int tier = count == 1 ? 6 : tiers[i]; r.addProperty("id","sample-"+i); r.addProperty("title", titles[tier]); r.addProperty("tier",tier); r.addProperty("quantity",1); r.addProperty("detail","Visual ilustrativo — sem recompensa"); rewards.add(r); }
        p.add("rewards", rewards); return p.toString();
    }
    /**
     * Count 0 selects the catalog browser with the demo invoke action; any other count selects the
     * cinematic view of that many rewards with the reset action.
     */
    public static String document(int count) { return count == 0 ? ChampionsGachaApi.browserDocument(catalog(),"championscore:demo_gacha_invoke") : ChampionsGachaApi.cinematicDocument(presentation(count),"championscore:demo_gacha_reset"); }
    public static String inlineDocument(int count) {
        JsonObject doc = new JsonObject(); doc.addProperty("version", 2); JsonObject root = new JsonObject(); root.addProperty("type","column"); root.addProperty("id","gacha-root"); JsonArray children = new JsonArray();
        // The presentation string is parsed back into a JSON tree so it nests as an object rather
        // than as an escaped string.
        JsonObject stage = new JsonObject(); stage.addProperty("type","gacha_stage"); stage.addProperty("id","summon"); stage.add("presentation", JsonParser.parseString(presentation(count))); children.add(stage);
        JsonObject row = new JsonObject(); row.addProperty("type","row"); row.addProperty("id","controls"); JsonArray buttons = new JsonArray();
        buttons.add(button("one","Visualizar 1 disparo","championscore:demo_gacha_one")); buttons.add(button("ten","Visualizar 10 disparos","championscore:demo_gacha_ten")); buttons.add(button("back","Voltar à câmara","championscore:demo_gacha_reset")); row.add("children", buttons); children.add(row); root.add("children", children); doc.add("root", root); return doc.toString();
    }
    private static JsonObject button(String id, String title, String action) { JsonObject result = new JsonObject(); result.addProperty("type","button"); result.addProperty("id", id); result.addProperty("text", title); result.addProperty("action", action); return result; }
    public static String catalog() {
        JsonObject c = new JsonObject(); c.addProperty("revision","demo-57"); c.addProperty("title","CONVERGÊNCIAS"); c.addProperty("subtitle","Escolha sua jornada · demonstração visual gratuita"); c.addProperty("balance","DEMO · não consome chaves e não entrega recompensas");
        // There are seven categories and eight banners: banner i is tagged category i mod 7, so
        // banner-7 reuses category-0.
        JsonArray categories = new JsonArray(); JsonArray banners = new JsonArray(); String[] names={"Guerreiros Z","Saiyajins","Namekuseijins","Tecnologia","Técnicas","Artefatos","Eventos"}; String[] titles={"Despertar do ki","Orgulho Saiyajin","Legado de Namek","Tecnologia de cápsulas","Caminho das técnicas","Relíquias do dragão","Além dos limites","Treinamento no templo"};
        for (int i=0;i<names.length;i++){JsonObject category=new JsonObject(); category.addProperty("id","category-"+i); category.addProperty("title",names[i]); categories.add(category);}
        // Each banner gets offers demo-1 and demo-10 and one entry per tier from 0 to 6, labelled
        // from the default theme's tier list. The totals stay within the parser's limits: 7
        // categories, 8 banners, 2 offers per banner and 56 entries.
        for(int i=0;i<titles.length;i++){JsonObject b=new JsonObject(); b.addProperty("id","banner-"+i); b.addProperty("title",titles[i]); JsonArray tags=new JsonArray(); tags.add("category-"+(i%names.length)); b.add("categories",tags); b.addProperty("description","Uma convergência de ki inspirada no universo Dragon Ball. Todos os resultados desta demonstração são ilustrativos."); b.addProperty("requirement","Prévia gratuita. Em produção: requisitos definidos pelo seu Skript."); b.addProperty("pity","Garantias e progresso configuráveis pelo servidor"); b.addProperty("rules","Esta é uma demonstração visual, não um sorteio. Nenhum item é concedido e nenhuma chave é consumida. O servidor de produção define custos, probabilidades, garantias e recompensas; a interface apenas apresenta esses dados."); b.addProperty("enabled",true); JsonArray offers=new JsonArray(); for(int count:new int[]{1,10}){JsonObject o=new JsonObject(); o.addProperty("id","demo-"+count); o.addProperty("count",count); o.addProperty("cost","Gratuito · apenas prévia"); o.addProperty("enabled",true); offers.add(o);} b.add("offers",offers); JsonArray entries=new JsonArray(); for(int tier=0;tier<7;tier++){JsonObject e=new JsonObject(); e.addProperty("id","tier-"+tier); e.addProperty("title",GachaTheme.parse(null).tiers().get(tier).label()+" · exemplo"); e.addProperty("tier",tier); e.addProperty("chance","Ilustrativo"); e.addProperty("detail","Sem sorteio ou entrega de itens"); entries.add(e);} b.add("entries",entries); banners.add(b);}        c.add("categories",categories); c.add("banners",banners); return c.toString();
    }
    /**
     * Returns the pull count that a valid demo invoke payload asks for, or 0 otherwise; payloads
     * over 4096 bytes are refused before parsing.
     */
    public static int resolveDemoIntent(byte[] payload) {
        // Every failed check, and any RuntimeException such as a missing field, a non-object
        // payload or a null array, returns 0. The payload must name operation invoke, the
        // catalog's revision, an enabled banner, and an offer whose id, enabled flag and count all
        // match. For example, banner-0 with offer demo-10 and count 10 returns 10, while offer
        // demo-10 with count 1 returns 0.
        try{ if(payload.length>4096)return 0; JsonObject p=JsonParser.parseString(new String(payload,StandardCharsets.UTF_8)).getAsJsonObject(); GachaCatalog c=GachaCatalog.parse(catalog()); if(!"invoke".equals(p.get("operation").getAsString())||!c.revision().equals(p.get("revision").getAsString()))return 0; GachaCatalog.Banner b=c.banner(p.get("banner").getAsString()); if(b==null||!b.enabled())return 0; String offer=p.get("offer").getAsString(); int count=GachaPresentation.integer(p,"count",0,1,10); return b.offers().stream().anyMatch(o->o.id().equals(offer)&&o.enabled()&&o.count()==count)?count:0;}catch(RuntimeException ignored){return 0;}
    }
}
