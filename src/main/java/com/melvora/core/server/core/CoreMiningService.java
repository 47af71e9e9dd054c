/*
 * Accrues ore for each live base core over time and lets clan members move the whole units into
 * clan storage. Every twentieth tick call looks up a cached mining profile for each core, adds ore
 * in proportion to the ticks elapsed, and drops records for cores no longer live. The profile
 * comes from the core's territory via the first registered provider that returns one, and a
 * runtime override can replace its ores. Per-core amounts live in memory and are marked dirty on
 * change. They are written to the SQLite store in one transaction once PROFILE_TTL ticks have
 * passed since the last periodic save, and also on collect and shutdown. Non-null runtime Settings
 * values take precedence over config values.
 */
package com.melvora.core.server.core;

import com.melvora.core.api.ResultCode;
import com.melvora.core.api.mining.CoreMiningProfile;
import com.melvora.core.api.mining.CoreMiningProvider;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.territory.CoreTerritory;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToLongBiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Per-core ore accrual; territory profiles come from registered providers. */
public final class CoreMiningService {
    /**
     * Document type under which each core's record is stored and loaded, keyed by the core UUID
     * string.
     */
    public static final String DOC = "core_mining";
    /**
     * Ticks a built profile stays cached; tick also reuses it as the minimum gap between periodic
     * saves.
     */
    private static final int PROFILE_TTL = 600;
    /**
     * profile tries every entry and keeps the first non-null profile; as a hash map, the order
     * among several providers is not their registration order.
     */
    private static final Map<String, CoreMiningProvider> PROVIDERS = new ConcurrentHashMap<>();
    /** Runtime overrides. null inherits config or removes a territory override. */
    public static final class Settings {
        volatile Boolean enabled;
        volatile Double rateMultiplier;
        volatile Double capacityMultiplier;
        volatile Boolean pauseDuringSiege;
        final Map<String, Double> territoryMultipliers = new ConcurrentHashMap<>();
        final Map<String, List<CoreMiningProfile.Ore>> territoryOres = new ConcurrentHashMap<>();
        public void enabled(Boolean value) { this.enabled = value; }
        /**
         * Negative multipliers are clamped to zero, which stops accrual because accrue returns the
         * amount unchanged when the rate is not positive.
         */
        public void rateMultiplier(Double value) { this.rateMultiplier = value == null ? null : Math.max(0, value); }
        /**
         * Floored at 0.01; together with the Math.max(1, ...) in accrue, every ore keeps a
         * capacity of at least one.
         */
        public void capacityMultiplier(Double value) { this.capacityMultiplier = value == null ? null : Math.max(.01, value); }
        public void pauseDuringSiege(Boolean value) { this.pauseDuringSiege = value; }
        public void territoryMultiplier(String territory, Double value) {
            // A null value removes the entry, so that territory falls back to a multiplier of 1.0
            // in tick and projection.
            if (territory == null) return; if(value == null) territoryMultipliers.remove(territory); else territoryMultipliers.put(territory, Math.max(0, value));
        }
        public void territoryOres(String territory, List<CoreMiningProfile.Ore> ores) {
            // The list is copied, so later changes by the caller do not alter the override; a null
            // list removes it and the providers' ores apply again.
            if (territory == null) return; if(ores == null) territoryOres.remove(territory); else territoryOres.put(territory, List.copyOf(ores));
        }
        public List<CoreMiningProfile.Ore> territoryOres(String territory) { return territory == null ? null : territoryOres.get(territory); }
        public void reset() { enabled=null; rateMultiplier=null; capacityMultiplier=null; pauseDuringSiege=null; territoryMultipliers.clear(); territoryOres.clear(); }
    }
    public static final Settings SETTINGS = new Settings();

    /**
     * Per-core state: fractional ore amounts by item id, the tick at which time was last counted
     * (-1 until a tick first sees the core) and the territory key it last accrued in.
     */
    private static final class Accrual { final Map<String,Double> amounts=new LinkedHashMap<>(); long last=-1; String territory=""; }
    private final Map<UUID,Accrual> accruals=new HashMap<>();
    private final Map<UUID,Cached> profiles=new HashMap<>();
    /**
     * Core ids whose record must be written, or deleted when the accrual is gone, on the next
     * save.
     */
    private final Set<UUID> dirty=new HashSet<>();
    /**
     * ticks counts tick calls to select every twentieth one; lastSave holds the now value of the
     * last periodic save.
     */
    private final ChampionsCoreServer core; private final SqliteStore store; private long lastSave; private long ticks;
    private record Cached(CoreMiningProfile profile,String territory,long builtAt) {}
    public CoreMiningService(ChampionsCoreServer core,SqliteStore store){this.core=core;this.store=store;}
    /**
     * A null provider unregisters the id; a null or blank id is rejected.
     */
    public static void register(String id,CoreMiningProvider provider){if(id==null||id.isBlank())throw new IllegalArgumentException("id"); if(provider==null)PROVIDERS.remove(id);else PROVIDERS.put(id,provider);}
    public static void unregister(String id){if(id!=null)PROVIDERS.remove(id);}
    /**
     * Each of these four getters returns the runtime override when set and the server config value
     * otherwise.
     */
    public boolean enabled(){Boolean v=SETTINGS.enabled;return v!=null?v:core.config().miningEnabled;}
    double rate(){Double v=SETTINGS.rateMultiplier;return v!=null?v:core.config().miningRateMultiplier;}
    double capacityScale(){Double v=SETTINGS.capacityMultiplier;return v!=null?v:core.config().miningCapacityMultiplier;}
    boolean pauseDuringSiege(){Boolean v=SETTINGS.pauseDuringSiege;return v!=null?v:core.config().miningPauseDuringSiege;}

