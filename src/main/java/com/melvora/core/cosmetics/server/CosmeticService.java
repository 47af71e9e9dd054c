/*
 * Keeps each player's cosmetic loadout and presets, loading state from a repository into a cache
 * and checking every requested item against the catalog, permissions, entitlements and registered
 * providers. Equipment changes run through applyInternal: rate limit, revision checks, validation,
 * prepare and commit on every provider, then a save, with provider rollback when the save did not
 * land. Preset changes skip the providers and save through persist. When a write outcome cannot be
 * confirmed, the player is flagged and state() refuses them from then on. Every public method
 * asserts the server thread, directly or through state or applyInternal.
 */
package com.melvora.core.cosmetics.server;

import com.melvora.core.cosmetics.api.CosmeticProvider;
import com.melvora.core.cosmetics.api.Cosmetics;
import com.melvora.core.cosmetics.api.CosmeticsAdmin;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Holds plain maps with no locking, so it relies on the assertServerThread check to keep all
 * access on one thread.
 */
public final class CosmeticService {
    /**
     * load must not return null for a player, since state() rejects a null result with
     * requireNonNull.
     */
    public interface Repository { Cosmetics.State load(UUID player) throws IOException; void save(UUID player, Cosmetics.State state) throws IOException; }
    public interface Access { boolean allowed(UUID player, String permission); }
    public interface Entitlements { CosmeticsAdmin.ItemPolicy policy(String itemId); boolean owns(UUID player, String itemId) throws IOException; boolean revoked(UUID player, String itemId) throws IOException; }
    /**
     * Default that treats every item as free, owned and never revoked, so until entitlements() is
     * called only permissions and providers can deny an item.
     */
    private static final Entitlements OPEN_ENTITLEMENTS = new Entitlements() {
        @Override public CosmeticsAdmin.ItemPolicy policy(String itemId) { return CosmeticsAdmin.ItemPolicy.free(); }
        @Override public boolean owns(UUID player, String itemId) { return true; }
        @Override public boolean revoked(UUID player, String itemId) { return false; }
    };
    /**
     * Called only after an equipment change is saved, with the new state revision; exceptions it
     * throws go to the error sink.
     */
    public interface Transitions { void changed(UUID player, Cosmetics.Loadout before, Cosmetics.Loadout after, long stateRevision); }
    private Entitlements entitlements = OPEN_ENTITLEMENTS;
    /** Configures external purchase/grant state. */
    public void entitlements(Entitlements value) { assertServerThread.run(); entitlements = Objects.requireNonNull(value); }
    private Transitions transitions = (player, before, after, revision) -> {};
    /** Receives equipment changes after they have been saved. */
    public void transitions(Transitions value) { assertServerThread.run(); transitions = Objects.requireNonNull(value); }
    private final LongSupplier millis; private final Runnable assertServerThread;
    private final Map<String,CosmeticProvider> providers = new LinkedHashMap<>();
    private Cosmetics.Catalog catalog; private final Repository repository; private final Access access; private final BiConsumer<UUID,Cosmetics.State> onChanged; private final Consumer<Throwable> errors;
    /**
     * windows holds, per player, the times in milliseconds of rate-limited requests accepted
     * within the last second.
     */
    private final Map<UUID,Cosmetics.State> states=new HashMap<>(); private final Map<UUID,ArrayDeque<Long>> windows=new HashMap<>();
    /**
     * Players whose stored or provider state could not be confirmed; state() throws for them, and
     * logout does not clear the flag.
     */
    private final Set<UUID> persistenceRecoveryRequired = new HashSet<>();

