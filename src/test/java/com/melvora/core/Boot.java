package com.melvora.core;

import host.Host;
import host.Launcher;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

    /** The chat messages that a console line got players sent. */
    static List<String> messages(String line) {
        return run(line).stream().filter(printed -> printed.contains("] message: ")).toList();
    }
}
