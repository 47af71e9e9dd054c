package com.melvora.core.client.vein;

public final class OreVeinPopCurves {
    /** Duração da animação inteira. */
    public static final float DURATION = 5.0F;

    /** Escala: cresce um pouco e depois encolhe até sumir. */
    static final float[][] SCALE = {
            {0.0F, 1.0F},
            {0.6F, 1.16F},
            {1.2F, 1.22F},
            {2.0F, 1.05F},
            {3.0F, 0.6F},
            {4.0F, 0.2F},
            {DURATION, 0.0F}
    };

    /** Pulso luminoso: acende e apaga. */
    static final float[][] FLASH = {
            {0.0F, 0.0F},
            {0.6F, 0.9F},
            {1.5F, 0.5F},
            {3.0F, 0.0F}
    };

    /** Virada ao longo da animação, em graus. */
    static final float[][] TURN = {
            {0.0F, 0.0F},
            {DURATION, 28.0F}
    };

    /** Subida: rápida no início e mais lenta depois. */
    static final float[][] RISE = {
            {0.0F, 0.0F},
            {2.0F, 1.5F},
            {DURATION, 2.0F}
    };

    private OreVeinPopCurves() {}

    /** Escala atual. */
    public static float scale(float t) {
        return sample(SCALE, t);
    }

    /** Intensidade do brilho atual, de 0 a 1. */
    public static float flash(float t) {
        return sample(FLASH, t);
    }

    /** Ângulo atual da virada, em graus. */
    public static float turn(float t) {
        return sample(TURN, t);
    }

    /** Subida atual. */
    public static float rise(float t) {
        // The last RISE value of 2.0 becomes 0.125 after dividing by 16.
        return sample(RISE, t) / 16.0F;
    }

    /** Interpola entre os pontos da curva no tempo pedido, com suavização entre eles. */
    static float sample(float[][] keys, float t) {
        // Times before the first key return its value; times at or after the last key return the
        // last value, so each curve holds steady outside its range.
        if (t <= keys[0][0]) return keys[0][1];
        for (int i = 1; i < keys.length; i++) {
            if (t < keys[i][0]) {
                // u runs from 0 to 1 inside the interval; keys must be in increasing time order
                // with no repeated times, otherwise this divides by zero.
                float u = (t - keys[i - 1][0]) / (keys[i][0] - keys[i - 1][0]);
                // Suavização clássica: entra e sai da transição sem arrancada nem parada seca.
                float smooth = u * u * (3.0F - 2.0F * u);
                return keys[i - 1][1] + (keys[i][1] - keys[i - 1][1]) * smooth;
            }
        }
        return keys[keys.length - 1][1];
    }
}