    /**
     * Only the catalog is null-checked here; the other collaborators are stored as given.
     */
    public CosmeticService(Cosmetics.Catalog catalog, Repository repository, Access access, LongSupplier millis, Runnable assertServerThread, BiConsumer<UUID,Cosmetics.State> onChanged, Consumer<Throwable> errors) {
        this.catalog=Objects.requireNonNull(catalog); this.repository=repository; this.access=access; this.millis=millis; this.assertServerThread=assertServerThread; this.onChanged=onChanged; this.errors=errors;
    }
    /**
     * Insertion order is kept, and applyInternal prepares providers in this order; a duplicate id
     * throws and leaves the first provider registered.
     */
    public void register(CosmeticProvider provider) { assertServerThread.run(); Cosmetics.id(provider.id()); if(providers.putIfAbsent(provider.id(),provider)!=null) throw new IllegalArgumentException("duplicate_provider"); }
    /**
     * Apply requests carry the catalog revision they were built against, so a strictly higher
     * revision makes every outstanding request return STALE_CATALOG.
     */
    public void replaceCatalog(Cosmetics.Catalog next) { assertServerThread.run(); if(next.revision()<=catalog.revision()) throw new IllegalArgumentException("catalog_revision_must_increase"); catalog=next; }
    public Cosmetics.Catalog catalog() { assertServerThread.run(); return catalog; }
    /** Returns durable choices filtered through current catalog, entitlements, and providers. */
    public Cosmetics.State effectiveState(UUID player) throws IOException {
        Cosmetics.State raw=state(player); LinkedHashMap<String,Cosmetics.Selection> eq=new LinkedHashMap<>();
        // An entry survives only if its item exists, is enabled, sits under its own category, that
        // category is enabled, no denial applies and its provider is available; a failing
        // permission or ownership service counts as a denial, so the entry is hidden.
        for(var e:raw.loadout().equipment().entrySet()) { Cosmetics.Item item=catalog.items().get(e.getValue().itemId()); if(item!=null && item.enabled() && item.categoryId().equals(e.getKey()) && catalog.categories().get(e.getKey()).enabled() && denied(player,item)==null && status(player,providers.get(item.provider())).available()) eq.put(e.getKey(),e.getValue()); }
        // Keeps the stored revision but returns no presets.
        return new Cosmetics.State(raw.revision(),new Cosmetics.Loadout(eq),java.util.Map.of());
    }
    /**
     * Checks the recovery flag before the cache, so even a cached state is refused once the player
     * is flagged.
     */
    public Cosmetics.State state(UUID player) throws IOException { assertServerThread.run(); if(persistenceRecoveryRequired.contains(player)) throw new IOException("cosmetic_state_recovery_required:"+player); var s=states.get(player); if(s==null){s=Objects.requireNonNull(repository.load(player)); states.put(player,s);} return s; }
    public void logout(UUID player) { assertServerThread.run(); states.remove(player); windows.remove(player); }

