/*
 * Sends scoreboard team packets straight to chosen players without touching any server scoreboard.
 * Each call builds a throwaway ScoreboardTeam on a fresh Scoreboard, copies a PacketTeam's name,
 * texts, color and rules onto it, turns that into a PacketPlayOutScoreboardTeam, and hands it to
 * each viewer that is an online CraftPlayer. Apart from create and update, which send full team
 * settings, each call identifies the team by its name alone.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.teams;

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
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftChatMessage;
import org.bukkit.entity.Player;

public final class PacketTeamsImpl implements PacketTeams {

    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) {
            return;
        }
        ScoreboardTeam handle = build(team);
        // Entries are copied only here, and update builds the same team without them, so
        // membership changes after creation have to go through addEntries and removeEntries.
        handle.g().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) {
            return;
        }
        // This is the same build as create, but without entries and with false as the second
        // argument, so the packet carries settings only.
        send(viewers, PacketPlayOutScoreboardTeam.a(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String name) {
        if (viewers.isEmpty()) {
            return;
        }
        // Only the name is used here: a bare team with that name on its own empty Scoreboard is
        // enough to build the packet, so no display settings are copied.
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

    private static void entries(Collection<? extends Player> viewers,
                                String name,
                                Collection<String> entries,
                                PacketPlayOutScoreboardTeam.a action) {
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), name);
        // Packets are built once, one per entry, and reused for every viewer. With 3 entries and 2
        // viewers that is 3 packets and 6 sends, and each viewer gets them in entry order.
        List<Packet<?>> packets = new ArrayList<>(entries.size());
        for (String entry : entries) {
            packets.add(PacketPlayOutScoreboardTeam.a(handle, entry, action));
        }
        for (Player viewer : viewers) {
            for (Packet<?> packet : packets) {
                send(viewer, packet);
            }
        }
    }

    private static ScoreboardTeam build(PacketTeam team) {
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), team.getName());
        // A null display name keeps whatever the constructor set. Prefix and suffix are always
        // set, and they become the component from i() when null or empty.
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
        // Only real colors are mapped, by matching the Bukkit constant's name to the
        // EnumChatFormat one. Null and formatting codes such as BOLD fall back to constant v.
        handle.a(color != null && color.isColor()
                ? EnumChatFormat.valueOf(color.name())
                : EnumChatFormat.v);
    }

    private static IChatBaseComponent component(String text) {
        // Null, empty, and text that CraftChatMessage cannot turn into a component all give the
        // component from i(), so the team setters are never handed null from here.
        if (text == null || text.isEmpty()) {
            return IChatBaseComponent.i();
        }
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? IChatBaseComponent.i() : component;
    }

    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
        // Null maps to constant a. Otherwise the constant of the same name is looked up, and
        // valueOf throws IllegalArgumentException if the two enums disagree on a name. collision
        // works the same way.
        return visibility == null
                ? ScoreboardTeamBase.EnumNameTagVisibility.a
                : ScoreboardTeamBase.EnumNameTagVisibility.valueOf(visibility.name());
    }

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
        // Viewers that are not CraftPlayer instances or have gone offline are skipped quietly, so
        // one bad viewer does not stop the send to the rest.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) {
            return;
        }
        EntityPlayer handle = ((CraftPlayer) viewer).getHandle();
        // Field c may be null, and then the packet is dropped for this viewer only.
        if (handle.c != null) {
            handle.c.b(packet);
        }
    }
}
