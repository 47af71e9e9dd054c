/*
 * Defines the fixed vocabulary for the clan finder: a protocol version, the namespaced action
 * identifiers, a payload cap, and the allowed role, period, stat and language codes. The
 * predicates test membership in those code lists, and roleColor maps the same role codes to packed
 * colour ints, so a role added to ROLES also needs a case there to get its own colour.
 */
package com.melvora.core.api.ui;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Compact packet identifiers and domain vocabulary for the clan finder. */
public final class ClanFinderProtocol {
    public static final int VERSION = 1;
    public static final ResourceLocation TYPE = id("clan_finder");

    /**
     * Each action id is in the championscore namespace with a finder_ prefix, so REFRESH here
     * (championscore:finder_refresh) does not equal the core menu's championscore:refresh, nor
     * CLOSE its championscore:close.
     */
    public static final ResourceLocation PUBLISH = id("finder_publish");
    public static final ResourceLocation PAUSE = id("finder_pause");
    public static final ResourceLocation WITHDRAW = id("finder_withdraw");
    public static final ResourceLocation INTEREST = id("finder_interest");
    public static final ResourceLocation ACCEPT = id("finder_accept");
    public static final ResourceLocation DECLINE = id("finder_decline");
    public static final ResourceLocation RECRUIT = id("finder_recruit");
    public static final ResourceLocation VIEW = id("finder_view");
    public static final ResourceLocation PITCH = id("finder_pitch");
    public static final ResourceLocation REFRESH = id("finder_refresh");
    public static final ResourceLocation HUB = id("finder_hub");
    public static final ResourceLocation CLOSE = id("finder_close");

    public static final int MAX_ACTION_PAYLOAD = 2_048;
    public static final List<String> ROLES = List.of(
            "pvp", "defesa", "rifts", "eventos", "construcao", "mineracao", "exploracao", "lideranca");
    public static final int MAX_ROLES = 3;
    public static final List<String> PERIODS = List.of("manha", "tarde", "noite", "madrugada");
    public static final List<String> STATS = List.of(
            "bp", "race", "class", "level", "prestige", "saga", "forms", "characters");
    public static final List<String> LANGUAGES = List.of("pt_br", "en_us", "es_es", "fr_fr");

    private ClanFinderProtocol() {}

    /**
     * Each predicate is an exact, case-sensitive List.contains check, so "PVP" or " pvp" fail; a
     * null value returns false without reaching contains.
     */
    public static boolean role(String value) { return value != null && ROLES.contains(value); }
    public static boolean period(String value) { return value != null && PERIODS.contains(value); }
    public static boolean stat(String value) { return value != null && STATS.contains(value); }
    public static boolean language(String value) { return value != null && LANGUAGES.contains(value); }

    public static int roleColor(String role) {
        // A null role becomes the empty string so the string switch cannot throw; it then takes
        // the default colour, as does any code not matched by a case.
        return switch (role == null ? "" : role) {
            case "pvp" -> 0xFFEB9B7D;
            case "defesa" -> 0xFFE2B593;
            case "rifts" -> 0xFFBAA2DF;
            case "eventos" -> 0xFFEBC568;
            case "construcao" -> 0xFF91CFAD;
            case "mineracao" -> 0xFF8FD3C4;
            case "exploracao" -> 0xFF8FB7EB;
            case "lideranca" -> 0xFFE8C872;
            default -> 0xFF94CFE2;
        };
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("championscore", path);
    }
}