    /**
     * Sliding one-second window of at most four accepted calls: with calls at 0, 200, 400 and 600
     * ms, a call at 900 is refused, and at 1000 the 0 entry is dropped (1000 - 0 >= 1000) so the
     * call is accepted. Refused calls are not recorded.
     */
    private boolean limited(UUID player){long now=millis.getAsLong(); var q=windows.computeIfAbsent(player,p->new ArrayDeque<>()); while(!q.isEmpty()&&now-q.peekFirst()>=1000)q.removeFirst(); if(q.size()>=4)return true; q.addLast(now); return false;}
    private Cosmetics.Result result(Cosmetics.Code code,String detail,Cosmetics.State state){return new Cosmetics.Result(code,detail,state);}
    /**
     * An empty permission skips the check; a runtime failure becomes
     * permission_service_unavailable, a reason outage() recognises.
     */
    private String deniedPermission(UUID player,Cosmetics.Item item){ if(item.permission().isEmpty())return null; try{return access.allowed(player,item.permission())?null:"cosmetic_locked";}catch(RuntimeException ex){errors.accept(ex);return "permission_service_unavailable";} }
    /**
     * Checks run as permission, then revocation, then ownership: FREE items or owned items pass,
     * SHOP items need purchase_required, and any other mode gives grant_required. Any failure of
     * the entitlement service maps to ownership_service_unavailable.
     */
    private String denied(UUID player,Cosmetics.Item item){String permission=deniedPermission(player,item); if(permission!=null)return permission;try{if(entitlements.revoked(player,item.id()))return "access_revoked"; var p=entitlements.policy(item.id()); return p.access()==CosmeticsAdmin.AccessMode.FREE||entitlements.owns(player,item.id())?null:p.access()==CosmeticsAdmin.AccessMode.SHOP?"purchase_required":"grant_required";}catch(IOException|RuntimeException ex){errors.accept(ex);return "ownership_service_unavailable";}}
    /**
     * Checks whether the player may currently buy the item; returns null when eligible,
     * otherwise the reason.
     */
    public String purchaseEligible(UUID player,String itemId){
        assertServerThread.run(); Cosmetics.Item item=catalog.items().get(itemId);
        if(item==null)return "item_unknown"; if(!item.enabled())return "item_disabled";
        if(!catalog.categories().get(item.categoryId()).enabled())return "category_disabled";
        String denied=deniedPermission(player,item); if(denied!=null)return denied;
        // Ownership is not required here, since the point is whether the item may be bought; only
        // revocation blocks.
        try{if(entitlements.revoked(player,item.id()))return "access_revoked";} catch(IOException ex){return "ownership_service_unavailable";}
        CosmeticProvider provider=providers.get(item.provider());
        Cosmetics.ProviderStatus availability=status(player,provider); if(!availability.available())return availability.reason();
        // The provider has the final say, with a default selection built for the item; a null
        // answer means eligible.
        try{return provider.validate(player,item,new Cosmetics.Selection(item.id(),true,null));}
        catch(RuntimeException ex){errors.accept(ex);return "provider_unavailable";}
    }
    /**
     * A missing provider or a thrown or null status becomes an unavailable status rather than an
     * exception.
     */
    private Cosmetics.ProviderStatus status(UUID player,CosmeticProvider provider){if(provider==null)return new Cosmetics.ProviderStatus(false,"provider_not_registered"); try{return Objects.requireNonNull(provider.status(player));}catch(RuntimeException ex){errors.accept(ex);return new Cosmetics.ProviderStatus(false,"provider_unavailable");}}

