/*
 * Checks and applies dragon wish effects and keeps the lasting state they leave behind: timed
 * boons, staged clan resource handouts, last-summoner marks, per-player cooldown times and
 * hidden-cosmetic flags. The constructor loads each of these tables from SqliteStore into
 * in-memory maps, and later changes are saved to the store as well, so a restart can rebuild the
 * maps. eligible() is the pre-check that returns a reason code, and grant() applies the effect and
 * returns a Delivery. grant() hands random souls, core refills and crystal hunts to other services
 * and runs clan resource handouts itself. Game code then reads the stored boons through
 * clanTpMultiplier, training, drain, siegeShielded and the cosmetic methods.
 */
package com.melvora.core.server.dragon;

import com.melvora.core.api.ChampionsDragonApi;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.core.BaseCoreService;
import com.melvora.core.server.persistence.SqliteStore;
import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class DragonBoons {
    /**
     * boons is keyed by grant operation id, which lets grant() treat a repeated operation as
     * already applied; hidden holds players who switched their cosmetic off.
     */
    private final ChampionsCoreServer core; private final SqliteStore store; private final Map<UUID,Boon> boons=new HashMap<>(); private final Map<UUID,ClanDelivery> clanDeliveries=new HashMap<>(); private final Gson gson=new Gson(); private final Set<UUID> hidden=new HashSet<>();
    private final DragonCrystalHunt crystal;
    public DragonCrystalHunt crystal(){return crystal;}
    /**
     * lastSummoner maps a wish id to the player UUID string, and personalHistory maps
     * "playerUUID:cooldownKey" to the time in epoch millis when that wish was last recorded.
     */
    private final Map<String,String> lastSummoner=new HashMap<>();
    private final Map<String,Long> personalHistory=new HashMap<>();
    static boolean blockRepeatSummoner(){return DragonSummonerRule.ligada();}
    /**
     * The system property is clamped to 0..365 days, and an unparsable value falls back to 7; 0
     * turns the personal cooldown off in recentPersonal.
     */
    static long personalRepeatDays(){try{return Math.max(0,Math.min(365,Long.parseLong(System.getProperty("championscore.dragon.personalRepeatDays","7").trim())));}catch(NumberFormatException expected){return 7;}}
    /**
     * True only when the rule is on and the same player was the last recorded summoner of this
     * wish; a null player is never treated as repeated.
     */
    public boolean repeatedSummoner(String wishId,UUID player){return blockRepeatSummoner()&&player!=null&&player.toString().equals(lastSummoner.get(wishId));}
    public Map<String,String>lastSummoners(){return Map.copyOf(lastSummoner);}
    /**
     * The store row is deleted first, and the map entry is removed only if that succeeds, so a
     * failed delete leaves the mark in place and returns false.
     */
    public boolean clearSummoner(String wishId){if(wishId==null||!lastSummoner.containsKey(wishId))return false;try{store.delete("dragon_last_summoner",wishId);}catch(Exception e){return false;}lastSummoner.remove(wishId);return true;}
    /**
     * Keys are copied before the loop because clearSummoner removes entries from the map; the
     * result lists, in sorted order, only the wishes that were actually cleared.
     */
    public List<String>clearAllSummoners(){List<String>wishes=new ArrayList<>(lastSummoner.keySet());wishes.sort(null);List<String>result=new ArrayList<>();for(String wishId:wishes)if(clearSummoner(wishId))result.add(wishId);return result;}
    public static boolean ruleEnabled(){return blockRepeatSummoner();}
    /**
     * Iterates a copy of the entries so that clearSummoner can remove entries during the loop,
     * then clears every wish whose last summoner is this player.
     */
    public List<String>clearSummoner(UUID player){if(player==null)return List.of();List<String>wishes=new ArrayList<>();for(Map.Entry<String,String>entry:new ArrayList<>(lastSummoner.entrySet()))if(player.toString().equals(entry.getValue()))wishes.add(entry.getKey());wishes.sort(null);List<String>result=new ArrayList<>();for(String wishId:wishes)if(clearSummoner(wishId))result.add(wishId);return result;}
    /**
     * The map is updated even when saving fails, so memory and store can differ until the next
     * restart reload.
     */
    public void recordSummoner(String wishId,UUID player){if(player==null)return;lastSummoner.put(wishId,player.toString());try{store.save("dragon_last_summoner",wishId,new JsonPrimitive(player.toString()));}catch(Exception ignored){}}
    /**
     * A configured key must be 1 to 48 characters of lowercase letters, digits or underscores;
     * "Big Key" fails the pattern, so the wish's own id is used as the key.
     */
    public static String cooldownKey(DragonCycle.Wish wish){String key=wish.param("cooldown_key","");return key.matches("[a-z0-9_]{1,48}")?key:wish.id();}
    public String recentPersonal(UUID player,String cooldownKey){return recentPersonal(player,cooldownKey,(int)personalRepeatDays(),System.currentTimeMillis());}
    public String recentPersonal(UUID player,String cooldownKey,int days){return recentPersonal(player,cooldownKey,days,System.currentTimeMillis());}
    /**
     * With days = 7 the window is 604,800,000 ms, so a use recorded six days before now returns
     * "wish_recently_used"; a zero or negative window, a null player or no recorded use returns
     * "success".
     */
    public String recentPersonal(UUID player,String cooldownKey,int days,long now){if(days<=0||player==null)return "success";Long previous=personalHistory.get(player+":"+cooldownKey);return previous!=null&&now-previous<(long)days*86400000L?"wish_recently_used":"success";}
    /**
     * A per-wish "repeat_days" of one to three digits wins and is capped at 365 ("999" gives 365,
     * "0" gives 0). Otherwise a global value of 0 turns off every wish, including character
     * effects, and only character_recreation and attribute_reallocation use the separate character
     * setting.
     */
    public static int repeatDays(DragonCycle.Wish wish){String value=wish.param("repeat_days","");if(value.matches("[0-9]{1,3}"))return Math.min(365,Integer.parseInt(value));long global=personalRepeatDays();if(global<=0)return 0;if(wish.effect().equals("character_recreation")||wish.effect().equals("attribute_reallocation"))return characterRepeatDays();return (int)global;}
    /**
     * Same clamping as the global setting, with a default and fallback of 3 days.
     */
    static int characterRepeatDays(){try{return Math.max(0,Math.min(365,Integer.parseInt(System.getProperty("championscore.dragon.characterRepeatDays","3").trim())));}catch(NumberFormatException expected){return 3;}}
    /**
     * One timestamp is taken and used for both the map and the stored document; a failed save is
     * ignored, as in recordSummoner.
     */
    public void recordPersonal(UUID player,String cooldownKey){if(player==null)return;long now=System.currentTimeMillis();personalHistory.put(player+":"+cooldownKey,now);try{store.save("dragon_wish_history",player+":"+cooldownKey,new JsonPrimitive(now));}catch(Exception ignored){}}
    /**
     * expires is epoch millis (Long.MAX_VALUE for cosmetics); remaining is the training budget
     * that training() draws down; cores lists the clan's base cores when the boon was granted.
     */
    public record Boon(UUID operation,UUID player,UUID clan,String kind,long expires,long remaining,List<UUID> cores,double multiplier){}
    /**
     * Progress of one clan resource handout: fixed recipients and amounts, plus the ids of the
     * per-player, per-resource credits already delivered.
     */
    record ClanDelivery(UUID operation,List<UUID>recipients,Map<String,String>resources,Set<UUID>completed){
        // Completed credits must all derive from this operation's recipients and resources.
        ClanDelivery{Objects.requireNonNull(operation);recipients=List.copyOf(recipients);resources=Map.copyOf(resources);completed=Set.copyOf(completed);
            // Rejects an empty recipient list, repeated recipients and an empty resource map; the
            // copies keep the record's collections separate from the caller's.
            if(recipients.isEmpty()||new HashSet<>(recipients).size()!=recipients.size()||resources.isEmpty())throw new IllegalArgumentException("invalid_clan_delivery");
            // Amounts are decimal strings of 1 to 32 digits, parsed with BigInteger so they cannot
            // overflow; "0" or "000" is rejected because its signum is not positive.
            for(var entry:resources.entrySet())if(!entry.getKey().matches("[a-z0-9_]{1,32}")||!entry.getValue().matches("[0-9]{1,32}")||new java.math.BigInteger(entry.getValue()).signum()<=0)throw new IllegalArgumentException("invalid_clan_delivery");
            // Rebuilds every credit id that recipients times resources allows, so a completed set
            // holding an id from another operation fails construction.
            Set<UUID> valid=new HashSet<>();for(UUID recipient:recipients)for(String resource:resources.keySet())valid.add(clanCreditOperation(operation,recipient,resource));if(!valid.containsAll(completed))throw new IllegalArgumentException("invalid_clan_delivery");}
        /**
         * Returns a new record that is checked again by the constructor, so a credit id outside
         * this operation throws.
         */
        ClanDelivery complete(UUID credit){HashSet<UUID> next=new HashSet<>(completed);next.add(credit);return new ClanDelivery(operation,recipients,resources,next);}
    }
    /**
     * Boons are keyed by the operation id inside each payload, not by the document id.
     */
    public DragonBoons(ChampionsCoreServer core,SqliteStore store)throws SQLException{this.core=core;this.store=store;this.crystal=new DragonCrystalHunt(core,store);for(SqliteStore.Document document:store.load("dragon_last_summoner"))lastSummoner.put(document.id(),document.payload().getAsString());for(SqliteStore.Document document:store.load("dragon_wish_history"))personalHistory.put(document.id(),document.payload().getAsLong());for(SqliteStore.Document d:store.load("dragon_boon")){Boon b=gson.fromJson(d.payload(),Boon.class);boons.put(b.operation(),b);}
        // Startup stops with an exception if any boon or clan-delivery document is invalid, or if
        // a delivery's operation does not match its document id, rather than running with
        // half-loaded grants.
        if(!store.invalidDocuments("dragon_boon").isEmpty())throw new IllegalStateException("corrupt_dragon_boons");for(SqliteStore.Document document:store.load("dragon_clan_delivery")){ClanDelivery delivery=gson.fromJson(document.payload(),ClanDelivery.class);if(delivery==null||!delivery.operation().toString().equals(document.id()))throw new IllegalStateException("corrupt_clan_delivery");clanDeliveries.put(delivery.operation(),delivery);}if(!store.invalidDocuments("dragon_clan_delivery").isEmpty())throw new IllegalStateException("corrupt_clan_delivery");
        // Only documents whose payload is true add a player to hidden; false documents are written
        // when a player turns the cosmetic back on.
        for(SqliteStore.Document d:store.load("dragon_cosmetic_hidden"))if(d.payload().getAsBoolean())hidden.add(UUID.fromString(d.id()));}
    /**
     * Checks run in order and the first failure wins: random_soul skips every other check;
     * parameters are validated; crystal_hunt goes to the crystal hunt. An effect is already active
     * when a boon has the same effect, is unexpired and, for training, still has budget left,
     * matched by clan for clan wishes and by player otherwise.
     */
    public String eligible(DragonCycle.Grant g){if(g.wish().effect().equals("random_soul"))return core.souls().canGrantRandomWish()?"success":"reward_provider_missing";String params=ChampionsDragonApi.validateWishParameters(g.wish());if(!"success".equals(params))return "invalid_wish_parameters";if(g.wish().effect().equals("crystal_hunt"))return crystal.eligible(g);long now=System.currentTimeMillis();if(boons.values().stream().anyMatch(b->b.kind.equals(g.wish().effect())&&b.expires>now&&(!b.kind.equals("training")||b.remaining>0)&&(g.wish().category().equals("clan")?Objects.equals(b.clan,g.clan()):b.player.equals(g.player()))))return "effect_already_active";if(g.wish().effect().equals("clan_tp")&&g.clan()==null)return "clan_permission_required";
     if(g.wish().category().equals("clan")&&!g.wish().effect().equals("clan_tp")&&core.cores().findForClan(g.clan())==null)return "base_core_required";
     if(g.wish().effect().equals("clan_resources")&&ChampionsDragonApi.rewards()==null)return "reward_provider_missing";
     // With a pool_zeni range configured, the count of eligible pooled recipients must reach
     // min_online (default 3, range 1..50).
     if(g.wish().effect().equals("clan_resources")&&ChampionsDragonApi.zeniRange(g.wish(),"pool_zeni")!=null&&poolRecipients(g).size()<g.wish().intParam("min_online",3,1,50))return "clan_too_few_online";
     // Script wishes are always refused with "reward_provider_missing".
     if(g.wish().effect().equals("script"))return "reward_provider_missing";
     // The local core shadows the field, hence this.core; the target core must belong to the
     // granting clan and must not be under a siege that blocks power.
     if(g.wish().effect().equals("energy_refill")){BaseCoreService.BaseCore core=target(g);if(core==null||!Objects.equals(core.clanId,g.clan()))return "base_core_required";if(this.core.sieges().blocksPower(core.id))return "siege_active";}
        return "success";}
    /**
     * random_soul is handed off before the replay check; any other operation with an existing boon
     * returns APPLIED without granting again. Effects outside the listed kinds, and failed
     * parameter checks, return UNCERTAIN instead of creating a boon.
     */
    public ChampionsDragonApi.Delivery grant(DragonCycle.Grant g){if(g.wish().effect().equals("random_soul"))return core.souls().grantRandomWish(g.id(),g.player(),g.wish().intParam("min_rarity",1,1,6));if(boons.containsKey(g.id()))return ChampionsDragonApi.Delivery.APPLIED;String params=ChampionsDragonApi.validateWishParameters(g.wish());if(!"success".equals(params))return ChampionsDragonApi.Delivery.UNCERTAIN;String kind=g.wish().effect();if(kind.equals("energy_refill")){BaseCoreService.BaseCore core=target(g);if(core==null)return ChampionsDragonApi.Delivery.UNCERTAIN;return this.core.cores().dragonRefill(g.id(),g.player(),g.clan(),core.id,g.wish().durationMillis());}if(kind.equals("clan_resources"))return clanResources(g);if(kind.equals("crystal_hunt"))return crystal.start(g);if(!Set.of("training","cosmetic","energy_discount","siege_immunity","clan_tp").contains(kind))return ChampionsDragonApi.Delivery.UNCERTAIN;
     // Cosmetics never expire and training always lasts 259,200,000 ms (three days); other kinds
     // use the wish duration. Discounts only cover cores that belonged to the clan at grant time.
     BaseCoreService.BaseCore base=core.cores().findForClan(g.clan());if(kind.equals("energy_discount")&&base==null)return ChampionsDragonApi.Delivery.UNCERTAIN;long expires=kind.equals("cosmetic")?Long.MAX_VALUE:System.currentTimeMillis()+(kind.equals("training")?259200000L:g.wish().durationMillis());List<UUID> ids=core.cores().snapshots().stream().filter(c->Objects.equals(c.clanId(),g.clan())).map(BaseCoreSnapshot::id).toList();
     // The boon is saved before being put in the map, so a failed save leaves nothing in memory
     // and returns UNCERTAIN. A cosmetic grant refreshes the display name only if the player
     // lookup returns an online player. target() uses the clan's core for a blank target and
     // returns null for a target that is not a UUID.
     Boon boon=new Boon(g.id(),g.player(),g.clan(),kind,expires,g.wish().durationMillis(),ids,g.wish().multiplier());try{store.save("dragon_boon",g.id().toString(),gson.toJsonTree(boon));boons.put(boon.operation,boon);if(kind.equals("cosmetic")){ServerPlayer player=core.server().m_6846_().m_11259_(g.player());if(player!=null)player.refreshDisplayName();}return ChampionsDragonApi.Delivery.APPLIED;}catch(Exception e){return ChampionsDragonApi.Delivery.UNCERTAIN;}}	private BaseCoreService.BaseCore target(DragonCycle.Grant grant){if(grant.target()==null||grant.target().isBlank())return core.cores().findForClan(grant.clan());try{return core.cores().find(UUID.fromString(grant.target()));}catch(IllegalArgumentException ignored){return null;}}
    /**
     * Takes the strongest active clan_tp boon of the player's clan, each clamped to 1..3: a
     * multiplier of 5 counts as 3 and 0.5 as 1; no clan or no boon gives 1.
     */
    public double clanTpMultiplier(UUID player){UUID clan=core.clans().clanOf(player);if(clan==null)return 1;long now=System.currentTimeMillis();return boons.values().stream().filter(b->b.kind.equals("clan_tp")&&clan.equals(b.clan)&&b.expires>now).mapToDouble(b->Math.max(1,Math.min(3,b.multiplier))).max().orElse(1);}
    /**
     * Each minute asks for 50 units of budget: 10 minutes request 500, and with 200 left, 200 are
     * applied and the stored remaining drops to 0. If saving the drawn-down boon fails, the
     * unboosted reward is returned and nothing is used.
     */
    public BigInteger training(UUID player,BigInteger reward,int minutes){if(reward.signum()<=0)return reward;Boon boon=boons.values().stream().filter(b->b.kind.equals("training")&&b.player.equals(player)&&b.expires>System.currentTimeMillis()&&b.remaining>0).findFirst().orElse(null);if(boon==null)return reward;long requested=Math.max(0,minutes)*50L,applied=Math.min(requested,boon.remaining);if(applied==0)return reward;Boon updated=new Boon(boon.operation,boon.player,boon.clan,boon.kind,boon.expires,boon.remaining-applied,boon.cores,boon.multiplier);try{store.save("dragon_boon",boon.operation.toString(),gson.toJsonTree(updated));boons.put(boon.operation,updated);}catch(Exception e){return reward;}
     return trainingReward(reward,requested,applied,boon.multiplier);}
    /**
     * Only the covered share of the request gets the bonus: reward 1000, 500 requested, 200
     * applied and multiplier 2 give coverage 0.4 and 1000 × 1.4 = 1400. A multiplier below 1 never
     * lowers the reward, and the result is truncated.
     */
    public static BigInteger trainingReward(BigInteger reward,long requestedTicks,long appliedTicks,double multiplier){if(reward.signum()<=0||requestedTicks<=0||appliedTicks<=0)return reward;BigDecimal coverage=BigDecimal.valueOf(Math.min(requestedTicks,appliedTicks)).divide(BigDecimal.valueOf(requestedTicks),16,RoundingMode.DOWN);BigDecimal extra=BigDecimal.valueOf(multiplier).subtract(BigDecimal.ONE).max(BigDecimal.ZERO);return new BigDecimal(reward).multiply(BigDecimal.ONE.add(extra.multiply(coverage))).toBigInteger();}
    // Discounted drain for this step, taken as the difference of floored cumulative totals.
    public long drain(UUID base,UUID clan,long actual,long before,long interval){Boon boon=boons.values().stream().filter(b->b.kind.equals("energy_discount")&&Objects.equals(b.clan,clan)&&b.cores.contains(base)&&b.expires>System.currentTimeMillis()).findFirst().orElse(null);if(boon==null)return actual;long crossed=Math.floorDiv(before,Math.max(1,interval));BigDecimal perTick=BigDecimal.valueOf(actual).multiply(BigDecimal.valueOf(Math.max(0,Math.min(1,boon.multiplier))));return perTick.multiply(BigDecimal.valueOf(crossed+1)).setScale(0,RoundingMode.DOWN).subtract(perTick.multiply(BigDecimal.valueOf(crossed)).setScale(0,RoundingMode.DOWN)).longValueExact();}
    /**
     * Name-based (MD5) UUIDs from "operation:player:resource" are deterministic, so a retried
     * handout produces the same credit id for the same player and resource.
     */
    static UUID clanCreditOperation(UUID operation,UUID player,String resource){return UUID.nameUUIDFromBytes((operation+":"+player+":"+resource).getBytes(StandardCharsets.UTF_8));}
    /**
     * Online members are taken in sorted UUID order, and with a minimum age they must have a
     * positive join time at least that many hours old (24 gives 86,400,000 ms). Members sharing an
     * m_9239_() value count once, keeping the lowest UUID.
     */
    List<UUID> poolRecipients(DragonCycle.Grant grant){ClanSnapshot clan=grant.clan()==null?null:core.clans().snapshot(grant.clan());if(clan==null)return List.of();long horas=grant.wish().secondsParam("clan_age_hours",24,0,8760);long minAge=horas*3_600_000L,now=System.currentTimeMillis();Set<String>people=new HashSet<>();List<UUID>result=new ArrayList<>();for(UUID player:clan.members().keySet().stream().sorted().toList()){ServerPlayer online=core.server().m_6846_().m_11259_(player);if(online==null)continue;long joined=core.clans().joinedAtMillis(player);if(minAge>0&&(joined<=0||now-joined<minAge))continue;if(people.add(online.m_9239_()))result.add(player);}return result;}
    private ChampionsDragonApi.Delivery clanResources(DragonCycle.Grant grant){
        // A missing reward provider returns RETRY because nothing was delivered yet.
        ChampionsDragonApi.Rewards rewards=ChampionsDragonApi.rewards();if(rewards==null)return ChampionsDragonApi.Delivery.RETRY;
        // A saved handout is resumed as it is, so recipients and amounts stay the same across
        // retries even if members log off.
        ClanDelivery state=clanDeliveries.get(grant.id());
        if(state==null){
            Map<String,String> resources=ChampionsDragonApi.configuredResources(grant.wish());
            if(resources.isEmpty())return ChampionsDragonApi.Delivery.UNCERTAIN;
            ClanSnapshot clan=grant.clan()==null?null:core.clans().snapshot(grant.clan());if(clan==null)return ChampionsDragonApi.Delivery.UNCERTAIN;
            // Without a pool, every online clan member receives the full configured amounts.
            List<UUID> recipients=clan.members().keySet().stream().filter(id->core.server().m_6846_().m_11259_(id)!=null).sorted().toList();
            long[] poolRange=ChampionsDragonApi.zeniRange(grant.wish(),"pool_zeni");
            // With a pool, recipients come from poolRecipients and the configured zeni entry is
            // replaced by the computed per-member share, or dropped when the share is 0.
            if(poolRange!=null){recipients=poolRecipients(grant);
                long treasury=ChampionsDragonApi.rollZeni(poolRange[0],poolRange[1],grant.id(),"pool_zeni");
                // member_cap defaults to 4,000,000, and an unparsable value falls back to the same
                // number.
                long cap;try{cap=Long.parseLong(grant.wish().param("member_cap","4000000").trim());}catch(NumberFormatException expected){cap=4_000_000L;}
                long share=ChampionsDragonApi.poolShare(treasury,recipients.size(),cap);
                LinkedHashMap<String,String> split=new LinkedHashMap<>(resources);split.remove("zeni");
                if(share>0)split.put("zeni",Long.toString(share));
                resources=split;}
            // No recipients yet returns RETRY; an empty resource map after the pool split cannot
            // succeed and returns UNCERTAIN.
            if(recipients.isEmpty())return ChampionsDragonApi.Delivery.RETRY;
            if(resources.isEmpty())return ChampionsDragonApi.Delivery.UNCERTAIN;
            state=new ClanDelivery(grant.id(),recipients,resources,Set.of());
            // The handout is saved before any credit, so a restart resumes the same recipients and
            // amounts.
            try{saveClanDelivery(state);}catch(Exception e){return ChampionsDragonApi.Delivery.UNCERTAIN;}
        }
        // Each recipient and resource pair is credited in order; pairs already in completed are
        // skipped. Any result other than APPLIED stops here and is returned (null as UNCERTAIN),
        // and each success is saved at once so a later call continues from the next pair.
        for(UUID player:state.recipients())for(var entry:state.resources().entrySet()){UUID credit=clanCreditOperation(grant.id(),player,entry.getKey());if(state.completed().contains(credit))continue;ChampionsDragonApi.Delivery result=rewards.credit(credit,player,entry.getKey(),entry.getValue());if(result!=ChampionsDragonApi.Delivery.APPLIED)return result==null?ChampionsDragonApi.Delivery.UNCERTAIN:result;state=state.complete(credit);try{saveClanDelivery(state);}catch(Exception e){return ChampionsDragonApi.Delivery.UNCERTAIN;}}
        // The marker boon expires at creation so it never counts as active, but its presence makes
        // a repeated grant of this operation return APPLIED.
        Boon record=new Boon(grant.id(),grant.player(),grant.clan(),"clan_resources",System.currentTimeMillis(),0,List.of(),1);
        try{store.save("dragon_boon",grant.id().toString(),gson.toJsonTree(record));boons.put(grant.id(),record);}catch(Exception e){return ChampionsDragonApi.Delivery.UNCERTAIN;}
        return ChampionsDragonApi.Delivery.APPLIED;
    }
    /**
     * Store first, map second; a save failure throws to the caller and leaves the cached state
     * unchanged.
     */
    private void saveClanDelivery(ClanDelivery state)throws SQLException{store.save("dragon_clan_delivery",state.operation().toString(),gson.toJsonTree(state));clanDeliveries.put(state.operation(),state);}
    public boolean siegeShielded(UUID clan){long now=System.currentTimeMillis();return clan!=null&&boons.values().stream().anyMatch(b->b.kind.equals("siege_immunity")&&clan.equals(b.clan)&&b.expires>now);}
    /**
     * Returns the longest time left over the clan's active siege_immunity boons, or 0 when none is
     * active.
     */
    public long siegeShieldRemaining(UUID clan){long now=System.currentTimeMillis();return boons.values().stream().filter(b->b.kind.equals("siege_immunity")&&Objects.equals(clan,b.clan)&&b.expires>now).mapToLong(b->b.expires-now).max().orElse(0);}
    /**
     * remove() deletes the boon and writes an audit entry in one transaction, and drops it from
     * the map only after that transaction succeeds.
     */
    public List<Boon> active(){long now=System.currentTimeMillis();return boons.values().stream().filter(b->b.expires>now).toList();}public List<Boon> all(){return List.copyOf(boons.values());}public String remove(UUID operation,String staff){Boon boon=boons.get(operation);if(boon==null)return "unknown_boon";try{store.transaction(transaction->{transaction.delete("dragon_boon",operation.toString());transaction.audit(staff,"dragon.boon_removed",operation.toString(),boon.kind);return null;});boons.remove(operation);return "success";}catch(Exception exception){return "persistence_failed";}}
    /**
     * pureHeart ignores expiry, since cosmetic boons are stored with Long.MAX_VALUE;
     * cosmeticVisible also requires the player not to have hidden it.
     */
    public boolean pureHeart(UUID player){return boons.values().stream().anyMatch(b->b.kind.equals("cosmetic")&&b.player.equals(player));}public boolean cosmeticVisible(UUID player){return pureHeart(player)&&!hidden.contains(player);}
    /**
     * Flips the hidden flag only for players who own the cosmetic; the new value is saved first,
     * and the set is changed only if the save succeeds.
     */
    public boolean toggleCosmetic(UUID player){if(!pureHeart(player))return false;boolean next=!hidden.contains(player);try{store.save("dragon_cosmetic_hidden",player.toString(),new JsonPrimitive(next));if(next)hidden.add(player);else hidden.remove(player);return true;}catch(Exception e){return false;}}}
