/*
 * Gates console diagnostics on two process-wide flags that configure sets; transition lines print
 * when debug is on, verbose lines only when both flags are on.
 */
package com.melvora.core.server;

public final class Diagnostics {
    /**
     * Volatile, so flags written by configure are seen by other threads without locking.
     */
    private static volatile boolean debug;
    private static volatile boolean verbose;

    private Diagnostics() {
    }

    public static void configure(boolean enabled, boolean detailed) {
        debug = enabled;
        verbose = detailed;
    }

    public static void transition(String category, String message) {
        if (debug) {
            System.out.println("[ChampionsCore][" + category + "] " + message);
        }
    }

    public static void verbose(String category, String message) {
        // A verbose flag set without debug prints nothing.
        if (debug && verbose) {
            System.out.println("[ChampionsCore][" + category + "][verbose] " + message);
        }
    }

    public static boolean enabled() {
        return debug;
    }
}
