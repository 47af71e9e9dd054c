/*
 * Builds, once per process, a JSON tree that maps each clan storage message key to its Portuguese,
 * English, Spanish and French text, and gives every caller its own deep copy of that tree. Keys
 * begin with "@", and each value is an object keyed by locale code. Placeholders such as {0} are
 * left in the text for the caller to fill. Callers never receive the cached tree itself, so a
 * caller that edits its copy cannot change what later callers get.
 */
package com.melvora.core.server.clan;

import com.google.gson.JsonObject;

/** User-facing text bank for the clan storage. */
public final class ClanStorageTexts {
    /**
     * Holds the built tree after the first call to translations. It is volatile, so a thread that
     * reads it as non-null also sees the fully built object.
     */
    private static volatile JsonObject cached;

    /**
     * No instances are created; all access goes through the static translations method.
     */
    private ClanStorageTexts() {}

    /**
     * Reads the field once into a local, so the null check and the returned value refer to the
     * same tree. Two threads that call this at once before the cache is set may each run build;
     * both trees hold the same entries, and the field keeps whichever was written last.
     */
    public static JsonObject translations() {
        JsonObject result = cached;
        if (result == null) {
            cached = result = build();
        }
        // deepCopy gives each caller an independent tree, so callers can add or remove entries
        // without touching the cache.
        return result.deepCopy();
    }

