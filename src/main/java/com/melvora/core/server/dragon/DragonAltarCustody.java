package com.melvora.core.server.dragon;

import java.util.UUID;

/** Ownership and theft-window rules for altar cores. */
public final class DragonAltarCustody {

    private DragonAltarCustody() {
    }

    /**
     * Tunables are read from system properties on each call, clamped to
     * {@code [min, max]}; unparsable values fall back to the default.
     */
    static long prop(String k, long padrao, long min, long max) {
        try {
            // An unset property uses padrao, which is then clamped. An unparseable value returns
            // padrao without clamping. With (5, 1, 60), "0" gives 1 and "abc" gives 5.
            return Math.max(min, Math.min(max, Long.parseLong(System.getProperty(k, String.valueOf(padrao)).trim())));
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    static boolean flag(String k, boolean padrao) {
        var v = System.getProperty(k);
        // Any non-blank value other than "false", ignoring case, counts as true, so "0" or "no"
        // enable the flag.
        return v == null || v.isBlank() ? padrao : !"false".equalsIgnoreCase(v.trim());
    }

    /** Ticks to hold the core to steal it from another altar (default 5 s, clamp 1–60). */
    public static int stealTicks() {
        // Seconds times 20 ticks: the default 5 gives 100 ticks and the cap 60 gives 1,200.
        return (int) prop("championscore.dragon.altarStealSeconds", 5, 1, 60) * 20;
    }

    /** Whether taking damage cancels an in-progress steal. Default true. */
    public static boolean cancelOnDamage() {
        return flag("championscore.dragon.altarStealCancelOnDamage", true);
    }

    /** Whether a steal raises an alert. Default true. */
    public static boolean alert() {
        return flag("championscore.dragon.altarStealAlert", true);
    }

    /** How long the altar glows after a steal (default 60 s, clamp 0–3600). */
    public static int glowTicks() {
        // 0 is allowed and gives no glow. The cap 3600 gives 72,000 ticks.
        return (int) prop("championscore.dragon.altarStealGlowSeconds", 60, 0, 3600) * 20;
    }

    /**
     * Whether a server admin may steal another player's altar instantly. Default on;
     * disabled with {@code -Dchampionscore.dragon.altarAdminBypass=false}.
     */
    public static boolean adminBypass() {
        return flag("championscore.dragon.altarAdminBypass", true);
    }

    /**
     * Custódia do núcleo avaliada na hora: vale para o dono, para um admin ou
     * para quem está no mesmo clã do dono; sem dono, vale para todos.
     */
    public static boolean naHora(String dono, String claDono, UUID quem, UUID claQuem, boolean admin) {
        // A blank owner means the core is unowned, so anyone qualifies.
        if (dono == null || dono.isBlank()) {
            return true;
        }
        // The owner is compared with the UUID's toString form, so it has to be stored in that
        // exact text.
        if (quem != null && dono.equals(quem.toString())) {
            return true;
        }
        if (admin) {
            return true;
        }
        // A blank owner clan never matches, so players without a clan are never grouped together.
        return claDono != null && !claDono.isBlank() && claQuem != null && claDono.equals(claQuem.toString());
    }
}
