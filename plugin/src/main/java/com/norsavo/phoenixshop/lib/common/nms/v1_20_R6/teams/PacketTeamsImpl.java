/*
 * Sends scoreboard team packets directly to chosen players. No team is registered on a server
 * scoreboard, so a team exists only on the clients that receive the packets. Each public operation
 * builds a throwaway ScoreboardTeam on a fresh Scoreboard. It turns that team into a
 * PacketPlayOutScoreboardTeam and hands the packet to send, which skips viewers that are not
 * CraftPlayer or are offline. create and update share build for the team's appearance. Entry
 * changes go through entries, which makes one packet per entry. The class holds no state apart
 * from its singleton instance.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.teams;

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
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftChatMessage;
import org.bukkit.entity.Player;

public final class PacketTeamsImpl implements PacketTeams {
    /**
     * Single shared instance; the private constructor below keeps other code from making more.
     */
    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        // Returns before any team object or packet is built when nobody would receive it.
        if (viewers.isEmpty()) {
            return;
        }

        ScoreboardTeam handle = build(team);
        // Only create adds team.getEntries() to the collection returned by g(). update builds its
        // packet from a handle with no entries added, and passes false instead of true.
        handle.g().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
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

        // Only the name is carried here, so a blank team on a fresh scoreboard is enough to build
        // the packet.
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
     * Returns early on no viewers or on null or empty entries. Each packet is built once and
     * reused for every viewer. For example, 3 entries and 2 viewers give 3 packets and 6 sends.
     */
    private static void entries(Collection<? extends Player> viewers, String name, Collection<String> entries, PacketPlayOutScoreboardTeam.a operation) {
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }

        // A new Scoreboard on each call means no server-side scoreboard state is read or changed.
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), name);
        List<Packet<?>> packets = new ArrayList<>(entries.size());
        for (String entry : entries) {
            packets.add(PacketPlayOutScoreboardTeam.a(handle, entry, operation));
        }

        for (Player viewer : viewers) {
            for (Packet<?> packet : packets) {
                send(viewer, packet);
            }
        }
    }

    /**
     * The display name is set only when non-null, so a null leaves whatever the ScoreboardTeam
     * constructor gave. A null or empty prefix or suffix becomes IChatBaseComponent.i() through
     * component.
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
        // Null and non-colour ChatColors such as BOLD map to EnumChatFormat.v. Colours are looked
        // up by the same constant name, for example RED calls EnumChatFormat.valueOf("RED"), which
        // throws IllegalArgumentException if no constant has that name.
        handle.a(color == null || !color.isColor() ? EnumChatFormat.v : EnumChatFormat.valueOf(color.name()));
    }

    private static IChatBaseComponent component(String text) {
        if (text == null || text.isEmpty()) {
            return IChatBaseComponent.i();
        }

        // Text that CraftChatMessage cannot turn into a component falls back to the same i() value
        // used for empty text.
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? IChatBaseComponent.i() : component;
    }

    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
        // Null maps to constant a; otherwise the wrapper constant's name must exist in the NMS
        // enum, or valueOf throws IllegalArgumentException.
        return visibility == null
                ? ScoreboardTeamBase.EnumNameTagVisibility.a
                : ScoreboardTeamBase.EnumNameTagVisibility.valueOf(visibility.name());
    }

    private static ScoreboardTeamBase.EnumTeamPush collision(TeamCollision collision) {
        // Same rule as visibility: null gives constant a, and an unmatched name throws
        // IllegalArgumentException.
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
        // Viewers that are not CraftPlayer instances, and offline ones, are skipped without error.
        if (!(viewer instanceof CraftPlayer craftPlayer) || !viewer.isOnline()) {
            return;
        }

        EntityPlayer handle = craftPlayer.getHandle();
        // The packet is passed on only when field c of the player handle is non-null; otherwise it
        // is dropped silently.
        if (handle.c != null) {
            handle.c.b(packet);
        }
    }
}
