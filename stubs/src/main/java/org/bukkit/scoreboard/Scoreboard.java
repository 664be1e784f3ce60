// Stand-in for the Bukkit API (org.bukkit.scoreboard.Scoreboard): only the members PhoenixShop calls.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {

    Team getTeam(String teamName);

    Team registerNewTeam(String name);

    Set<Team> getTeams();

    Team getEntryTeam(String entry);
}
