/*
 * Prices a batch of attribute levels as one sum and cycles batch sizes through 1, 10, 100 and
 * 1,000.
 */
package com.melvora.core.api.model;

public final class SoulAttributeBatch {
    public static final int MAX_AMOUNT = 1_000;

    private SoulAttributeBatch() {
    }

    public static long cost(long base, long step, int before, int amount) {
        if (base < 1 || step < 0 || before < 0 || before >= 1_000_000
                || amount < 1 || amount > MAX_AMOUNT
                || (long) before + amount > 1_000_000) {
            throw new IllegalArgumentException("soul_batch");
        }
        // Sum of the investment levels before..before+amount-1
        long investments = (long) amount * before + (long) amount * (amount - 1) / 2;
        // With base 5, step 2, before 3 and amount 4, investments are 12 + 6 = 18, the sum of 3
        // through 6, so the cost is 20 + 36 = 56; overflow throws ArithmeticException.
        return Math.addExact(Math.multiplyExact(base, amount), Math.multiplyExact(step, investments));
    }

    public static int nextAmount(int amount) {
        return switch (amount) {
            case 1 -> 10;
            case 10 -> 100;
            case 100 -> 1_000;
            // Any other amount, including 1,000, restarts the cycle at 1.
            default -> 1;
        };
    }
}
