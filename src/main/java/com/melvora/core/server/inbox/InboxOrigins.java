/*
 * Sorts an inbox event into a category code from CODES, using its event id and an optional kind. A
 * kind that is already a code wins; then fixed id prefixes, the gacha kind, id patterns, and
 * finally bare ids matching the UUID pattern are told apart by kind. Anything else falls back to
 * "outras". Null inputs are treated as empty strings.
 */
package com.melvora.core.server.inbox;

import java.util.Set;
import java.util.regex.Pattern;

public final class InboxOrigins {
    private InboxOrigins() {}

    /**
     * Every value of returns is a member of this set.
     */
    public static final Set<String> CODES = Set.of(
            "coleta", "passe", "convergencia", "desafios", "bosses", "vouchers", "desejos",
            "duelos", "invasao", "mercado", "planetas", "espaco", "ranks", "tutorial",
            "prestigio", "torneios", "diarias", "faccao", "clube", "fazendas",
            "realidades", "eventos", "outras"
    );

    /**
     * Matches lowercase hexadecimal UUID text only.
     */
    private static final Pattern UUID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final String U = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * A UUID, an underscore, one or two digits, then any number of "-r" suffixes.
     */
    private static final Pattern GACHA = Pattern.compile(U + "_\\d{1,2}(-r)*");
    private static final Pattern INVASION = Pattern.compile(U + "_(crystal|orb|bonus)");
    private static final Pattern RUN = Pattern.compile(".+_(key|rune|refund_item)(_" + U + ")?");
    private static final Pattern PLANET_STACK = Pattern.compile(".+_[1-5]_\\d{1,4}");
    private static final Pattern BOSS = Pattern.compile(".+_(core|rift|weapon|artifact)");

    public static String of(String event, String kind) {
        String id = event != null ? event : "";
        String origin = kind != null ? kind : "";
        if (CODES.contains(origin)) return origin;
        if (id.startsWith("garimpo-") || id.startsWith("gm-")) return "coleta";
        if (id.startsWith("passe_")) return "passe";
        if (origin.equals("gacha")) return "convergencia";

        if (id.startsWith("bs_")) return "bosses";
        if (id.startsWith("v_")) return "vouchers";
        if (id.startsWith("dragon-")) return "desejos";
        if (id.startsWith("ds_")) return "duelos";
        if (id.startsWith("market_")) return "mercado";
        if (id.startsWith("planetkill_") || id.startsWith("planetinv_") || id.endsWith("_core_energy")) return "planetas";
        if (id.startsWith("fauna_")) return "espaco";
        if (id.startsWith("cvatt-")) return "ranks";
        if (id.startsWith("tutorial_")) return "tutorial";
        if (id.startsWith("torneio-")) return "torneios";
        if (id.startsWith("diaria_")) return "diarias";
        if (id.startsWith("mundo_fac_")) return "faccao";
        if (id.startsWith("cclub_")) return "clube";
        if (id.startsWith("rl-")) return "realidades";
        if (id.startsWith("manual_")) return "prestigio";

        // Patterns are tried in this order with full matches; an id that hits an earlier prefix
        // rule never reaches them, so "bs_x_core" is bosses by prefix and "a_3_12" becomes
        // planetas.
        if (INVASION.matcher(id).matches()) return "invasao";
        if (GACHA.matcher(id).matches()) return "convergencia";
        if (RUN.matcher(id).matches()) return "desafios";
        if (PLANET_STACK.matcher(id).matches()) return "planetas";
        if (BOSS.matcher(id).matches()) return "bosses";
        if (UUID.matcher(id).matches()) {
            // Only a bare UUID id uses these kinds to choose between desafios, eventos and outras.
            if (origin.equals("fila") || origin.equals("run")) return "desafios";
            if (origin.equals("pilha")) return "eventos";
            return "outras";
        }
        if (origin.equals("run")) return "desafios";
        return "outras";
    }
}