    /**
     * Adds one entry per message key. JsonObject.add overwrites, so a later put with the same key
     * would replace the earlier text.
     */
    private static JsonObject build() {
        JsonObject root = new JsonObject();
        put(root, "@storage_view_stored", "ARMAZÉM DO CLÃ", "CLAN STORAGE", "ALMACÉN DEL CLAN",
                "RÉSERVE DU CLAN");
        put(root, "@storage_view_inventory", "GUARDAR DO INVENTÁRIO", "STORE FROM INVENTORY",
                "GUARDAR DEL INVENTARIO", "RANGER DEPUIS L’INVENTAIRE");
        put(root, "@storage_empty_stored", "O armazém está vazio. Use Guardar do inventário para começar.",
                "The storage is empty. Use Store from inventory to begin.",
                "El almacén está vacío. Usa Guardar del inventario para empezar.",
                "La réserve est vide. Utilisez Ranger depuis l’inventaire pour commencer.");
        put(root, "@clan_storage_title", "{0} · ARMAZÉM", "{0} · STORAGE", "{0} · ALMACÉN", "{0} · RÉSERVE");
        put(root, "@clan_storage_raid_title", "SAQUE · {0}", "RAID · {0}", "SAQUEO · {0}", "PILLAGE · {0}");
        // The core level is argument {2} even though it appears first in the text, so callers pass
        // item count, limit, then level. For example, 12, 40, 3 renders as "Core level 3 · 12 / 40
        // items".
        put(root, "@clan_storage_capacity", "Core nível {2} · {0} / {1} itens",
                "Core level {2} · {0} / {1} items", "Core nivel {2} · {0} / {1} objetos",
                "Core niveau {2} · {0} / {1} objets");
        put(root, "@clan_storage_member_message", "Todo o clã pode guardar. Retirar exige permissão do cargo.",
                "The whole clan can store. Taking out needs the role permission.",
                "Todo el clan puede guardar. Retirar requiere permiso del rango.",
                "Tout le clan peut ranger. Retirer demande la permission du rôle.");
        put(root, "@clan_storage_member_readonly", "Você pode guardar itens. Retirar exige permissão do seu cargo.",
                "You can store items. Taking out needs your role’s permission.",
                "Puedes guardar objetos. Retirar requiere el permiso de tu rango.",
                "Vous pouvez ranger des objets. Retirer demande la permission de votre rôle.");
        put(root, "@clan_storage_admin_message", "Modo administrador: acesso total, sem estar no core.",
                "Administrator mode: full access, no core required.",
                "Modo administrador: acceso total, sin estar en el core.",
                "Mode administrateur : accès total, sans être au core.");
        // {0} fills the time the breach stays open, and {1} fills the number of items the player
        // may still take.
        put(root, "@clan_storage_raid_message", "Breach aberto por {0} · você ainda pode levar {1} itens",
                "Breach open for {0} · you can still take {1} items",
                "Brecha abierta por {0} · aún puedes llevarte {1} objetos",
                "Brèche ouverte pendant {0} · vous pouvez encore prendre {1} objets");
        put(root, "@clan_storage_item_hint", "Retire para o seu inventário. Nada é jogado no chão: só entra o que couber.",
                "Take it into your inventory. Nothing is dropped: only what fits is taken.",
                "Retíralo a tu inventario. Nada se tira al suelo: solo entra lo que cabe.",
                "Retirez-le dans votre inventaire. Rien n’est lâché : seul ce qui tient est pris.");
        put(root, "@clan_storage_raid_item_hint", "Saque vencido no siege. Leve para o seu inventário enquanto o breach estiver aberto.",
                "Spoils of the siege. Take them into your inventory while the breach is open.",
                "Botín del asedio. Llévalo a tu inventario mientras la brecha siga abierta.",
                "Butin du siège. Prenez-le dans votre inventaire tant que la brèche est ouverte.");
        put(root, "@clan_storage_raid_empty", "Nada restou para saquear.", "Nothing left to loot.",
                "No queda nada que saquear.", "Plus rien à piller.");
        put(root, "@clan_storage_steal", "Saquear", "Loot", "Saquear", "Piller");
        put(root, "@clan_storage_confirm", "Confirmar", "Confirm", "Confirmar", "Confirmer");
        put(root, "@clan_storage_by", "Guardado por {0}", "Stored by {0}", "Guardado por {0}", "Rangé par {0}");
        put(root, "@clan_storage_result_full", "O armazém está cheio para o nível do core.", "The storage is full for the core level.",
                "El almacén está lleno para el nivel del core.", "La réserve est pleine pour le niveau du core.");
        put(root, "@clan_storage_result_no_space", "Sem espaço no inventário.", "No room in your inventory.",
                "Sin espacio en el inventario.", "Plus de place dans l’inventaire.");
        put(root, "@clan_storage_result_denied", "Seu cargo não permite retirar itens.", "Your role cannot take items out.",
                "Tu rango no permite retirar objetos.", "Votre rôle ne permet pas de retirer des objets.");
        put(root, "@clan_storage_result_blocked", "Este item não pode ser guardado.", "This item cannot be stored.",
                "Este objeto no se puede guardar.", "Cet objet ne peut pas être rangé.");
        put(root, "@clan_storage_result_stale", "O item mudou. A lista foi atualizada.", "The item changed. The list was refreshed.",
                "El objeto cambió. La lista se actualizó.", "L’objet a changé. La liste a été actualisée.");
        put(root, "@clan_storage_result_raid_budget", "A cota de saque deste breach acabou.", "This breach’s loot share is used up.",
                "La cuota de saqueo de esta brecha se agotó.", "La part de pillage de cette brèche est épuisée.");
        put(root, "@clan_storage_result_invalid", "Ação inválida.", "Invalid action.", "Acción no válida.", "Action invalide.");
        put(root, "@clan_storage_result_persistence", "Não foi possível salvar. Tente de novo.", "Could not save. Try again.",
                "No se pudo guardar. Inténtalo de nuevo.", "Impossible d’enregistrer. Réessayez.");
        return root;
    }

    /**
     * Stores the four texts under fixed locale codes in the order pt_br, en_us, es_es, fr_fr, so
     * each call site must list its arguments in that order.
     */
    private static void put(JsonObject root, String key, String pt, String en, String es, String fr) {
        JsonObject value = new JsonObject();
        value.addProperty("pt_br", pt);
        value.addProperty("en_us", en);
        value.addProperty("es_es", es);
        value.addProperty("fr_fr", fr);
        root.add(key, value);
    }
}
