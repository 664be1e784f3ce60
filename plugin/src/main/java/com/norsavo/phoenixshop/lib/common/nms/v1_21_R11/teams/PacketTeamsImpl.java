/*
 * Sends scoreboard-team packets directly to chosen players, so a team exists only on those
 * viewers' clients and no server scoreboard is touched. Each public call turns a PacketTeam, or
 * just a team name, into a throwaway ScoreboardTeam on a fresh Scoreboard and asks
 * PacketPlayOutScoreboardTeam for the matching packet. It then hands the packet to send, which
 * writes it to each online CraftPlayer viewer. No state is kept between calls, so the caller must
 * track which viewers were given which team.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.teams;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeam;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.TeamCollision;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.TeamVisibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.EnumChatFormat;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.ScoreboardTeam;
import net.minecraft.world.scores.ScoreboardTeamBase;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage;
import org.bukkit.entity.Player;

/**
 * Packet-based implementation of {@link PacketTeams}.
 */
public final class PacketTeamsImpl implements PacketTeams {

    /**
     * Single shared instance; the class holds no fields, so one object can serve every caller.
     */
    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {}

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        // With no viewers the method returns before building a team.
        if (viewers.isEmpty()) {
            return;
        }

        // Entries are copied onto the built team only here and the packet is made with true;
        // update builds the same team without entries and passes false.
        ScoreboardTeam nmsTeam = build(team);
        nmsTeam.h().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(nmsTeam, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) {
            return;
        }

        send(viewers, PacketPlayOutScoreboardTeam.a(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String name) {
        if (viewers.isEmpty()) {
            return;
        }

        // Only the name comes from the caller, so the team passed here is an otherwise empty one
        // on a new scoreboard.
        send(viewers, PacketPlayOutScoreboardTeam.a(new ScoreboardTeam(new Scoreboard(), name)));
    }

    @Override
    public void addEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {
        entries(viewers, name, entries, PacketPlayOutScoreboardTeam.a.a);
    }

    @Override
    public void removeEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {
        entries(viewers, name, entries, PacketPlayOutScoreboardTeam.a.b);
    }

    /**
     * Builds one packet per entry against a single name-only team, then sends every packet to each
     * viewer in turn; 3 viewers and 2 entries make 6 sends. Null or empty entries, like an empty
     * viewer collection, send nothing.
     */
    private static void entries(Collection<? extends Player> viewers, String name, Collection<String> entries, PacketPlayOutScoreboardTeam.a type) {
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }

        ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), name);
        List<Packet<?>> packets = new ArrayList<>(entries.size());
        for (String entry : entries) {
            packets.add(PacketPlayOutScoreboardTeam.a(nmsTeam, entry, type));
        }

        for (Player viewer : viewers) {
            for (Packet<?> packet : packets) {
                send(viewer, packet);
            }
        }
    }

    /**
     * Copies the PacketTeam's properties onto a new ScoreboardTeam. The display name is set only
     * when non-null, leaving the team's default otherwise, while prefix and suffix are always set,
     * with null or empty text becoming an empty component.
     */
    private static ScoreboardTeam build(PacketTeam team) {
        ScoreboardTeam nmsTeam = new ScoreboardTeam(new Scoreboard(), team.getName());
        if (team.getDisplayName() != null) {
            nmsTeam.a(component(team.getDisplayName()));
        }
        nmsTeam.b(component(team.getPrefix()));
        nmsTeam.c(component(team.getSuffix()));
        color(nmsTeam, team.getColor());
        nmsTeam.a(visibility(team.getNameTagVisibility()));
        nmsTeam.a(collision(team.getCollisionRule()));
        nmsTeam.a(team.isFriendlyFire());
        nmsTeam.b(team.isSeeFriendlyInvisibles());
        return nmsTeam;
    }

    /**
     * A null color and formatting codes such as BOLD, for which isColor is false, both map to
     * EnumChatFormat.v; real colors map by constant name, so ChatColor.RED becomes
     * EnumChatFormat.RED.
     */
    private static void color(ScoreboardTeam nmsTeam, ChatColor color) {
        nmsTeam.a(color == null || !color.isColor() ? EnumChatFormat.v : EnumChatFormat.valueOf(color.name()));
    }

    /**
     * Null or empty text gives an empty component at once; CraftChatMessage.fromStringOrNull can
     * still return null, which gets the same fallback.
     */
    private static IChatBaseComponent component(String text) {
        if (text == null || text.isEmpty()) {
            return IChatBaseComponent.i();
        }

        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? IChatBaseComponent.i() : component;
    }

    /**
     * Relies on the wrapper constants sharing names with the server enum, since valueOf throws
     * IllegalArgumentException for a name it lacks; null picks constant a.
     */
    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
        return visibility == null
                ? ScoreboardTeamBase.EnumNameTagVisibility.a
                : ScoreboardTeamBase.EnumNameTagVisibility.valueOf(visibility.name());
    }

    /**
     * Same name-based mapping as visibility, with null also falling back to constant a.
     */
    private static ScoreboardTeamBase.EnumTeamPush collision(TeamCollision collision) {
        return collision == null
                ? ScoreboardTeamBase.EnumTeamPush.a
                : ScoreboardTeamBase.EnumTeamPush.valueOf(collision.name());
    }

    private static void send(Collection<? extends Player> viewers, Packet<?> packet) {
        for (Player viewer : viewers) {
            send(viewer, packet);
        }
    }

    private static void send(Player viewer, Packet<?> packet) {
        // Viewers that are not CraftPlayer instances, or that are offline, are skipped without
        // error.
        if (!(viewer instanceof CraftPlayer player) || !viewer.isOnline()) {
            return;
        }

        EntityPlayer nmsPlayer = player.getHandle();
        // The write is skipped when the handle's g field is null, so such a player receives
        // nothing instead of causing an exception.
        if (nmsPlayer.g != null) {
            nmsPlayer.g.b(packet);
        }
    }
}
