package com.melvora.core.server.character;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;

/**
 * A troca em memória de um jogador entre seu estado vivo e um mapa de NBT por
 * fonte, através do contrato {@link Part}.
 *
 * <p>Em {@link #applyAll}, uma fonte ausente no mapa zera o jogador naquela
 * parte, e se a aplicação falha no meio, o que já foi tocado é revertido ao
 * {@code before}, para o jogador não ficar com o estado pela metade.
 */
final class CharacterSwap {

    /**
     * Uma fatia isolável do personagem.
     */
    interface Part<P> {
        /** Chave da parte no snapshot. */
        String id();

        /** Estado vivo desta fonte. */
        CompoundTag capture(P player);

        /** Restaura o blob desta fonte no jogador. */
        void restore(P player, CompoundTag data);

        /** Zera o jogador desta fonte (destino que ainda não tem essa parte). */
        void blank(P player);
    }

    private CharacterSwap() {
    }

    /** Captura todas as peças num mapa por id, como cópias. */
    static <P> Map<String, CompoundTag> captureAll(P player, List<? extends Part<P>> parts) {
        Map<String, CompoundTag> out = new LinkedHashMap<>();
        for (Part<P> part : parts) {
            CompoundTag data = part.capture(player);
            // Stored as a copy, so later changes to live state do not alter the captured snapshot;
            // null becomes an empty compound.
            out.put(part.id(), data == null ? new CompoundTag() : data.m_6426_());
        }
        return out;
    }

    /**
     * Aplica o snapshot de destino. Peça ausente no mapa zera o jogador; qualquer
     * falha restaura {@code before} nas peças já tocadas e relança. Se o próprio
     * rollback falhar numa peça, o id e o erro vão ao hook e o rollback segue
     * com as demais peças.
     */
    static <P> void applyAll(P player, List<? extends Part<P>> parts, Map<String, CompoundTag> incoming,
            Map<String, CompoundTag> before, BiConsumer<String, Throwable> onRollbackFailure) {
        int touched = 0;
        try {
            for (Part<P> part : parts) {
                // touched is counted before the part runs, so the part that threw is also rolled
                // back.
                touched++;
                CompoundTag data = incoming == null ? null : incoming.get(part.id());
                if (data == null) {
                    part.blank(player);
                } else {
                    // A copy is handed over so restore cannot change the caller's incoming map.
                    part.restore(player, data.m_6426_());
                }
            }
        } catch (RuntimeException | Error failure) {
            // Only parts already touched are reverted; parts after the failure were never changed.
            rollback(player, parts.subList(0, touched), before, onRollbackFailure);
            // The original failure is rethrown after the rollback, whatever the rollback outcome.
            throw failure;
        }
    }

    static <P> void rollback(P player, List<? extends Part<P>> parts, Map<String, CompoundTag> before,
            BiConsumer<String, Throwable> onRollbackFailure) {
        for (Part<P> part : parts) {
            String id;
            try {
                id = part.id();
            } catch (RuntimeException | Error broken) {
                // Uses a marker so one broken part still gets a rollback attempt and the others
                // continue.
                id = "?"; // id ilegível: segue com um marcador
            }
            try {
                CompoundTag data = before == null ? null : before.get(id);
                // A part missing from before is blanked, the same rule applyAll uses.
                if (data == null) {
                    part.blank(player);
                } else {
                    part.restore(player, data.m_6426_());
                }
            } catch (RuntimeException | Error again) {
                if (onRollbackFailure != null) {
                    try {
                        // Only RuntimeException is swallowed here; an Error thrown by the hook
                        // escapes and stops the loop.
                        onRollbackFailure.accept(id, again);
                    } catch (RuntimeException ignored) {
                        // o relator de falha não aborta o rollback das demais peças
                    }
                }
            }
        }
    }
}
