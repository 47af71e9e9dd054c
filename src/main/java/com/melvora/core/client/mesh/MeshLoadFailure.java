/*
 * Exception that tags a mesh load failure with the stage it happened in, plus helpers that turn
 * any failure into a short single-line text for logs. unwrap strips future wrappers, message
 * builds the constructor text from the cause's type and message, and summary passes a staged
 * failure's text through or otherwise uses the cause's message.
 */
package com.melvora.core.client.mesh;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

final class MeshLoadFailure extends RuntimeException {
    private final String stage;

    MeshLoadFailure(String stage, Throwable cause) {
        super(stage + ": " + message(cause), cause);
        this.stage = stage;
    }

    String stage() {
        return stage;
    }

    /**
     * Descends through CompletionException and ExecutionException causes. It stops at a wrapper
     * whose cause is null or is the wrapper itself.
     */
    static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null
                && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    static String summary(Throwable failure) {
        if (failure == null) return "unknown failure";
        Throwable current = unwrap(failure);
        // A staged failure's message already names the stage and the cause, so it is only
        // truncated.
        if (current instanceof MeshLoadFailure staged) return bounded(staged.getMessage(), 240);
        String message = current.getMessage();
        if (message == null || message.isBlank()) message = current.getClass().getSimpleName();
        // Collapses newlines and whitespace runs into single spaces so the log entry stays on one
        // line.
        message = message.replaceAll("\\s+", " ").trim();
        return bounded(message, 240);
    }

    private static String message(Throwable failure) {
        if (failure == null) return "unknown failure";
        Throwable current = unwrap(failure);
        String message = current.getMessage();
        String type = current.getClass().getSimpleName();
        // Example: an IOException with the message "bad header" becomes "IOException: bad header".
        // With the stage prefix, the full message reads "parse: IOException: bad header".
        if (message != null && !message.isBlank()) message = type + ": " + message;
        else message = type;
        message = message.replaceAll("\\s+", " ").trim();
        return bounded(message, 220);
    }

    private static String bounded(String value, int limit) {
        if (value == null || value.isBlank()) return "unknown failure";
        // Keeps limit - 3 characters plus "...". For example, a 300-character text becomes exactly
        // 240 characters at limit 240.
        return value.length() <= limit ? value : value.substring(0, limit - 3) + "...";
    }
}
