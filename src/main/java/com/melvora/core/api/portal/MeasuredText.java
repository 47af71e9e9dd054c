/*
 * Splits text into lines whose measured width fits, using the caller's measure function, so any
 * unit works as long as width is given in the same unit.
 */
package com.melvora.core.api.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/** Wraps text to a measured width, preferring breaks at spaces and keeping every newline. */
public final class MeasuredText {
    private MeasuredText() {
    }

    public static List<String> wrap(String value, double width, ToDoubleFunction<String> measure) {
        if (width <= 0) return List.of(value);
        ArrayList<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs.
        for (String paragraph : value.split("\\n", -1)) {
            String rest = paragraph;
            int start = lines.size();
            while (!rest.isEmpty() && measure.applyAsDouble(rest) > width) {
                int end = 0;
                int space = -1;
                for (int next; end < rest.length(); end = next) {
                    next = rest.offsetByCodePoints(end, 1);
                    // At least one code point is always taken, so the loop advances even when a
                    // single character is wider than width.
                    if (end > 0 && measure.applyAsDouble(rest.substring(0, next)) > width) break;
                    if (rest.charAt(end) == ' ') space = end;
                }
                // Cuts at the last space that fits, or else at the overflow point, and drops the
                // spaces after the cut.
                int cut = space > 0 ? space : end;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            if (!rest.isEmpty() || lines.size() == start) lines.add(rest);
        }
        return List.copyOf(lines);
    }
}
