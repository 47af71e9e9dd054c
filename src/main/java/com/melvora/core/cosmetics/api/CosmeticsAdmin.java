/*
 * Defines the immutable value types that cosmetics administration passes around: item access
 * policies, target players and their details, acting users, audit records, admin requests and
 * results, and the stored configuration. Compact constructors check their arguments and copy
 * collections, so every instance holds unmodifiable collections. Config.policy looks up an
 * explicit policy first and otherwise falls back to a shared defaults map, which
 * setDefaultPolicies replaces as a whole. An item with neither kind of policy is treated as GRANT
 * at zero price.
 */
package com.melvora.core.cosmetics.api;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class CosmeticsAdmin {
    public static final String ADMIN_PERMISSION = "championscore.cosmetics.admin";
    /**
     * Upper bound for ItemPolicy prices, checked in its constructor.
     */
    public static final long MAX_PRICE = 1_000_000_000L;

    private CosmeticsAdmin() {}

    public enum AccessMode { FREE, GRANT, SHOP }

    /** Prices are in lumens; only SHOP items carry a non-zero price. */
    public record ItemPolicy(AccessMode access, long priceLumens) {
        public ItemPolicy {
            Objects.requireNonNull(access);
            // Because && binds tighter than ||, this rejects a price outside 0..MAX_PRICE, any
            // non-SHOP item with a price, and any SHOP item at zero. So (SHOP, 500) and (FREE, 0)
            // pass, while (SHOP, 0) and (GRANT, 5) throw.
            if (priceLumens < 0 || priceLumens > MAX_PRICE || access != AccessMode.SHOP && priceLumens != 0
                    || access == AccessMode.SHOP && priceLumens == 0) {
                throw new IllegalArgumentException("invalid_lumens_price");
            }
        }
        public static ItemPolicy free() { return new ItemPolicy(AccessMode.FREE, 0L); }
    }

    public record Target(UUID id, String name, boolean online) {
        /**
         * The id is required. The name is passed through Cosmetics.text with a limit of 32.
         */
        public Target { Objects.requireNonNull(id); name = Cosmetics.text(name, 32); }
    }

    /** `balanceLumens` is an exact decimal string, or empty. */
    public record TargetDetail(Target player, long revision, Set<String> grants, Set<String> revoked,
                               Cosmetics.Loadout loadout, long equipmentRevision, String balanceLumens) {
        /**
         * The canonical constructor is written out, so it has to assign each field itself after
         * normalising the parameters.
         */
        public TargetDetail(Target player, long revision, Set<String> grants, Set<String> revoked,
                            Cosmetics.Loadout loadout, long equipmentRevision, String balanceLumens) {
            Objects.requireNonNull(player); Objects.requireNonNull(loadout);
            if (revision < 0 || equipmentRevision < 0) throw new IllegalArgumentException("revision");
            // Set.copyOf throws on a null set or a null element and gives unmodifiable copies.
            grants = Set.copyOf(grants); revoked = Set.copyOf(revoked);
            balanceLumens = balanceLumens == null ? "" : balanceLumens;
            // A null balance becomes empty. A non-empty balance must be a plain decimal with no
            // sign or leading zeros and at most 2048 characters: "0" and "120" pass, but "007" and
            // "-5" throw.
            if (!balanceLumens.isEmpty() && (balanceLumens.length() > 2048
                    || !balanceLumens.matches("0|[1-9][0-9]*"))) throw new IllegalArgumentException("invalid_balance");
            this.player = player; this.revision = revision; this.grants = grants;
            this.revoked = revoked; this.loadout = loadout; this.equipmentRevision = equipmentRevision;
            this.balanceLumens = balanceLumens;
        }
        public TargetDetail(Target player, long revision, Set<String> grants, Set<String> revoked) {
            // Supplies an empty loadout, equipment revision 0 and an empty balance.
            this(player, revision, grants, revoked, Cosmetics.Loadout.empty(), 0L, "");
        }
    }

    public record Actor(UUID id, String name, boolean trustedServer) {
        /**
         * The id may be null only when trustedServer is true.
         */
        public Actor { name = Cosmetics.text(name, 64); if (!trustedServer) Objects.requireNonNull(id); }
    }

    public record AuditEntry(UUID eventId, long timeMillis, String actor, String action,
                             String target, String itemId, String detail) {
        public AuditEntry {
            // Each text field goes through Cosmetics.text with its own length limit.
            Objects.requireNonNull(eventId); actor = Cosmetics.text(actor, 96);
            action = Cosmetics.text(action, 32); target = Cosmetics.text(target, 64);
            itemId = Cosmetics.text(itemId, 129); detail = Cosmetics.text(detail, 256);
        }
    }

    public record PurchaseAudit(UUID requestId, UUID transactionId, String itemId,
                                String phase, String code, long priceLumens, long updatedAt,
                                String detail) {}

    public record AdminSnapshot(Cosmetics.Catalog catalog, Map<String, ItemPolicy> policies,
                                List<Target> players, TargetDetail target,
                                List<AuditEntry> audit, List<PurchaseAudit> purchases) {
        public AdminSnapshot {
            // Only catalog is required, so target may be null. Map.copyOf and List.copyOf throw on
            // null collections or null entries.
            Objects.requireNonNull(catalog); policies = Map.copyOf(policies);
            players = List.copyOf(players); audit = List.copyOf(audit); purchases = List.copyOf(purchases);
        }
        public AdminSnapshot(Cosmetics.Catalog catalog, Map<String, ItemPolicy> policies,
                             List<Target> players, TargetDetail target,
                             List<AuditEntry> audit) {
            // Uses an empty purchase list.
            this(catalog, policies, players, target, audit, List.of());
        }
    }

    public record AdminRequest(String operation, long expectedCatalogRevision, String itemId,
                               Cosmetics.Item item, ItemPolicy policy, Cosmetics.Category category,
                               UUID target, long expectedTargetRevision, String query,
                               Cosmetics.Selection selection, String categoryId,
                               long expectedEquipmentRevision) {
        public AdminRequest {
            operation = Cosmetics.text(operation, 32);
            // Every expected revision must be zero or positive. Zero is also the value the shorter
            // constructor and equipRequest fill in.
            if (expectedCatalogRevision < 0 || expectedTargetRevision < 0
                    || expectedEquipmentRevision < 0) {
                throw new IllegalArgumentException("revision");
            }
            // These checks run only for non-null values. Their results are not kept, so the record
            // stores the arguments as passed.
            if (itemId != null) Cosmetics.id(itemId);
            if (query != null) Cosmetics.text(query, 64);
            if (categoryId != null) Cosmetics.id(categoryId);
        }
        public AdminRequest(String operation, long expectedCatalogRevision, String itemId,
                            Cosmetics.Item item, ItemPolicy policy, Cosmetics.Category category,
                            UUID target, long expectedTargetRevision, String query) {
            // Leaves selection and categoryId null and sets the expected equipment revision to 0.
            this(operation, expectedCatalogRevision, itemId, item, policy, category, target,
                    expectedTargetRevision, query, null, null, 0L);
        }
    }

    public static AdminRequest equipRequest(long catalogRevision, UUID target,
                                            long equipmentRevision, String categoryId,
                                            Cosmetics.Selection selection) {
        // A null selection builds an "unequip_category" request with no item id. Otherwise it
        // builds an "equip_player" request carrying the selection's item id. The expected target
        // revision is always 0.
        return new AdminRequest(selection == null ? "unequip_category" : "equip_player",
                catalogRevision, selection == null ? null : selection.itemId(), null, null, null,
                target, 0L, null, selection, categoryId, equipmentRevision);
    }

    public record AdminResult(boolean accepted, String code, String message, AdminSnapshot snapshot) {
        public AdminResult {
            code = Cosmetics.text(code, 64); message = Cosmetics.text(message, 256);
        }
    }

    public record Config(Cosmetics.Catalog catalog, Map<String, ItemPolicy> policies,
                         List<AuditEntry> audit) {
        public Config {
            Objects.requireNonNull(catalog); policies = Map.copyOf(policies);
            audit = List.copyOf(audit);
            // At most 256 audit entries are allowed.
            if (audit.size() > 256) throw new IllegalArgumentException("audit_limit");
            // Every policy key must name an item in the catalog, otherwise the config is rejected.
            for (String id : policies.keySet()) {
                if (!catalog.items().containsKey(id)) {
                    throw new IllegalArgumentException("policy_without_item");
                }
            }
        }
        public ItemPolicy policy(String id) {
            ItemPolicy explicit = policies.get(id);
            // An explicit policy takes precedence over the shared defaults.
            return explicit != null ? explicit : defaultPolicy(id);
        }
    }

    /** Access policies used for items without an explicit policy. */
    private static volatile Map<String, ItemPolicy> defaults = Map.of();

    public static void setDefaultPolicies(Map<String, ItemPolicy> defaults) {
        // Stores an unmodifiable snapshot of the map. Because the field is volatile, readers see
        // either the whole old map or the whole new one.
        CosmeticsAdmin.defaults = Map.copyOf(defaults);
    }

    public static Map<String, ItemPolicy> defaultPolicies() { return defaults; }

    public static ItemPolicy defaultPolicy(String id) {
        ItemPolicy policy = defaults.get(id);
        // An id with no default falls back to a new GRANT policy at zero price.
        return policy != null ? policy : new ItemPolicy(AccessMode.GRANT, 0L);
    }
}
