// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.ScoreboardTeam;

/**
 * The server's team packet (Spigot name PacketPlayOutScoreboardTeam;
 * Mojang ClientboundSetPlayerTeamPacket), built by its mapped factories: create or update a team
 * ({@code a(team, boolean)}), remove it ({@code a(team)}), or add or remove one member
 * ({@code a(team, name, action)}).
 */
public record PacketPlayOutScoreboardTeam(String team, String method, String options, List<String> players) implements Packet<Object> {

    /** Creates the team with its members when {@code create}, else updates its options. */
    public static PacketPlayOutScoreboardTeam a(ScoreboardTeam team, boolean create) {
        return create
                ? new PacketPlayOutScoreboardTeam(team.getName(), "create", team.options(), List.copyOf(team.h()))
                : new PacketPlayOutScoreboardTeam(team.getName(), "update", team.options(), List.of());
    }

    /** Removes the team. */
    public static PacketPlayOutScoreboardTeam a(ScoreboardTeam team) {
        return new PacketPlayOutScoreboardTeam(team.getName(), "remove", null, List.of());
    }

    /** Adds the member to the team or removes it. */
    public static PacketPlayOutScoreboardTeam a(ScoreboardTeam team, String player, a action) {
        return new PacketPlayOutScoreboardTeam(team.getName(), action == a.a ? "join" : "leave", null, List.of(player));
    }

    /** Member actions (Mojang ClientboundSetPlayerTeamPacket.Action). */
    public enum a {
        /** ADD. */
        a,
        /** REMOVE. */
        b
    }
}