    /** Builds a view of every catalog item with its availability and ownership for the player. */
    public Cosmetics.Snapshot snapshot(UUID player)throws IOException{
        assertServerThread.run(); LinkedHashMap<String,Cosmetics.ProviderStatus> statuses=new LinkedHashMap<>();
        // computeIfAbsent asks each provider id for its status once per snapshot, however many
        // items share it.
        catalog.items().values().forEach(item->statuses.computeIfAbsent(item.provider(),id->status(player,providers.get(id))));
        ArrayList<Cosmetics.ResolvedItem> resolved=new ArrayList<>();
        for(Cosmetics.Item item:catalog.items().values()){
            String reason=!item.enabled()?"item_disabled":!catalog.categories().get(item.categoryId()).enabled()?"category_disabled":denied(player,item);
            // When the only obstacle is a missing purchase or grant, or there is none, an
            // unavailable provider's reason takes its place; other reasons are kept.
            if((reason==null||"purchase_required".equals(reason)||"grant_required".equals(reason)) && !statuses.get(item.provider()).available()) reason=statuses.get(item.provider()).reason();
            // Ownership is worked out apart from availability: not revoked and either free or
            // owned; a failed lookup counts as not owned.
            var policy=entitlements.policy(item.id()); boolean owned; try{owned=!entitlements.revoked(player,item.id())&&(policy.access()==CosmeticsAdmin.AccessMode.FREE||entitlements.owns(player,item.id()));}catch(IOException|RuntimeException ex){errors.accept(ex);owned=false;}
            resolved.add(new Cosmetics.ResolvedItem(item,reason==null,reason==null?"":reason,policy,owned));
        }
        return new Cosmetics.Snapshot(player,catalog,state(player),statuses,resolved);
    }
    /**
     * Returns null when every entry passes, otherwise the result for the first failing entry in
     * map order. Slots are counted only for visible selections: two visible items that both occupy
     * slot "head" give SLOT_CONFLICT "head", while a hidden one claims no slot.
     */
    private Cosmetics.Result validate(UUID player,Cosmetics.Loadout loadout,Cosmetics.State state){
        Set<String> occupied=new HashSet<>();
        for(var e:loadout.equipment().entrySet()){
            var item=catalog.items().get(e.getValue().itemId()); if(item==null)return result(Cosmetics.Code.ITEM_UNKNOWN,e.getValue().itemId(),state);
            if(!item.categoryId().equals(e.getKey()))return result(Cosmetics.Code.WRONG_CATEGORY,e.getKey(),state);
            if(!catalog.categories().get(e.getKey()).enabled())return result(Cosmetics.Code.CATEGORY_DISABLED,e.getKey(),state);
            if(!item.enabled())return result(Cosmetics.Code.ITEM_DISABLED,item.id(),state);
            String denied=denied(player,item); if(denied!=null)return result(Cosmetics.Code.FORBIDDEN,denied,state);
            CosmeticProvider provider=providers.get(item.provider());
            Cosmetics.ProviderStatus status=status(player,provider); if(!status.available())return result(Cosmetics.Code.PROVIDER_UNAVAILABLE,status.reason(),state);
            if(e.getValue().tint()!=null && !item.tintable())return result(Cosmetics.Code.INVALID_TINT,item.id(),state);
            if(e.getValue().visible()) for(String slot:item.occupiedSlots()) if(!occupied.add(slot)) return result(Cosmetics.Code.SLOT_CONFLICT,slot,state);
            try{String problem=provider.validate(player,item,e.getValue()); if(problem!=null)return result(Cosmetics.Code.FORBIDDEN,Cosmetics.text(problem,256),state);}catch(RuntimeException ex){errors.accept(ex);return result(Cosmetics.Code.PROVIDER_ERROR,"provider_validation_failed",state);}
        }
        return null;
    }
    /**
     * Subject to the four-per-second limit.
     */
    public Cosmetics.Result apply(UUID player,Cosmetics.ApplyRequest request) throws IOException { return applyInternal(player,request,true); }
    /** Applies a request without the per-player rate limit. */
    public Cosmetics.Result applyTrusted(UUID player,Cosmetics.ApplyRequest request)throws IOException{return applyInternal(player,request,false);}
    /** Drops stored equipment that is no longer valid and saves the remaining loadout. */
    public Cosmetics.Result reconcile(UUID player) throws IOException {
        assertServerThread.run(); Cosmetics.State before=state(player);
        LinkedHashMap<String,Cosmetics.Selection> stored=new LinkedHashMap<>(); Set<String> occupied=new HashSet<>();
        // TreeMap walks categories in sorted order, so a slot clash keeps the entry whose category
        // id sorts first; with "back" and "cape" sharing a slot, "back" stays and "cape" is
        // dropped.
        for(var e:new TreeMap<>(before.loadout().equipment()).entrySet()){
            // Each entry is validated alone so that one invalid category drops only that entry.
            // Slot conflicts between entries are resolved separately below.
            // A service outage stops the whole reconcile without saving anything.
            Cosmetics.Result problem=validate(player,new Cosmetics.Loadout(Map.of(e.getKey(),e.getValue())),before);
            // Abandons without saving when the failure is a service outage, so a temporary fault
            // does not strip valid equipment.
            if(problem!=null&&outage(problem,before))return problem;
            // Entries that are invalid for lasting reasons are dropped.
            if(problem!=null)continue; Cosmetics.Item item=catalog.items().get(e.getValue().itemId());
            if(e.getValue().visible()&&item.occupiedSlots().stream().anyMatch(occupied::contains))continue;
            if(e.getValue().visible())occupied.addAll(item.occupiedSlots());
            stored.put(e.getKey(),e.getValue());
        }
        // Goes through the full save path without the rate limit; if nothing was dropped it
        // returns UNCHANGED.
        return applyInternal(player,new Cosmetics.ApplyRequest(catalog.revision(),before.revision(),new Cosmetics.Loadout(stored)),false);
    }
    /**
     * Matches a result exactly by code, detail and state; a provider reason such as
     * provider_not_registered is not an outage, so such entries are dropped.
     */
    private boolean outage(Cosmetics.Result problem,Cosmetics.State state){
        return problem.equals(result(Cosmetics.Code.PROVIDER_ERROR,"provider_validation_failed",state))
            ||problem.equals(result(Cosmetics.Code.PROVIDER_UNAVAILABLE,"provider_unavailable",state))
            ||problem.equals(result(Cosmetics.Code.FORBIDDEN,"permission_service_unavailable",state))
            ||problem.equals(result(Cosmetics.Code.FORBIDDEN,"ownership_service_unavailable",state));
    }
    private Cosmetics.Result applyInternal(UUID player,Cosmetics.ApplyRequest request,boolean enforceLimit) throws IOException {
        assertServerThread.run(); Cosmetics.State before=state(player);
        // The limit is checked before the revision checks, so stale requests still use up the
        // window.
        if(enforceLimit && limited(player))return result(Cosmetics.Code.RATE_LIMIT,"four_requests_per_second",before);
        if(request.catalogRevision()!=catalog.revision())return result(Cosmetics.Code.STALE_CATALOG,"refresh_catalog",before); if(request.expectedRevision()!=before.revision())return result(Cosmetics.Code.STALE_STATE,"refresh_state",before);
        // Validation runs before the equality test, so an unchanged but now invalid loadout
        // reports the problem rather than UNCHANGED.
        Cosmetics.Result problem=validate(player,request.loadout(),before); if(problem!=null)return problem; if(request.loadout().equals(before.loadout()))return result(Cosmetics.Code.UNCHANGED,"",before);
        // addExact throws rather than wrapping the revision on overflow.
        Cosmetics.State next=new Cosmetics.State(Math.addExact(before.revision(),1),request.loadout(),before.presets());
        List<CosmeticProvider.Prepared> prepared=new ArrayList<>();
        // Every registered provider is prepared, not only those of the changed items, and all
        // prepares finish before any commit; a failure in either phase rolls back every prepared
        // step in reverse.
        try{ for(CosmeticProvider provider:providers.values()) prepared.add(provider.prepare(player,catalog,before.loadout(),next.loadout())); for(CosmeticProvider.Prepared p:prepared)p.commit(); }
        catch(Exception ex){boolean restored=rollback(prepared); if(!restored)persistenceRecoveryRequired.add(player); errors.accept(ex);return result(Cosmetics.Code.PROVIDER_ERROR,restored?"external_state_changed_or_failed":"external_state_recovery_required",before); }
        // The save happens only after the providers have committed, so a failed save has to undo
        // provider changes.
        try{ repository.save(player,next); }
        catch(IOException|RuntimeException ex){
            errors.accept(ex); Cosmetics.State durable;
            // Reloads to learn whether the failed save actually landed.
            try{durable=repository.load(player);}
            catch(IOException|RuntimeException readFailure){persistenceRecoveryRequired.add(player);states.remove(player);errors.accept(new IOException("Cosmetic write outcome is unknown for "+player+" ("+before.revision()+" -> "+next.revision()+"). Provider state retained; repair storage before restarting the service.",readFailure));return result(Cosmetics.Code.PERSISTENCE_ERROR,"external_state_recovery_required",before);}
            // If the new state was stored anyway the failure is ignored; if neither the new nor
            // the old state is stored, the player is flagged.
            if(!next.equals(durable)) {
                if(!before.equals(durable)){
                    persistenceRecoveryRequired.add(player);states.remove(player);
                    errors.accept(new IOException("Cosmetic durable state conflicts with both candidate revisions for "+player));
                    return result(Cosmetics.Code.PERSISTENCE_ERROR,"external_state_recovery_required",before);
                }
                // Durable state still equals the old one, so provider changes are undone to match
                // it.
                boolean restored=rollback(prepared); if(!restored)persistenceRecoveryRequired.add(player);
                return result(Cosmetics.Code.PERSISTENCE_ERROR,restored?"save_failed_no_changes_kept":"external_state_recovery_required",before);
            }
        }
        // The cache moves to the new state only once it is known to be stored; afterSave failures
        // are reported but do not fail the change.
        states.put(player,next); for(CosmeticProvider.Prepared p:prepared){try{p.afterSave();}catch(RuntimeException ex){errors.accept(ex);}}
        // Listeners run in order transitions then onChanged, each isolated so its failure cannot
        // undo the saved change.
        try{transitions.changed(player,before.loadout(),next.loadout(),next.revision());}catch(RuntimeException ex){errors.accept(ex);} notifyChanged(player,next); return result(Cosmetics.Code.OK,"",next);
    }
    /**
     * Rolls back newest first and keeps going after a failure, returning false if any rollback
     * threw.
     */
    private boolean rollback(List<CosmeticProvider.Prepared> list){ boolean restored=true; for(int i=list.size()-1;i>=0;i--)try{list.get(i).rollback();}catch(Exception ex){restored=false;errors.accept(ex);} return restored; }
    private void notifyChanged(UUID player,Cosmetics.State state){try{onChanged.accept(player,state);}catch(RuntimeException ex){errors.accept(ex);}}
    /**
     * Allows at most eight presets, but an existing id may be replaced at the limit: with eight
     * stored, a new id gets PRESET_LIMIT while a stored id is overwritten. The loadout is kept and
     * the revision goes up by one.
     */
    public Cosmetics.Result savePreset(UUID player,long expectedRevision,Cosmetics.Preset preset) throws IOException { assertServerThread.run(); Cosmetics.State old=state(player); if(limited(player))return result(Cosmetics.Code.RATE_LIMIT,"four_requests_per_second",old); if(expectedRevision!=old.revision())return result(Cosmetics.Code.STALE_STATE,"refresh_state",old); Cosmetics.Result problem=validate(player,preset.loadout(),old); if(problem!=null)return problem; if(!old.presets().containsKey(preset.id())&&old.presets().size()>=8)return result(Cosmetics.Code.PRESET_LIMIT,"eight_presets",old); if(preset.equals(old.presets().get(preset.id())))return result(Cosmetics.Code.UNCHANGED,"",old); LinkedHashMap<String,Cosmetics.Preset>p=new LinkedHashMap<>(old.presets()); p.put(preset.id(),preset); return persist(player,old,new Cosmetics.State(Math.addExact(old.revision(),1),old.loadout(),p)); }
    /**
     * Removing a preset bumps the revision like any other change, and an unknown id reports
     * PRESET_UNKNOWN with that id.
     */
    public Cosmetics.Result deletePreset(UUID player,long revision,String presetId) throws IOException { assertServerThread.run(); Cosmetics.State old=state(player); Cosmetics.id(presetId); if(limited(player))return result(Cosmetics.Code.RATE_LIMIT,"four_requests_per_second",old); if(revision!=old.revision())return result(Cosmetics.Code.STALE_STATE,"refresh_state",old); if(!old.presets().containsKey(presetId))return result(Cosmetics.Code.PRESET_UNKNOWN,presetId,old); LinkedHashMap<String,Cosmetics.Preset>p=new LinkedHashMap<>(old.presets()); p.remove(presetId); return persist(player,old,new Cosmetics.State(Math.addExact(old.revision(),1),old.loadout(),p)); }
    /**
     * Same outcome checks as the equipment save, but with no providers to undo: if the old state
     * is still stored, the player is not flagged and the cache keeps the old state.
     */
    private Cosmetics.Result persist(UUID player,Cosmetics.State old,Cosmetics.State next){
        try{repository.save(player,next);}
        catch(IOException|RuntimeException ex){
            errors.accept(ex);Cosmetics.State durable;
            try{durable=repository.load(player);}
            catch(IOException|RuntimeException readFailure){persistenceRecoveryRequired.add(player);states.remove(player);errors.accept(new IOException("Cosmetic preset write outcome is unknown for "+player+"; repair storage before restarting the service.",readFailure));return result(Cosmetics.Code.PERSISTENCE_ERROR,"external_state_recovery_required",old);}
            if(!next.equals(durable)){
                if(old.equals(durable))return result(Cosmetics.Code.PERSISTENCE_ERROR,"save_failed_no_changes_kept",old);
                persistenceRecoveryRequired.add(player);states.remove(player);
                errors.accept(new IOException("Cosmetic preset durable state conflicts with both candidate revisions for "+player));
                return result(Cosmetics.Code.PERSISTENCE_ERROR,"external_state_recovery_required",old);
            }
        }
        states.put(player,next); notifyChanged(player,next); return result(Cosmetics.Code.OK,"",next);
    }
}