    public void load() throws SQLException {
        // Replaces the in-memory accruals with the stored records; negative amounts are clamped to
        // zero, and a record that fails to parse is logged and skipped rather than aborting the
        // load.
        accruals.clear(); for(SqliteStore.Document document:store.load(DOC)) try{UUID id=UUID.fromString(document.id());JsonObject json=document.payload().getAsJsonObject();Accrual a=new Accrual();a.last=json.has("last")?json.get("last").getAsLong():-1;a.territory=json.has("territory")?json.get("territory").getAsString():"";JsonObject amounts=json.has("amounts")?json.getAsJsonObject("amounts"):new JsonObject();for(Map.Entry<String,JsonElement> e:amounts.entrySet())a.amounts.put(e.getKey(),Math.max(0,e.getValue().getAsDouble()));accruals.put(id,a);}catch(RuntimeException invalid){System.err.println("[ChampionsCore] Ignoring invalid core mining record: "+document.id());}
    }
    private void save(boolean all){
        if(dirty.isEmpty())return;
        // The dirty set is snapshotted so only ids actually written get cleared; if the
        // transaction throws, they stay dirty and are retried on the next save. Ids with no
        // accrual have their record deleted.
        try{Set<UUID> pending=Set.copyOf(dirty);store.transaction(tx->{for(UUID id:pending){Accrual a=accruals.get(id);if(a==null){tx.delete(DOC,id.toString());continue;}JsonObject json=new JsonObject();json.addProperty("last",a.last);json.addProperty("territory",a.territory);JsonObject amounts=new JsonObject();a.amounts.forEach(amounts::addProperty);json.add("amounts",amounts);tx.save(DOC,id.toString(),json);}return null;});dirty.removeAll(pending);}catch(SQLException failure){System.err.println("[ChampionsCore] Could not persist core mining: "+failure.getMessage());}
    }
    public void shutdown(){save(true);}

