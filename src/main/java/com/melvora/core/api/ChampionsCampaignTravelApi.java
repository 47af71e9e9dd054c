/*
 * Decides whether a player may start campaign travel. The blockers are checked in a fixed order
 * and the first reason code found is returned, or "" when nothing blocks. The account must belong
 * to an online player of the running core, and the method begins with the server-thread check. A
 * SQLException or runtime failure inside the service checks becomes "policy_unavailable", so a
 * failing service blocks travel.
 */
package com.melvora.core.api;

import com.melvora.core.api.character.ChampionsCharacterApi;
import com.melvora.core.api.model.ClanSnapshot;
import com.melvora.core.api.model.SiegeSnapshot;
import com.melvora.core.server.ChampionsCoreServer;
import com.melvora.core.server.core.CoreDismantlePolicy;

import java.sql.SQLException;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Motivo que bloqueia a viagem de campanha por condição de sistema; vazio = liberado. */
public final class ChampionsCampaignTravelApi {
    private ChampionsCampaignTravelApi() {}
    public static String blockReason(UUID account) {
        ChampionsCoreServer.requireServerThreadStatic();
        ChampionsCoreServer core = ChampionsCoreServer.get();
        // A null account, a player that m_11259_ does not find, or any one of the listed flags
        // gives "player_state". This part runs outside the try, so a failure here is not turned
        // into policy_unavailable.
        ServerPlayer player = account == null ? null : core.server().m_6846_().m_11259_(account);
        if (player == null || player.m_9232_() || !player.m_6084_() || player.m_5833_() || player.m_213877_()
                || player.m_5803_() || player.m_20159_() || player.m_20160_())
            return "player_state";
        try {
            // The first match wins, so for example a ghost who is also in combat gets "ghost".
            if (ChampionsCharacterApi.isSwitching(account)) return "character_switch";
            if (core.death().isGhost(account)) return "ghost";
            if (core.uiSessions().active(player) != null) return "ui_session";
            // Either the combat-tag service or f_20916_ > 0 counts as being in combat.
            if (ChampionsCombatTagApi.isTagged(account) || player.f_20916_ > 0) return "in_combat";
            if (core.cores().recoveryRequired() || core.clans().recoveryRequired()
                    || core.sieges().recoveryRequired()) return "recovery_required";
            if (core.duels().isParticipant(account)) return "duel";
            if (core.sieges().isDisarmOperator(account)) return "siege";
            ClanSnapshot clan = core.clans().snapshotOf(account);
            if (clan != null) {
                if (core.duels().clanInConflict(clan.id())) return "clan_conflict";
                // Only players with a clan reach this check. Any siege whose state
                // CoreDismantlePolicy.unresolved accepts, and where the clan is attacker or
                // defender, returns the same "siege" code as a disarm operator.
                for (SiegeSnapshot siege : core.sieges().snapshots()) {
                    if (CoreDismantlePolicy.unresolved(siege.state())
                            && (clan.id().equals(siege.attackerClan()) || clan.id().equals(siege.defenderClan())))
                        return "siege";
                }
            }
            if (core.dragons().carrying(player)) return "dragon_ball_carrier";
            if (core.coreTravel().busy(account)) return "core_travel";
            return "";
        } catch (SQLException | RuntimeException failure) {
            return "policy_unavailable";
        }
    }
}
