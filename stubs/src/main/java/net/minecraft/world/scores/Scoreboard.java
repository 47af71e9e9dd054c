// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Objectives shown in display slots, scores by owner, teams by member; empty unless something fills it. */
public class Scoreboard {
    private final Objective[] displayObjectives = new Objective[19];
    private final Map<Objective, Map<String, Score>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective m_83416_(int slot) {
        return slot >= 0 && slot < displayObjectives.length ? displayObjectives[slot] : null;
    }

    public Collection<Score> m_83498_(Objective objective) {
        return new ArrayList<>(scores.getOrDefault(objective, Map.of()).values());
    }

    public Score m_83471_(String owner, Objective objective) {
        return scores.computeIfAbsent(objective, o -> new HashMap<>()).computeIfAbsent(owner, Score::new);
    }

    public PlayerTeam m_83500_(String player) {
        return teamsByPlayer.get(player);
    }
}
