/*
 * Runs persisted, cancellable trips that move a player to a safe spot beside their clan's base
 * core. request checks eligibility, saves a QUEUED operation and queues an in-memory Pending task.
 * tick then moves each task forward: it loads the 3x3 chunks around the core one ticket at a time
 * and tests candidate spots under a shared per-tick budget. commit charges, moves the player and
 * records the outcome. Each state change goes through save, which keeps live states in the ledger
 * and moves final ones to history. Operations whose result cannot be known wait in the uncertain
 * map until resolve is called.
 */
package com.melvora.core.server.core;

import com.melvora.core.api.ChampionsCombatTagApi;
import com.melvora.core.api.model.BaseCoreSnapshot;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.CoreState;
import com.melvora.core.api.model.ResourceDecision;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.persistence.SqliteStore;
import com.melvora.core.server.resource.ResourceBridge;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Durable, cancellable, bounded-cost player travel to safe landing spots around the clan's base core. */
public final class CoreTravelService {
    /**
     * Storage collection names: the live ledger of open operations, the history of finished ones,
     * and the saved settings.
     */
    private static final String TYPE = "core_travel_operation", HISTORY = "core_travel_history", CONFIG = "core_travel_config";
    private static final Gson JSON = new Gson();
    /**
     * The ticket is keyed by operation id, so each operation adds and removes its own chunk
     * tickets without touching another's.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_("champions_core_travel", UUID::compareTo);
    /**
     * MAX_PENDING caps queued tasks and MAX_LOADING caps tasks started at once. MAX_CHUNKS equals
     * the 3x3 area each Pending builds.
     */
    private static final int MAX_PENDING = 32, MAX_LOADING = 2, MAX_CHUNKS = 9;
    /**
     * Thirty seconds on System.nanoTime, counted from Pending creation; an older task is cancelled
     * on the next tick.
     */
    private static final long TIMEOUT_NANOS = 30_000_000_000L;
    public record Settings(boolean enabled, boolean ownerOnly, String resource, long cost, int cooldownTicks, boolean policyRequired) {
        /**
         * Resource is normalised first (null becomes "", then trimmed and lowercased). Cost must
         * be at least 0, cooldown must be 0..72000 ticks and the resource at most 96 characters. A
         * paid trip needs a resource matching the pattern, so cost 5 with resource "" fails
         * because the pattern needs at least one character.
         */
        public Settings { resource = resource == null ? "" : resource.trim().toLowerCase(Locale.ROOT);
            if (cost < 0 || cooldownTicks < 0 || cooldownTicks > 72_000 || resource.length() > 96
                || cost > 0 && !resource.matches("[a-z0-9_.:-]+")) throw new IllegalArgumentException("invalid_core_travel_settings"); }
        /**
         * Disabled, owner-only, free, 200-tick cooldown, policy required.
         */
        public static Settings defaults() { return new Settings(false, true, "", 0, 200, true); }
    }
    /**
     * Returns a denial reason, where "" allows the trip. deny turns null into policy_unavailable,
     * cuts longer reasons to 128 characters and turns a thrown exception into policy_error.
     */
    @FunctionalInterface public interface Policy { String deny(UUID player, UUID core, String stage); }
    /**
     * Immutable snapshot of one trip. state is a string such as QUEUED, CHARGING, ARRIVED or
     * UNCERTAIN, and transaction holds the debit id once a charge is attempted.
     */
    public record Operation(UUID id, UUID player, UUID core, String state, String reason, UUID transaction){}
    /**
     * pending is keyed by operation id and keeps insertion order, so tick serves tasks first-come
     * first-served.
     */
    private final ChampionsCoreServer core; private final SqliteStore store; private final Map<UUID,Pending> pending=new LinkedHashMap<>();
    /**
     * byPlayer allows one open operation per player. cooldowns maps a player to the logical tick
     * before which new trips are refused. uncertain holds operations awaiting operator review.
     */
    private final Map<UUID,UUID> byPlayer=new HashMap<>(); private final Map<UUID,Long> cooldowns=new HashMap<>(); private final Map<UUID,Operation> uncertain=new LinkedHashMap<>();
    /**
     * revision is bumped by every configure and policy change, and tasks created under an older
     * revision are cancelled. stopped is set by stop or by a storage failure and is never cleared
     * here.
     */
    private Settings settings=Settings.defaults(); private Policy policy; private boolean stopped; private boolean ticking; private long revision;
    /**
     * Must run on the server thread. It restores settings, then rebuilds state from the ledger
     * before any request can arrive.
     */
    public CoreTravelService(ChampionsCoreServer core, SqliteStore store) throws SQLException{this.core=Objects.requireNonNull(core); this.store=Objects.requireNonNull(store); core.requireServerThread();
        var saved=store.loadOne(CONFIG,"settings"); if(saved!=null) settings=Objects.requireNonNull(JSON.fromJson(saved,Settings.class));
        for(var doc:store.load(TYPE)){Operation op=JSON.fromJson(doc.payload(),Operation.class);
            if(op==null||op.id()==null||op.player()==null||op.state()==null)throw new IllegalStateException("corrupt_core_travel_operation");
            // An operation caught in a charge or move may already have taken payment, so it is
            // re-saved as UNCERTAIN. A QUEUED one lost its in-memory task and is saved as
            // CANCELLED, which moves it to history.
            if(requiresReview(op.state())){op=new Operation(op.id(),op.player(),op.core(),"UNCERTAIN","restart_review_required",op.transaction()); save(op); uncertain.put(op.id(),op);}
            else if(op.state().equals("QUEUED")) save(new Operation(op.id(),op.player(),op.core(),"CANCELLED","restart",null));}
        // Construction fails if the store reports any invalid document in the ledger.
        if(!store.invalidDocuments(TYPE).isEmpty())throw new IllegalStateException("corrupt_core_travel_ledger");
    }
    public boolean belongsTo(ChampionsCoreServer owner){return core==owner;} public Settings settings(){core.requireServerThread();return settings;}
    /**
     * Settings are persisted before the field changes, so a failed save keeps the old values. The
     * revision bump cancels every queued task on the next tick with configuration_changed.
     */
    public void configure(Settings value) throws SQLException{core.requireServerThread();Objects.requireNonNull(value);store.save(CONFIG,"settings",JSON.toJsonTree(value));settings=value;revision++;}
    /**
     * Policy changes also bump revision, so tasks queued under the previous policy are cancelled.
     */
    public void policy(Policy value){core.requireServerThread();policy=Objects.requireNonNull(value);revision++;} public void resetPolicy(){core.requireServerThread();policy=null;revision++;} public boolean policyReady(){core.requireServerThread();return policy!=null;}
    /**
     * Looks in the uncertain map, then the ledger, then history, and returns null if none has the
     * id. Rejections are never saved, so their ids also return null.
     */
    public Operation status(UUID id) throws SQLException{core.requireServerThread();var u=uncertain.get(id);if(u!=null)return u;var v=store.loadOne(TYPE,id.toString());
        if(v==null)v=store.loadOne(HISTORY,id.toString());return v==null?null:JSON.fromJson(v,Operation.class);} public java.util.Collection<Operation> review(){core.requireServerThread();return List.copyOf(uncertain.values());}
    /**
     * Builds a preview as JSON: the current settings plus availability, using deny at the
     * "preview" stage.
     */
    public JsonObject projection(ServerPlayer p, UUID last){core.requireServerThread(); var j=JSON.toJsonTree(settings).getAsJsonObject(); var base=core.cores().findForClan(core.clans().clanOf(p.m_20148_()));
        var reason=deny(p,base==null?null:base.snapshot(core.config()),"preview");
        // These service checks replace whatever deny returned, and only the first that matches
        // applies. Unlike request, this preview does not check ticking.
        if(stopped)reason="service_busy"; else if(byPlayer.containsKey(p.m_20148_()))reason="already_pending"; else if(pending.size()>=MAX_PENDING)reason="queue_full";
        else if(uncertain.values().stream().anyMatch(op->op.player().equals(p.m_20148_())))reason="reconciliation_required"; else if(core.logicalTick()<cooldowns.getOrDefault(p.m_20148_(),0L))reason="cooldown";
        // available is true only when reason is "". The shown operation is the player's open one,
        // otherwise last, and only if that player owns it. A storage error marks the preview
        // unavailable instead of throwing.
        j.addProperty("available",reason.isEmpty());j.addProperty("reason",reason); var id=byPlayer.getOrDefault(p.m_20148_(),last); if(id!=null)try{var op=status(id); if(op!=null&&p.m_20148_().equals(op.player()))j.add("operation",JSON.toJsonTree(op));}catch(SQLException e){j.addProperty("available",false);j.addProperty("reason","storage_unavailable");}return j;}
    /**
     * Idempotent by id: a known id is returned unchanged to its owner and refused for another
     * player. A rejected request is not stored, so retrying its id evaluates it again.
     */
    public Operation request(ServerPlayer p, UUID id) throws SQLException{core.requireServerThread();Objects.requireNonNull(p);Objects.requireNonNull(id);Operation old=status(id);if(old!=null){if(!old.player().equals(p.m_20148_()))throw new IllegalArgumentException("operation_owned_by_another_player");return old;}
        // Combat is checked before the service and queue checks, so a tagged player always gets
        // in_combat.
        if(ChampionsCombatTagApi.isTagged(p.m_20148_()))return rejected(id,p,"in_combat");
        if(stopped||ticking)return rejected(id,p,"service_busy"); if(byPlayer.containsKey(p.m_20148_()))return rejected(id,p,"already_pending");if(pending.size()>=MAX_PENDING)return rejected(id,p,"queue_full");
        if(uncertain.values().stream().anyMatch(op->op.player().equals(p.m_20148_())))return rejected(id,p,"reconciliation_required"); if(core.logicalTick()<cooldowns.getOrDefault(p.m_20148_(),0L))return rejected(id,p,"cooldown");
        // snap is only null when deny returns no_core or an earlier reason, so any call past this
        // point has a non-null snapshot.
        var base=core.cores().findForClan(core.clans().clanOf(p.m_20148_())); var snap=base==null?null:base.snapshot(core.config()); var reason=deny(p,snap,"request"); if(!reason.isEmpty())return rejected(id,p,reason);
        // QUEUED is saved before the task enters memory; if the save throws, nothing is queued.
        ServerLevel world=level(snap.dimension()); if(world==null)return rejected(id,p,"dimension_unavailable"); Operation op=new Operation(id,p.m_20148_(),snap.id(),"QUEUED","",null);save(op);
        // The task captures the current revision and settings, so commit charges the cost that
        // applied at request time.
        var task=new Pending(op,snap,world,p,revision,settings); pending.put(id,task); byPlayer.put(p.m_20148_(),id); return op;}
    /**
     * Rejections carry no core or transaction and are returned without being persisted.
     */
    private Operation rejected(UUID id,ServerPlayer p,String reason){return new Operation(id,p.m_20148_(),null,"REJECTED",reason,null);}
    /** True while the player has a travel request queued or running. */
    public boolean busy(UUID player){core.requireServerThread();return player!=null&&byPlayer.containsKey(player);}
    /**
     * A player with no open operation gives a null id, which finds no task. While commit is
     * running, only the flag is set; validate then sees it and cancels or refunds.
     */
    public void cancel(UUID player) throws SQLException{core.requireServerThread();var id=byPlayer.get(player);var task=pending.get(id);if(task!=null){task.cancelled=true;if(!task.executing)finish(task,"CANCELLED","cancelled");}}
    /**
     * stop cancels every task. One inside commit can finish in any state, so it is marked
     * uncertain in memory instead. The first SQLException is rethrown with later ones suppressed,
     * and every task is still released. Cooldowns are dropped.
     */
    public void logout(UUID player) throws SQLException{cancel(player);} public void stop() throws SQLException{core.requireServerThread();stopped=true;SQLException first=null;for(var task:List.copyOf(pending.values())){task.cancelled=true;try{if(!task.executing)finish(task,"CANCELLED","server_stop");else rememberUncertain(task,"stop_during_external_callback");}catch(SQLException e){if(first==null)first=e;else first.addSuppressed(e);}finally{release(task);}} cooldowns.clear(); if(first!=null)throw first;}
    /**
     * The ticking flag blocks reentry, for example from code that commit calls into.
     */
    public void tick(){core.requireServerThread();if(stopped||ticking)return;ticking=true;try{
        // Expired cooldowns are dropped first. active counts started tasks against MAX_LOADING.
        // requestedChunk allows one new chunk ticket per tick across all tasks, and checks allows
        // four spot tests per tick in total.
        cooldowns.entrySet().removeIf(e->e.getValue()<=core.logicalTick());int active=(int)pending.values().stream().filter(p->p.started).count();boolean requestedChunk=false;int checks=4;
        // The loop iterates a copy because finish removes entries, and it skips tasks already
        // released during this pass. A disabled service, cancellation, revision change or timeout
        // ends a task before anything else.
        for(var task:List.copyOf(pending.values())){if(stopped)return;if(!pending.containsKey(task.op.id()))continue;try{if(!settings.enabled()||!core.config().enabled||task.cancelled||task.revision!=revision||System.nanoTime()-task.created>TIMEOUT_NANOS){finish(task,"CANCELLED",task.revision!=revision?"configuration_changed":"timeout_or_cancel");continue;}ServerPlayer p=core.server().m_6846_().m_11259_(task.op.player());if(p==null||p.m_284548_()!=task.originWorld||p.m_20182_().m_82557_(task.origin)>4){finish(task,"CANCELLED","player_moved_or_left");continue;}if(ChampionsCombatTagApi.isTagged(p.m_20148_())){finish(task,"CANCELLED","in_combat");continue;}
            // A task holds a loading slot from its first turn until it finishes. A chunk waiting
            // for load is confirmed only once it appears in the chunk source; until then the task
            // waits.
            if(!task.started){if(active>=MAX_LOADING)continue;task.started=true;active++;}if(task.waitingChunk){var c=task.chunks.get(task.loaded);if(task.world.m_7726_().m_7131_(c.f_45578_,c.f_45579_)==null)continue;task.loaded++;task.waitingChunk=false;}
            // With nine chunks and one ticket per tick, a lone task needs about ten ticks before
            // searching. The search then tests candidates in order under the shared budget. It
            // commits at the first safe one and fails with no_safe_destination after all 144,
            // which is at least 36 ticks. Any exception sends the task to quarantine.
            if(task.loaded<task.chunks.size()){if(requestedChunk)continue;var c=task.chunks.get(task.loaded);task.tickets.add(c);task.world.m_7726_().m_8387_(TICKET,c,0,task.op.id());task.waitingChunk=true;requestedChunk=true;continue;}
            while(checks>0&&task.candidate<task.positions.size()){var v=task.positions.get(task.candidate++);checks--;if(safe(task.world,p,v)){commit(task,p,v);break;}} if(pending.containsKey(task.op.id())&&task.candidate==task.positions.size())finish(task,"FAILED","no_safe_destination");
        }catch(Exception e){quarantine(task,e);}}
    }finally{ticking=false;}}
    /**
     * executing tells cancel and stop not to finish the task while this runs.
     */
    private void commit(Pending task, ServerPlayer p, Vec3 v) throws SQLException{task.executing=true;try{
        // Conditions are checked again because they may have changed since the task was queued.
        String r=validate(task,p,v,"before_charge");if(!r.isEmpty()){finish(task,"CANCELLED",r);return;}
        // CHARGING is saved before the debit, so a crash afterwards restarts as UNCERTAIN. The
        // charge key combines player and operation id. The debit id is saved at once, then the
        // result is sorted: an uncertain transaction becomes UNCERTAIN, and a non-approved
        // decision named X becomes REJECTED with payment_x.
        if(task.settings.cost()>0){update(task,"CHARGING","",null);var debit=core.resources().chargeIdempotent(p.m_20148_(),task.settings.resource(),task.settings.cost(),"core_travel","core-travel:"+p.m_20148_()+":"+task.op.id());update(task,"CHARGING","",debit.id());if(core.resources().uncertainTransactions().contains(debit.id())){finish(task,"UNCERTAIN","charge_requires_review");return;}if(debit.decision()!=ResourceDecision.APPROVED){finish(task,"REJECTED","payment_"+debit.decision().name().toLowerCase(Locale.ROOT));return;}update(task,"CHARGED","",debit.id());}
        // A failure after charging must go through refund. TELEPORTING is saved before the player
        // is moved.
        r=validate(task,p,v,"before_teleport");if(!r.isEmpty()){refund(task,r);return;}update(task,"TELEPORTING","",task.op.transaction());
        // Moves the player into the target level at the destination, keeping their current
        // rotation.
        boolean moved=p.m_264318_(task.world,v.f_82479_,v.f_82480_,v.f_82481_,java.util.Set.of(),p.m_146908_(),p.m_146909_());
        // A refused move, a different level or landing farther than 0.25 from the destination
        // counts as a failure and is refunded. The cooldown starts only on arrival.
        if(!moved||p.m_284548_()!=task.world||p.m_20182_().m_82557_(v)>0.25){refund(task,"teleport_cancelled_or_redirected");return;}p.m_20256_(Vec3.f_82478_);p.f_19789_=0;cooldowns.put(p.m_20148_(),core.logicalTick()+task.settings.cooldownTicks());finish(task,"ARRIVED","");
    }finally{task.executing=false;}}
    /**
     * Checks run from cheap to costly. Cancellation and combat are checked again after deny
     * because the policy call runs outside code that may change them. The core must still exist at
     * the same dimension and position, and the spot is retested last.
     */
    private String validate(Pending task,ServerPlayer p,Vec3 destination,String stage){if(ChampionsCombatTagApi.isTagged(p.m_20148_()))return"in_combat";if(stopped||task.cancelled||task.revision!=revision)return"cancelled_or_configuration_changed";if(core.server().m_6846_().m_11259_(p.m_20148_())!=p||p.m_284548_()!=task.originWorld||p.m_20182_().m_82557_(task.origin)>4)return"player_moved_or_left";var current=core.cores().snapshot(task.target.id());if(current==null||!current.dimension().equals(task.target.dimension())||!current.position().equals(task.target.position()))return"core_changed";var reason=deny(p,current,stage);if(!reason.isEmpty())return reason;if(task.cancelled||stopped||task.revision!=revision)return"policy_changed_request";if(ChampionsCombatTagApi.isTagged(p.m_20148_()))return"in_combat";return safe(task.world,p,destination)?"":"destination_changed";}
    /**
     * Returns the first failing reason. When no policy is set and one is not required, the trip is
     * allowed. A clan in any unresolved siege, as attacker or defender, is refused.
     */
    private String deny(ServerPlayer p, BaseCoreSnapshot snap,String stage){ if(ChampionsCombatTagApi.isTagged(p.m_20148_()))return"in_combat"; if(!settings.enabled()||!core.config().enabled)return"disabled";if(settings.cost()>0&&!core.resources().supportsRefund(settings.resource()))return"payment_provider_unavailable";if(settings.policyRequired()&&policy==null)return"policy_not_registered";if(!p.m_6084_()||p.m_213877_()||p.m_5833_()||p.m_5803_()||p.m_20159_()||p.m_20160_())return"player_state"; if(snap==null)return"no_core"; var clan=core.clans().snapshotOf(p.m_20148_()); if(clan==null||!clan.id().equals(snap.clanId())||settings.ownerOnly()&&!clan.owner().equals(p.m_20148_()))return"not_owner_or_member"; if(core.duels().clanInConflict(clan.id()))return"clan_conflict"; if(core.cores().recoveryRequired()||core.clans().recoveryRequired()||core.sieges().recoveryRequired())return"recovery_required"; if(!allowedState(snap.state())||!core.cores().isOperational(snap.id()))return"core_unavailable"; for(var siege:core.sieges().snapshots())if(CoreDismantlePolicy.unresolved(siege.state())&&(clan.id().equals(siege.attackerClan())||clan.id().equals(siege.defenderClan())))return"siege"; if(core.dragons().carrying(p))return"dragon_ball_carrier"; if(p.f_20916_>0||recently(p.f_19797_,p.m_21213_())||recently(p.f_19797_,p.m_21215_()))return"in_combat"; if(policy==null)return""; try{var reason=policy.deny(p.m_20148_(),snap.id(),stage); return reason==null?"policy_unavailable":reason.substring(0,Math.min(128,reason.length()));}catch(RuntimeException ex){return"policy_error";}}
    /**
     * True when last is positive, not after now, and under 200 ticks earlier. With now=1000,
     * last=850 gives true and last=800 gives false.
     */
    static boolean recently(int now,int last){return last>0&&now>=last&&now-last<200;}
    /**
     * Only ACTIVE and LOW_ENERGY cores accept travel.
     */
    static boolean allowedState(CoreState state){return state==CoreState.ACTIVE||state==CoreState.LOW_ENERGY;}
    /**
     * States in which payment may have happened but the outcome is not final.
     */
    static boolean requiresReview(String state){return Set.of("CHARGING","CHARGED","TELEPORTING","REFUNDING","UNCERTAIN").contains(state);}
    /**
     * Returns the loaded level for the dimension id, or null if the server has none.
     */
    private ServerLevel level(String raw){return core.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(raw)));}
    /**
     * With no transaction nothing was charged, so the task is just cancelled. Otherwise REFUNDING
     * is saved first, and a failed refund ends UNCERTAIN with the reason kept after
     * refund_requires_review:.
     */
    private void refund(Pending t,String reason)throws SQLException{if(t.op.transaction()==null){finish(t,"CANCELLED",reason);return;}update(t,"REFUNDING",reason,t.op.transaction());if(core.resources().refund(t.op.transaction()))finish(t,"REFUNDED",reason);else finish(t,"UNCERTAIN","refund_requires_review:"+reason);}
    /**
     * Live states overwrite the ledger entry. Final states go to history and leave the ledger in
     * one store transaction.
     */
    private void save(Operation op)throws SQLException{if(requiresReview(op.state())||op.state().equals("QUEUED"))store.save(TYPE,op.id().toString(),JSON.toJsonTree(op));else store.transaction(tx->{tx.save(HISTORY,op.id().toString(),JSON.toJsonTree(op));tx.delete(TYPE,op.id().toString());return null;});}
    /**
     * task.op is replaced only after the save succeeds.
     */
    private void update(Pending t,String state,String reason,UUID transaction)throws SQLException{var op=new Operation(t.op.id(),t.op.player(),t.op.core(),state,reason,transaction);save(op);t.op=op;}
    /**
     * A storage failure stops the service through storageFailed and is rethrown. Release runs in
     * every case.
     */
    private void finish(Pending t,String state,String reason)throws SQLException{try{update(t,state,reason,t.op.transaction());if(state.equals("UNCERTAIN"))uncertain.put(t.op.id(),t.op);}catch(SQLException e){storageFailed(t);throw e;}finally{release(t);}}
    /**
     * The two-argument remove leaves byPlayer alone if it already points at another operation.
     * Tickets are removed with the same arguments used to add them.
     */
    private void release(Pending t){pending.remove(t.op.id());byPlayer.remove(t.op.player(),t.op.id());for(var c:t.tickets)t.world.m_7726_().m_8438_(TICKET,c,0,t.op.id());t.tickets.clear();}
    /**
     * The uncertain entry exists in memory before the save attempt, so it stays reviewable even if
     * persisting fails.
     */
    private void quarantine(Pending t,Exception e){Operation op=rememberUncertain(t,"exception_requires_review");try{save(op);}catch(SQLException ex){storageFailed(t);}finally{release(t);}System.err.println("[ChampionsCore] Core travel requires review "+op.id()+": "+e);}
    /**
     * Memory only; callers decide whether to persist it. The transaction id is kept for
     * reconciliation.
     */
    private Operation rememberUncertain(Pending t,String reason){var op=new Operation(t.op.id(),t.op.player(),t.op.core(),"UNCERTAIN",reason,t.op.transaction());uncertain.put(op.id(),op);return op;}
    /**
     * Stops the service and marks the failing task and every other pending task uncertain, because
     * their saved states can no longer be trusted. All of them are released even if marking
     * throws.
     */
    private void storageFailed(Pending cause){stopped=true;rememberUncertain(cause,"storage_failure_unknown_outcome");var abandoned=List.copyOf(pending.values());try{for(var p:abandoned){p.cancelled=true;rememberUncertain(p,"storage_failure_unknown_outcome");}}finally{for(var p:abandoned)release(p);release(cause);}}
    /**
     * Accepts only ARRIVED, REFUNDED or CANCELLED for an operation under review. If its
     * transaction is still uncertain in the resource bridge, that must be reconciled first. Saving
     * a final state moves it to history before it leaves memory.
     */
    public void resolve(UUID id,String outcome)throws SQLException{core.requireServerThread();if(!Set.of("ARRIVED","REFUNDED","CANCELLED").contains(outcome)||!uncertain.containsKey(id))throw new IllegalArgumentException("invalid_travel_resolution");var old=uncertain.get(id);if(old.transaction()!=null&&core.resources().uncertainTransactions().contains(old.transaction()))throw new IllegalStateException("reconcile_resource_first");save(new Operation(id,old.player(),old.core(),outcome,"operator_reviewed",old.transaction()));uncertain.remove(id);}
    /**
     * 144 spots in this order: radius 2 before 4, four straight directions then diagonals, heights
     * 0, +1, -1 up to ±4. For a core at (10,64,20), the first spot is (12.5,64,20.5).
     */
    private static List<Vec3> candidates(BlockPos b){List<Vec3> result=new ArrayList<>();for(int radius:new int[]{2,4})for(int[] d:new int[][]{{1,0},{0,1},{-1,0},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}})for(int y:new int[]{0,1,-1,2,-2,3,-3,4,-4})result.add(new Vec3(b.m_123341_()+.5+d[0]*radius,b.m_123342_()+y,b.m_123343_()+.5+d[1]*radius));return result;}
    /**
     * Standing dimensions must be finite, positive, at most 4 wide and 8 tall. The box must lie
     * within world height and inside the border. Every chunk touched by the box grown by 1 must
     * already be loaded, since this check loads nothing. Two level box queries must pass. Each
     * block from one below the feet to the top must not be a hazard and must pass the state check,
     * and the floor block must pass the upward-face test. The 1e-5 keeps a box ending exactly at
     * 11.0 from scanning block 11.
     */
    private static boolean safe(ServerLevel world,ServerPlayer p,Vec3 v){EntityDimensions dim=p.m_6972_(Pose.STANDING);if(!Float.isFinite(dim.f_20377_)||!Float.isFinite(dim.f_20378_)||dim.f_20377_<=0||dim.f_20378_<=0||dim.f_20377_>4||dim.f_20378_>8)return false;AABB box=dim.m_20384_(v.f_82479_,v.f_82480_,v.f_82481_);if(box.f_82289_<=world.m_141937_()||box.f_82292_>=world.m_151558_()||!world.m_6857_().m_61935_(box))return false;var expanded=box.m_82400_(1);for(int cx=(int)Math.floor(expanded.f_82288_)>>4;cx<=(int)Math.floor(expanded.f_82291_)>>4;cx++)for(int cz=(int)Math.floor(expanded.f_82290_)>>4;cz<=(int)Math.floor(expanded.f_82293_)>>4;cz++)if(world.m_7726_().m_7131_(cx,cz)==null)return false;if(!world.m_45756_(p,box)||world.m_46855_(box))return false;BlockPos.MutableBlockPos m=new BlockPos.MutableBlockPos();for(int x=(int)Math.floor(box.f_82288_);x<=(int)Math.floor(box.f_82291_-1e-5);x++)for(int z=(int)Math.floor(box.f_82290_);z<=(int)Math.floor(box.f_82293_-1e-5);z++){for(int y=(int)Math.floor(box.f_82289_)-1;y<=(int)Math.floor(box.f_82292_-1e-5);y++){m.m_122178_(x,y,z);BlockState s=world.m_8055_(m);if(hazard(s)||!s.m_60819_().m_76178_())return false;if(y==(int)Math.floor(box.f_82289_)-1&&!s.m_60783_(world,m,Direction.UP))return false;}}return true;}
    /**
     * Twelve block types rejected anywhere in the scanned column, floor included.
     */
    private static boolean hazard(BlockState s){return s.m_60713_(Blocks.f_50083_)||s.m_60713_(Blocks.f_50084_)||s.m_60713_(Blocks.f_50128_)||s.m_60713_(Blocks.f_50450_)||s.m_60713_(Blocks.f_50683_)||s.m_60713_(Blocks.f_50684_)||s.m_60713_(Blocks.f_50685_)||s.m_60713_(Blocks.f_50070_)||s.m_60713_(Blocks.f_152499_)||s.m_60713_(Blocks.f_50142_)||s.m_60713_(Blocks.f_50257_)||s.m_60713_(Blocks.f_50446_);}
    /**
     * Mutable state for one request. The origin level and position are captured at creation for
     * the movement checks. The chunk list is the 3x3 around the core's chunk. loaded and candidate
     * only move forward.
     */
    private static final class Pending{Operation op;final BaseCoreSnapshot target;final ServerLevel world,originWorld;final Vec3 origin;final long revision,created=System.nanoTime();final Settings settings;final List<ChunkPos> chunks=new ArrayList<>(),tickets=new ArrayList<>();final List<Vec3> positions;int loaded,candidate;boolean started,executing,cancelled,waitingChunk;Pending(Operation op,BaseCoreSnapshot target,ServerLevel world,ServerPlayer p,long revision,Settings settings){this.op=op;this.target=target;this.world=world;originWorld=p.m_284548_();origin=p.m_20182_();this.revision=revision;this.settings=settings;positions=candidates(target.position());var c=new ChunkPos(target.position());for(int x=-1;x<=1;x++)for(int z=-1;z<=1;z++)chunks.add(new ChunkPos(c.f_45578_+x,c.f_45579_+z));if(chunks.size()>MAX_CHUNKS)throw new IllegalStateException("chunk_budget");}}
}
