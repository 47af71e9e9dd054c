/*
 * Sums damage strings exactly into one combo, restarting it when the time window lapses or, if
 * asked, when the target changes. Callers pass each hit and the clock to add, then read total,
 * hits and epoch, where epoch grows on every restart.
 */
package com.melvora.core.api.hud;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/** Exact sequential-sum model for combo damage. */
public final class ComboAccumulator {
    private static final Pattern DECIMAL = Pattern.compile("[0-9]+(?:\\.[0-9]+)?");
    private BigDecimal total = BigDecimal.ZERO; private int hits; private long last; private long epoch;
    private String target = "";

    public boolean add(String damage, String nextTarget, long now, long window, boolean resetOnTarget) {
        // Malformed values are rejected before they can enter the sum or
        // enlarge the precision budget.
        if (damage == null || damage.length() > 256 || !DECIMAL.matcher(damage).matches()) return false;
        BigDecimal value = new BigDecimal(damage); if (value.signum() <= 0) return false;
        nextTarget = nextTarget == null ? "" : nextTarget;
        if (nextTarget.length() > 80) return false;
        // A combo restarts on its first hit, after clear, or once now - last reaches window; e.g.
        // last 1000, window 3000 and now 4000 restarts it.
        if (hits == 0 || now - last >= window || (resetOnTarget && !target.equals(nextTarget))) {
            total = BigDecimal.ZERO; hits = 0; epoch++;
        }
        if (hits >= 1_000_000_000) return false;
        // Cancel before storing a value that would exceed the precision
        // budget (digits + 1 ≤ 512).
        BigDecimal sum = total.add(value);
        // Counts written digits: 123.45 has precision 5 and scale 2, giving 3 + 2 = 5, and the
        // extra one in the check is the decimal point.
        int digits = Math.max(1, sum.precision() - sum.scale()) + Math.max(0, sum.scale());
        if (digits + 1 > 512) return false;
        total = sum; hits++; last = now; target = nextTarget; return true;
    }
    public boolean expired(long now, long window) { return hits > 0 && now - last >= window; }
    public BigDecimal total() { return total; }
    public int hits() { return hits; }
    public long last() { return last; }
    public long epoch() { return epoch; }
    public void clear() { total = BigDecimal.ZERO; hits = 0; target = ""; }
}
