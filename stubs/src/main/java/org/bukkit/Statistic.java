// Stand-in for the Bukkit API (org.bukkit.Statistic): the untyped statistics a player keeps.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE,
    DEATHS,
    MOB_KILLS,
    PLAYER_KILLS,
    JUMP,
    LEAVE_GAME,
    TIME_SINCE_DEATH,
    WALK_ONE_CM
}
