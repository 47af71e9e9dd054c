package com.melvora.core.server.soul.alma;

import com.melvora.core.server.soul.SoulRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Mapa das Souls por id que mantém, a cada {@link #put} e {@link #remove}, índices por dono, das
 * equipadas e das que aguardam entrega, para consultá-las sem percorrer o mapa inteiro.
 */
public class SoulIndice extends LinkedHashMap<UUID, SoulRecord> {

    private static final long serialVersionUID = 1L;

    // Índices derivados do mapa; ficam fora da serialização.
    private final transient Map<UUID, Map<UUID, SoulRecord>> porDono = new HashMap<>();
    private final transient Map<UUID, SoulRecord> equipadas = new LinkedHashMap<>();
    private final transient Map<UUID, SoulRecord> entregas = new LinkedHashMap<>();
    /**
     * Starts as a no-op so put can call it before any listener is set.
     */
    private transient Consumer<SoulRecord> aoMudar = alma -> { };

    /**
     * Ouvinte avisado a cada {@link #put}, DEPOIS de a Alma estar no mapa e no índice.
     */
    public void aoMudar(Consumer<SoulRecord> ouvinte) {
        this.aoMudar = Objects.requireNonNull(ouvinte);
    }

    @Override
    public SoulRecord put(UUID id, SoulRecord alma) {
        SoulRecord antes = super.put(id, alma);
        if (antes != null) {
            // A versão anterior sai dos índices antes de a nova entrar.
            tirar(antes);
        }
        // Must come after tirar: every index is keyed by the Soul's id, so removing the old
        // version afterwards would drop the new one too. The map key id and alma.id() must be
        // equal.
        porDono.computeIfAbsent(alma.owner(), d -> new LinkedHashMap<>()).put(id, alma);
        if (alma.state() == SoulRecord.State.ASSIGNED) {
            equipadas.put(id, alma);
        }
        // Only ITEM records with a target count as pending deliveries; a null deliveryTo means
        // none is due.
        if (alma.state() == SoulRecord.State.ITEM && alma.deliveryTo() != null) {
            entregas.put(id, alma);
        }
        aoMudar.accept(alma);
        return antes;
    }

    @Override
    public SoulRecord remove(Object id) {
        SoulRecord antes = super.remove(id);
        if (antes != null) {
            tirar(antes);
        }
        return antes;
    }

    @Override
    public void clear() {
        // Resets every index but, like remove, never calls the listener.
        super.clear();
        porDono.clear();
        equipadas.clear();
        entregas.clear();
    }

    private void tirar(SoulRecord alma) {
        Map<UUID, SoulRecord> doDono = porDono.get(alma.owner());
        if (doDono != null) {
            doDono.remove(alma.id());
            // Empty buckets are dropped, so doDono falls back to List.of() once an owner has no
            // Souls left.
            if (doDono.isEmpty()) {
                porDono.remove(alma.owner());
            }
        }
        equipadas.remove(alma.id());
        entregas.remove(alma.id());
    }

    /** As Almas de um dono, na ordem de inserção; só leitura. */
    public Collection<SoulRecord> doDono(UUID dono) {
        Map<UUID, SoulRecord> almas = porDono.get(dono);
        return almas == null ? List.of() : Collections.unmodifiableCollection(almas.values());
    }

    /** As Almas no estado ASSIGNED; só leitura. */
    public Collection<SoulRecord> equipadas() {
        return Collections.unmodifiableCollection(equipadas.values());
    }

    /** As que estão em item com entrega marcada; só leitura. */
    public Collection<SoulRecord> entregas() {
        return Collections.unmodifiableCollection(entregas.values());
    }

    /** A leitura do mapa não passa por put: refaz o índice numa instância nova, pelo put. */
    private Object readResolve() {
        SoulIndice indice = new SoulIndice();
        forEach(indice::put);
        return indice;
    }
}
