/*
 * Sends scoreboard team changes to chosen viewers as packets, each built from a throwaway
 * ScoreboardTeam on a new Scoreboard made for that call. Create and update fill the handle through
 * build, which maps a PacketTeam's fields with fallbacks for nulls; remove and the entry methods
 * build their handle from the name alone. Static a() overloads on PacketPlayOutScoreboardTeam make
 * the packets, and the send helpers deliver them to online CraftPlayers.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.teams;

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
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftChatMessage;
import org.bukkit.entity.Player;

/**
 * Packet-based scoreboard team operations.
 */
public final class PacketTeamsImpl implements PacketTeams {

    /**
     * The only instance, as the constructor is private; no other fields exist.
     */
    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {}

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        // Every viewer-taking method returns early on an empty collection, before building
        // anything.
        if (viewers.isEmpty()) {
            return;
        }

        ScoreboardTeam handle = build(team);
        // Only create copies entries into the handle; update builds without them, leaving
        // membership to addEntries and removeEntries.
        handle.g().addAll(team.getEntries());
        // create passes true where update passes false; one packet is built and shared by all
        // viewers.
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

        // A bare ScoreboardTeam with just the name is enough here, so build is skipped.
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
     * Sends one packet per entry: with 3 entries and 2 viewers, 3 packets are built once and 6
     * sends follow, grouped by viewer.
     */
    private static void entries(
            Collection<? extends Player> viewers,
            String name,
            Collection<String> entries,
            PacketPlayOutScoreboardTeam.a action
    ) {
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }

        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), name);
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

    /**
     * Fresh handle named after the team with every setting copied but no entries.
     */
    private static ScoreboardTeam build(PacketTeam team) {
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), team.getName());
        // Null display name keeps the handle's default, while null prefix and suffix pass through
        // component.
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
        // Null and non-colour values such as BOLD map to EnumChatFormat.v; colours match by enum
        // name, so RED becomes EnumChatFormat.RED.
        handle.a(color != null && color.isColor() ? EnumChatFormat.valueOf(color.name()) : EnumChatFormat.v);
    }

    private static IChatBaseComponent component(String text) {
        if (text == null || text.isEmpty()) {
            return IChatBaseComponent.i();
        }
        // A failed parse falls back to i(), the same value used for null or empty text.
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? IChatBaseComponent.i() : component;
    }

    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
        // Null maps to constant a; otherwise names must match exactly, or valueOf throws
        // IllegalArgumentException.
        return visibility == null
                ? ScoreboardTeamBase.EnumNameTagVisibility.a
                : ScoreboardTeamBase.EnumNameTagVisibility.valueOf(visibility.name());
    }

    private static ScoreboardTeamBase.EnumTeamPush collision(TeamCollision collision) {
        // Same name-matching rule as visibility, with a as the null fallback.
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
        // Non-CraftPlayer and offline viewers are skipped silently instead of failing the loop.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) {
            return;
        }

        EntityPlayer handle = ((CraftPlayer) viewer).getHandle();
        // When f is null the packet is dropped for this viewer.
        if (handle.f != null) {
            handle.f.b(packet);
        }
    }
}
