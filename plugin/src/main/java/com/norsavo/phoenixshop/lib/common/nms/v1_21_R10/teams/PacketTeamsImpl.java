/*
 * Sends scoreboard team packets to chosen players without touching any server scoreboard: each
 * call builds a throwaway ScoreboardTeam on a new Scoreboard, turns it into a packet and delivers
 * it to each viewer. create sends settings plus entries, update settings only, remove a name, and
 * the entry methods one packet per entry.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.teams;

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
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R6.util.CraftChatMessage;
import org.bukkit.entity.Player;

public final class PacketTeamsImpl implements PacketTeams {

    /**
     * Single shared instance behind a private constructor; the class has no other fields, so each
     * call works only from its arguments.
     */
    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {}

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) {
            return;
        }

        // Entries go into the collection returned by h() before the packet is built, so only the
        // create packet carries members; it alone passes true.
        ScoreboardTeam handle = build(team);
        handle.h().addAll(team.getEntries());

        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) {
            return;
        }

        // Built without entries and with false, so only the team's settings are sent.
        send(viewers, PacketPlayOutScoreboardTeam.a(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String teamName) {
        if (viewers.isEmpty()) {
            return;
        }

        // Only the name is used here, so a bare team on a fresh scoreboard is enough.
        send(viewers, PacketPlayOutScoreboardTeam.a(new ScoreboardTeam(new Scoreboard(), teamName)));
    }

    @Override
    public void addEntries(Collection<? extends Player> viewers, String teamName, Collection<String> entries) {
        // Shares entries() with removeEntries, which differs only by passing mode b instead of a.
        entries(viewers, teamName, entries, PacketPlayOutScoreboardTeam.a.a);
    }

    @Override
    public void removeEntries(Collection<? extends Player> viewers, String teamName, Collection<String> entries) {
        entries(viewers, teamName, entries, PacketPlayOutScoreboardTeam.a.b);
    }

    private static void entries(Collection<? extends Player> viewers, String teamName, Collection<String> entries,
            PacketPlayOutScoreboardTeam.a mode) {
        // No viewers, or a null or empty entries collection, means nothing is sent.
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }

        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), teamName);
        // One packet per entry is built once and reused for every viewer: 2 viewers and 3 entries
        // give 3 packets and 6 sends, viewer by viewer.
        List<Packet<?>> packets = new ArrayList<>(entries.size());
        for (String entry : entries) {
            packets.add(PacketPlayOutScoreboardTeam.a(handle, entry, mode));
        }

        for (Player viewer : viewers) {
            for (Packet<?> packet : packets) {
                send(viewer, packet);
            }
        }
    }

    /**
     * The display name is set only when non-null, while prefix and suffix are always set through
     * component().
     */
    private static ScoreboardTeam build(PacketTeam team) {
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), team.getName());
        if (team.getDisplayName() != null) {
            handle.a(component(team.getDisplayName()));
        }
        handle.b(component(team.getPrefix()));
        handle.c(component(team.getSuffix()));
        color(handle, team.getColor());
        handle.a(visibility(team.getNameTagVisibility()));
        handle.a(collision(team.getCollisionRule()));
        handle.a(team.isFriendlyFire());
        handle.b(team.isSeeFriendlyInvisibles());
        return handle;
    }

    private static void color(ScoreboardTeam handle, ChatColor color) {
        // Only a ChatColor whose isColor() is true maps by constant name to EnumChatFormat; null
        // or a format such as BOLD falls back to EnumChatFormat.v.
        handle.a(color != null && color.isColor()
                ? EnumChatFormat.valueOf(color.name())
                : EnumChatFormat.v);
    }

    private static IChatBaseComponent component(String value) {
        // Null, empty, or a string that fromStringOrNull cannot turn into a component all become
        // IChatBaseComponent.i().
        if (value == null || value.isEmpty()) {
            return IChatBaseComponent.i();
        }
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(value);
        return component == null ? IChatBaseComponent.i() : component;
    }

    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility value) {
        // Maps by constant name, so each TeamVisibility name must match an EnumNameTagVisibility
        // constant or valueOf throws IllegalArgumentException; null picks a.
        return value == null ? ScoreboardTeamBase.EnumNameTagVisibility.a
                : ScoreboardTeamBase.EnumNameTagVisibility.valueOf(value.name());
    }

    private static ScoreboardTeamBase.EnumTeamPush collision(TeamCollision value) {
        // Same name mapping as visibility; null picks EnumTeamPush.a.
        return value == null ? ScoreboardTeamBase.EnumTeamPush.a
                : ScoreboardTeamBase.EnumTeamPush.valueOf(value.name());
    }

    private static void send(Collection<? extends Player> viewers, Packet<?> packet) {
        for (Player viewer : viewers) {
            send(viewer, packet);
        }
    }

    private static void send(Player viewer, Packet<?> packet) {
        // Viewers that are not CraftPlayers, are offline, or whose handle has no g are passed over
        // rather than causing a cast failure or null dereference.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) {
            return;
        }

        EntityPlayer handle = ((CraftPlayer) viewer).getHandle();
        if (handle.g != null) {
            handle.g.b(packet);
        }
    }
}
