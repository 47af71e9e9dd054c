package com.melvora.core;

import host.Host;
import host.Launcher;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Boots the program once per test run through the launcher, as the README's start command does. */
final class Boot {
    private static final List<String> LINES = new ArrayList<>();
    private static boolean started;

    private Boot() {
    }

    static synchronized void start() {
        if (started) return;
        try {
            Host.output.add(LINES::add);
            Launcher.start(Files.createTempDirectory("championscore-run"), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    /** Runs console lines and returns what they printed. */
    static synchronized List<String> run(String... lines) {
        start();
        int from = LINES.size();
        for (String line : lines) Launcher.handle(line);
        return new ArrayList<>(LINES.subList(from, LINES.size()));
    }

    /**
     * Runs the work with name as the player of this process's client (the client's player leaves, and name too if it is
     * logged in; name joins), then name leaves and the old client's player joins again.
     */
    static void asClient(String name, Runnable work) {
        start();
        String was = Host.localPlayer == null ? null : Host.localPlayer.m_36316_().getName();
        if (was != null) run("logout " + was);
        if (Host.server.m_6846_().m_11255_(name) != null) run("logout " + name);
        run("login " + name);
        net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
        try {
            work.run();
        } finally {
            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
            run("logout " + name);
            if (was != null) run("login " + was);
        }
    }

    /** Where the open screen draws text last (a dialog draws over the screen beneath it), or null when it draws none. */
    static int[] drawnAt(String text) {
        start();
        int[] found = null;
        for (String printed : Launcher.screen()) {
            String[] at = printed.split(" ", 2);
            if (at.length == 2 && at[1].equals(text) && at[0].matches("-?\\d+,-?\\d+")) {
                String[] xy = at[0].split(",");
                found = new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
            }
        }
        return found;
    }

    /** The click line for the control whose drawn text is text: just inside where the open screen draws it last. */
    static String clickOn(String text) {
        int[] at = drawnAt(text);
        if (at == null) throw new AssertionError("the screen draws no " + text);
        return "click " + (at[0] + 4) + " " + (at[1] + 3);
    }

    /** What the program printed (what players were sent, packets) while the work ran. */
    static List<String> printed(Runnable work) {
        start();
        List<String> out = new ArrayList<>();
        Consumer<String> sink = out::add;
        Host.output.add(sink);
        try {
            work.run();
        } finally {
            Host.output.remove(sink);
        }
        return out;
    }

    /** Turns the wheel over x, y of the open screen, a notch at a time as a player does, until text shows at or above y. */
    static void scrollTo(int x, int y, String text) {
        for (int notch = 0; notch < 30; notch++) {
            int[] at = drawnAt(text);
            if (at != null && at[1] <= y) return;
            run("scroll " + x + " " + y + " -1", "wait 100");
        }
    }

    /** The chat messages that a console line got players sent. */
    static List<String> messages(String line) {
        return run(line).stream().filter(printed -> printed.contains("] message: ")).toList();
    }
}