    public void tick(long now){
        // Work runs on every twentieth call, counted by ticks rather than by now, so each run
        // accrues the real difference in now since the previous run.
        if(++ticks%20!=0)return; Set<UUID> live=new HashSet<>();
        // For a core seen for the first time, or when now went backwards, only the baseline is
        // reset. Otherwise last advances before the pause check, so time spent paused, disabled or
        // without a profile is discarded rather than accrued later. The scale is the rate times
        // the territory multiplier. For example, amount 2 per 1200-tick cycle, 20 elapsed ticks
        // and scale 1.5 add 2*20/1200*1.5 = 0.05, capped at floor(capacity*capacityScale), so
        // capacity 64 at scale 0.5 stops at 32.
        for(BaseCoreService.BaseCore c:core.cores().live()){live.add(c.id);Accrual a=accruals.computeIfAbsent(c.id,id->new Accrual());Cached cached=profile(c,now);if(a.last<0||now<a.last){a.last=now;dirty.add(c.id);continue;}long elapsed=now-a.last;a.last=now;dirty.add(c.id);if(cached==null||cached.profile().ores().isEmpty()||!pauseReason(c,cached).isEmpty())continue;if(!cached.territory().equals(a.territory)){a.territory=cached.territory();dirty.add(c.id);}double scale=rate()*SETTINGS.territoryMultipliers.getOrDefault(cached.territory(),1.0);for(CoreMiningProfile.Ore ore:cached.profile().ores()){double before=a.amounts.getOrDefault(ore.item(),0.0);double after=accrue(before,ore,elapsed,scale,capacityScale());if(after!=before){a.amounts.put(ore.item(),after);dirty.add(c.id);}}}
        // Accruals of cores no longer live are dropped and marked dirty, so the next save deletes
        // their stored records.
        for(UUID id:Set.copyOf(accruals.keySet()))if(!live.contains(id)){accruals.remove(id);profiles.remove(id);dirty.add(id);}
        // lastSave starts at zero, so the first periodic save happens once now reaches
        // PROFILE_TTL.
        if(now-lastSave>=PROFILE_TTL){lastSave=now;save(false);}
    }
    /** Amount after accruing over elapsed ticks, never exceeding scaled capacity. */
    public static double accrue(double before, CoreMiningProfile.Ore ore, long elapsed, double rate, double capacityScale){double cap=Math.max(1,Math.floor(ore.capacity()*capacityScale));if(before>=cap||elapsed<=0||rate<=0)return before;return Math.min(cap,before+ore.amount()*(double)elapsed/ore.cycleTicks()*rate);}
    /**
     * Checks run in a fixed order and the first matching reason wins; an empty string means
     * accrual may proceed. A siege pauses only when pauseDuringSiege is on, and energy is checked
     * only when the config requires it.
     */
    String pauseReason(BaseCoreService.BaseCore c,Cached cached){if(!enabled())return "disabled";if(cached==null)return "no_territory";if(cached.profile().ores().isEmpty())return "no_ores";if(c.state==CoreState.BREACHED)return "breached";if(c.state==CoreState.UNDER_SIEGE&&pauseDuringSiege())return "siege";if(core.config().miningRequiresEnergy&&!core.cores().isOperational(c))return "no_energy";return "";}
    /**
     * A cached profile is reused while younger than PROFILE_TTL and not built later than now.
     * Otherwise it is rebuilt: an unresolved or FAILED territory gives none, and a provider
     * throwing a RuntimeException or LinkageError counts as returning null. A territory ore
     * override replaces the ores but keeps the provider's name, theme and richness, or uses the
     * territory label, an empty theme and richness 50 when no provider answered. A null result
     * also evicts the cache entry, so the next call tries again.
     */
    Cached profile(BaseCoreService.BaseCore c,long now){Cached cached=profiles.get(c.id);if(cached!=null&&now-cached.builtAt()<PROFILE_TTL&&now>=cached.builtAt())return cached;CoreTerritory territory=core.cores().territoryOf(c);Cached built=null;if(territory!=null&&territory!=CoreTerritories.FAILED){CoreMiningProfile profile=null;for(CoreMiningProvider provider:PROVIDERS.values()){try{profile=provider.profile(territory,c.snapshot(core.config()));}catch(RuntimeException|LinkageError failure){profile=null;}if(profile!=null)break;}List<CoreMiningProfile.Ore> override=SETTINGS.territoryOres(territory.key());if(override!=null)profile=new CoreMiningProfile(profile==null?territory.label().getString():profile.name(),profile==null?"":profile.themeKey(),profile==null?50:profile.richness(),override);if(profile!=null)built=new Cached(profile,territory.key(),now);}if(built==null)profiles.remove(c.id);else profiles.put(c.id,built);return built;}
    /**
     * Drops all cached profiles so each one is rebuilt on its next lookup.
     */
    public void invalidate(){profiles.clear();}

