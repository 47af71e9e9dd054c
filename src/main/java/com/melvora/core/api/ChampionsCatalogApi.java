/*
 * Filters, sorts and pages the "entries" array of a catalog JSON model using an optional query
 * JSON, then returns the rewritten model as text. Models of kind "market" also get seal, tier and
 * group filters, plus per-group counts written into their "market" object. The cursors hold a
 * start index and the row total. Translations are pruned to the "@" keys that still appear after
 * paging.
 */
package com.melvora.core.api;

import com.melvora.core.api.portal.PortalModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

/** Filters, sorts and pages a catalog model within a bounded size. */
public final class ChampionsCatalogApi {
    private ChampionsCatalogApi() {}
    /**
     * Returns "" for a missing key. A value that is not a primitive makes getAsString throw.
     */
    private static String text(JsonObject o, String key) { return o.has(key)?o.get(key).getAsString():""; }
    public static String window(String source, String queryJson, int pageSize) {
        // Caps the source at 8*1024*1024 characters and the page size at 1 to 18.
        if (source==null || source.length()>8*1024*1024 || pageSize<1 || pageSize>18) throw new IllegalArgumentException("Catalog budget");
        JsonObject model = JsonParser.parseString(source).getAsJsonObject();
        JsonObject q = queryJson==null || queryJson.isBlank()?new JsonObject():JsonParser.parseString(queryJson).getAsJsonObject();
        String category=text(q,"category"), search=text(q,"query").toLowerCase(Locale.ROOT), seller=text(q,"seller").toLowerCase(Locale.ROOT);
        if ("market".equals(text(model,"kind")) && model.has("categories") && StreamSupport.stream(model.getAsJsonArray("categories").spliterator(), false)
            .anyMatch(c->"active".equals(text(c.getAsJsonObject(),"id")))) {
            // When the market has an "active" category, any other requested value, including an
            // empty one, is replaced by "active".
            if (!Set.of("active","mine","expired","sold").contains(category)) category="active";
            model.addProperty("initialCategory", category);
        }
        String min=text(q,"minPrice"), max=text(q,"maxPrice");
        if (Set.of("shop","rift_shop","duel_shop","lumens_shop").contains(text(model,"kind"))) model.addProperty("initialCategory", category);
        // An empty minPrice means zero, so entries with a negative sortValue are filtered out. An
        // empty maxPrice means there is no upper bound.
        BigDecimal minimum=min.isBlank()?BigDecimal.ZERO:PortalModel.decimal(min);
        BigDecimal maximum=max.isBlank()?null:PortalModel.decimal(max);
        ArrayList<JsonObject> rows=new ArrayList<>(); boolean market="market".equals(text(model,"kind"));
        // Market-only filters: the seal bitmask defaults to 0, and a minTier of -1 turns the tier
        // check off.
        String group=market?text(q,"group"):"", marketOrder=market?text(q,"order"):""; int seal=market?intOf(q,"seal",0):0, minTier=market?intOf(q,"minTier",-1):-1;
        Map<String,Integer> counts=new LinkedHashMap<>();
        for (JsonElement value:model.getAsJsonArray("entries")) { JsonObject e=value.getAsJsonObject();
            // A missing sortValue counts as 0. Non-numeric text throws and aborts the whole call.
            BigDecimal price=new BigDecimal(e.has("sortValue")?text(e,"sortValue"):"0");
            if ((!category.isBlank()&&!category.equals(text(e,"category")))||(!search.isBlank()&&!searchable(e).contains(search))||(!seller.isBlank()&&!text(e,"seller").toLowerCase(Locale.ROOT).contains(seller))||price.compareTo(minimum)<0||(maximum!=null&&price.compareTo(maximum)>0)) continue;
            if (market) { JsonObject info=e.has("market")&&e.get("market").isJsonObject()?e.getAsJsonObject("market"):new JsonObject(); String entrySeal=info.has("seal")?text(info,"seal"):"standard";
                // Bit 1 keeps only "official" entries and bit 2 drops "renamed" ones. An entry
                // with no seal counts as "standard", so a seal value of 3 keeps only official
                // entries.
                if((seal&1)!=0&&!entrySeal.equals("official")||(seal&2)!=0&&entrySeal.equals("renamed")||(minTier>=0&&intOf(e,"tier",0)<minTier)) continue;
                // Counts are taken before the group filter, so each group's number is what
                // choosing that group would show, and "all" is their combined total.
                String entryGroup=text(info,"group"); counts.merge("all",1,Integer::sum); if(!entryGroup.isBlank()) counts.merge(entryGroup,1,Integer::sum);
                if(!group.isBlank()&&!group.equals(entryGroup)) continue; }
            rows.add(e); }
        if(market&&model.has("market")&&model.get("market").isJsonObject()){ JsonObject countJson=new JsonObject(); counts.forEach(countJson::addProperty); if(!counts.containsKey("all")) countJson.addProperty("all",0); model.getAsJsonObject("market").add("counts",countJson); }
        // The market orders price_up and price_down map to the generic sort codes "1" (ascending)
        // and "2" (descending).
        String sort=marketOrder.equals("price_up")?"1":marketOrder.equals("price_down")?"2":text(q,"sort");
        // Orders by highest tier first, then by ascending price, then by id.
        if(marketOrder.equals("rarity")) rows.sort(Comparator.comparingInt((JsonObject r)->-intOf(r,"tier",0)).thenComparing(r->new BigDecimal(r.has("sortValue")?text(r,"sortValue"):"0")).thenComparing(r->text(r,"id")));
        else if(sort.equals("1")||sort.equals("2")){ Comparator<JsonObject> order=Comparator.comparing(row->new BigDecimal(row.has("sortValue")?text(row,"sortValue"):"0")); if(sort.equals("2")) order=order.reversed(); rows.sort(order.thenComparing(row->text(row,"id"))); }
        // Only the part of the cursor before '|' is read, and text that is not a number means 0.
        // The start is clamped to the last page. For example, with 25 rows and a page size of 10,
        // the cursor "40|25" gives a start of 20.
        int start=0; String cursorTexto=text(q,"cursor"); int barra=cursorTexto.indexOf('|'); if(barra>=0) cursorTexto=cursorTexto.substring(0,barra); try{start=Math.max(0,Integer.parseInt(cursorTexto));}catch(NumberFormatException ignored){} start=Math.min(start,Math.max(0,((rows.size()-1)/pageSize)*pageSize));
        JsonArray visible=new JsonArray(); for(int i=start;i<Math.min(rows.size(),start+pageSize);i++) visible.add(rows.get(i)); model.add("entries",visible); model.addProperty("serverSearch",true);
        // With a start of 20, a page size of 10 and 25 rows, nextCursor is "" and previousCursor
        // is "10|25".
        model.addProperty("nextCursor",start+pageSize<rows.size()?(start+pageSize)+"|"+rows.size():"");
        model.addProperty("previousCursor",start>0?Math.max(0,start-pageSize)+"|"+rows.size():"");
        // Mantém apenas as traduções referenciadas ("@chave") pelo modelo já paginado.
        JsonElement translations=model.remove("translations");
        // Translations are removed before collect runs, so strings inside the translations
        // themselves never mark keys as used. A translations value that is not an object is
        // dropped.
        if(translations!=null&&translations.isJsonObject()){ HashSet<String> used=new HashSet<>(); collect(model,used); JsonObject compact=new JsonObject(); for(String key:used) if(translations.getAsJsonObject().has(key)) compact.add(key,translations.getAsJsonObject().get(key)); model.add("translations",compact); }
        // Its return value is not used. The method returns the modified model itself.
        PortalModel.parse(model);
        return model.toString(); }

    /**
     * A missing or non-integer value gives the fallback instead of throwing.
     */
    private static int intOf(JsonObject o,String key,int fallback){ try{ return o.has(key)?o.get(key).getAsInt():fallback; }catch(RuntimeException ignored){ return fallback; } }
    /**
     * The seller and the market base name are searched only for entries that have a "market"
     * object.
     */
    private static String searchable(JsonObject e){ String value=text(e,"title"); if(e.has("market")&&e.get("market").isJsonObject()) value += " "+text(e.getAsJsonObject("market"),"base")+" "+text(e,"seller"); return value.toLowerCase(Locale.ROOT); }
    private static void collect(JsonElement value,Set<String> used){ if(value.isJsonObject()) value.getAsJsonObject().entrySet().forEach(e->collect(e.getValue(),used)); else if(value.isJsonArray()) value.getAsJsonArray().forEach(e->collect(e,used)); else if(value.isJsonPrimitive()&&value.getAsJsonPrimitive().isString()) for(String part:value.getAsString().split("\\|")) if(part.startsWith("@")) used.add(part); }
}
