// Stand-in for Minecraft, written from this project's calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(2, daemon("Worker-Main"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private Util() {}

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    /** getMillis(): a monotonic millisecond clock. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    /** backgroundExecutor(). */
    public static ExecutorService m_183991_() { return BACKGROUND; }

    /** ioPool(). */
    public static ExecutorService m_183992_() { return IO; }

    /** getPlatform(). */
    public static OS m_137581_() { return OS.UNKNOWN; }

    public enum OS {
        UNKNOWN;

        /** openUri(String): the launcher has no browser; the address is printed. */
        public void m_137646_(String uri) { System.out.println("[open] " + uri); }
    }
}
