package com.melvora.core.server.soul.alma;

import java.util.Objects;
import java.util.UUID;
import java.util.function.ToIntFunction;

/**
 * Ponte registrável que informa quantos Ecos uma conta abriu.
 */
public final class AlmaEcos {

    private AlmaEcos() { }

    /**
     * Volatile so a registration from another thread is seen. Until one registers, every account
     * reports zero Ecos.
     */
    private static volatile ToIntFunction<UUID> provedor = conta -> 0;

    public static void registrar(ToIntFunction<UUID> quantosAbertos) {
        provedor = Objects.requireNonNull(quantosAbertos);
    }

    /** Sempre entre 0 e 2. */
    public static int abertos(UUID conta) {
        try {
            // A provider answer outside the 0 to 2 range is clamped, for example 5 becomes 2.
            return Math.max(0, Math.min(2, provedor.applyAsInt(conta)));
        } catch (RuntimeException falha) {
            // Falha do provedor conta como nenhum Eco aberto.
            return 0;
        }
    }
}
