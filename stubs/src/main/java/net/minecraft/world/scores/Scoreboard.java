// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.scores.Scoreboard), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.scores;

/**
 * The server's scoreboard, which the adapter only creates to own
 * detached teams.
 */
public class Scoreboard {
}
