package com.melvora.core.common.block.vein;

/**
 * A conta da colheita do veio. Quantidade é limitada a 2..10; o total
 * quebrado é dividido em pilhas.
 */
public final class OreVeinYield {

    public static final int MIN = 2;
    public static final int MAX = 10;

    private OreVeinYield() {
    }

    /**
     * For example 0 becomes 2 and 15 becomes 10, so every later calculation stays inside the 2..10
     * range.
     */
    public static int clamp(int quantidade) {
        return Math.max(MIN, Math.min(MAX, quantidade));
    }

    /**
     * Tempo de quebra do veio: quanto maior o veio, mais devagar ele cede;
     * 1.0 para quantidade 2 e 3.8 para 10.
     */
    public static float breakTime(int quantidade) {
        return 1.0F + (clamp(quantidade) - MIN) * 0.35F;
    }

    /**
     * Um veio quebrado entrega quantidade de cada bloco minerável.
     */
    public static int total(int count, int quantidade) {
        // A negative count counts as zero, so the total is never negative.
        return Math.max(0, count) * clamp(quantidade);
    }

    /**
     * Ceiling division gives the number of stacks, and only the last one can be partial. For total
     * 25 and maxStack 10 the result is [10, 10, 5]. A zero or negative maxStack is treated as 1,
     * and a total of 0 or less gives an empty array.
     */
    public static int[] stacks(int total, int maxStack) {
        int max = Math.max(1, maxStack);
        int n = (total + max - 1) / max;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = Math.min(max, total - i * max);
        }
        return out;
    }
}