    /**
     * Checks run in order: missing core, deposit permission (skipped for a null player), storage
     * enabled, then whether anything accrued. Ids that do not resolve, or resolve to
     * Items.f_41852_, report -1 so drain skips them. The record is saved right away. When nothing
     * moved, LIMIT_REACHED means storage refused units and INSUFFICIENT means no whole unit was
     * available.
     */
    public ResultCode collect(ServerPlayer player, UUID coreId){BaseCoreService.BaseCore c=coreId==null?null:core.cores().find(coreId);if(c==null)return ResultCode.NOT_FOUND;UUID clan=c.clanId;if(player!=null&&!core.clanStorage().canDeposit(clan,player.m_20148_()))return ResultCode.NO_PERMISSION;if(!core.clanStorage().enabled())return ResultCode.INVALID_STATE;Accrual a=accruals.get(c.id);if(a==null||a.amounts.isEmpty())return ResultCode.INSUFFICIENT;Drain drained=drain(a.amounts,(key,whole)->{Item item=ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(key));if(item==null||item==Items.f_41852_)return -1;return core.clanStorage().insert(clan,new ItemStack(item),whole,"core_mining");});if(drained.moved()>0)dirty.add(c.id);save(false);if(drained.moved()==0)return drained.blocked()?ResultCode.LIMIT_REACHED:ResultCode.INSUFFICIENT;return ResultCode.SUCCESS;}
    /** Moves the whole units of each ore through insert and keeps the fractional remainders. */
    static Drain drain(Map<String,Double> amounts, ToLongBiFunction<String,Long> insert){long moved=0;boolean blocked=false;for(Map.Entry<String,Double> entry:new ArrayList<>(amounts.entrySet())){long whole=(long)Math.floor(entry.getValue());if(whole<=0)continue;long leftover=insert.applyAsLong(entry.getKey(),whole);if(leftover<0)continue;long inserted=Math.max(0,Math.min(whole,whole-leftover));if(inserted<whole)blocked=true;if(inserted>0){amounts.put(entry.getKey(),entry.getValue()-inserted);moved+=inserted;}}return new Drain(moved,blocked);}
    /**
     * moved totals the units accepted across ores, and blocked is set when any ore got fewer units
     * inserted than requested. For example, 5.4 waiting with insert leaving 2 moves 3, keeps 2.4
     * and sets blocked; a leftover of -1 skips the ore without setting blocked.
     */
    record Drain(long moved,boolean blocked){}
    /**
     * Only whole units are reported; unknown cores or items give zero.
     */
    public long waiting(UUID coreId,String item){Accrual a=coreId==null?null:accruals.get(coreId);return a==null?0:(long)Math.floor(a.amounts.getOrDefault(item,0.0));}
    /**
     * Overwrites one item's amount with a non-negative whole value for an existing core; a new
     * accrual starts with last = -1, so the next tick only sets its baseline.
     */
    public boolean setWaiting(UUID coreId,String item,long amount){if(coreId==null||item==null||core.cores().find(coreId)==null)return false;accruals.computeIfAbsent(coreId,id->new Accrual()).amounts.put(item,(double)Math.max(0,amount));dirty.add(coreId);return true;}
    /**
     * Builds the client view. reason is empty while mining runs, multiplier is the scale rounded
     * to two places (1.234 gives 1.23), capacity uses the same formula as accrue, and nameKey
     * falls back to the raw item id when the item does not resolve. perHour applies the rate scale
     * but not the capacity scale. Only ores in the current profile are listed, so amounts left
     * from earlier profiles are not in the total waiting.
     */
    public JsonObject projection(UUID coreId){JsonObject out=new JsonObject();BaseCoreService.BaseCore c=coreId==null?null:core.cores().find(coreId);if(c==null){out.addProperty("reason","no_core");return out;}long now=core.clock().now();Cached cached=profile(c,now);String reason=pauseReason(c,cached);out.addProperty("available",cached!=null&&!cached.profile().ores().isEmpty());out.addProperty("reason",reason);if(cached==null)return out;CoreMiningProfile p=cached.profile();out.addProperty("name",p.name());out.addProperty("theme",p.themeKey());out.addProperty("richness",p.richness());double scale=rate()*SETTINGS.territoryMultipliers.getOrDefault(cached.territory(),1.0);out.addProperty("multiplier",Math.round(scale*100)/100d);Accrual a=accruals.get(c.id);JsonArray ores=new JsonArray();long waitingTotal=0;for(CoreMiningProfile.Ore ore:p.ores()){JsonObject o=new JsonObject();double have=a==null?0.0:a.amounts.getOrDefault(ore.item(),0.0);long cap=(long)Math.max(1,Math.floor(ore.capacity()*capacityScale()));o.addProperty("item",ore.item());Item item=ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(ore.item()));o.addProperty("nameKey",item==null||item==Items.f_41852_?ore.item():item.m_5524_());o.addProperty("amount",ore.amount());o.addProperty("cycleTicks",ore.cycleTicks());o.addProperty("perHour",Math.round(ore.perHour()*scale));o.addProperty("waiting",(long)Math.floor(have));o.addProperty("fraction",have-Math.floor(have));o.addProperty("capacity",cap);o.addProperty("full",have>=cap);waitingTotal+=(long)Math.floor(have);ores.add(o);}out.add("ores",ores);out.addProperty("waiting",waitingTotal);return out;}
    public String json(UUID coreId){return projection(coreId).toString();}
    /**
     * cycleTicks wins over cycleSeconds, which is converted at 20 ticks per second and rounded
     * (2.5 seconds gives 50 ticks). The defaults are a 60-second cycle, amount 1 and capacity 64;
     * item is required, and malformed JSON or a missing item throws.
     */
    public static List<CoreMiningProfile.Ore> parseOres(String json){List<CoreMiningProfile.Ore> ores=new ArrayList<>();for(JsonElement e:JsonParser.parseString(json).getAsJsonArray()){JsonObject o=e.getAsJsonObject();int cycle=o.has("cycleTicks")?o.get("cycleTicks").getAsInt():(int)Math.round((o.has("cycleSeconds")?o.get("cycleSeconds").getAsDouble():60.0)*20.0);ores.add(new CoreMiningProfile.Ore(o.get("item").getAsString(),o.has("amount")?o.get("amount").getAsLong():1,cycle,o.has("capacity")?o.get("capacity").getAsLong():64));}return ores;}
}
