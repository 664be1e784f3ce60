/*
 * Sends scoreboard-team packets straight to chosen viewers, without registering the team on any
 * server scoreboard. Each call builds a throwaway ScoreboardTeam on a new Scoreboard, wraps it in
 * a PacketPlayOutScoreboardTeam and hands it to the send helpers, which skip viewers that are not
 * online CraftPlayers. No state is kept between calls, so callers must track which viewers already
 * know a team.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.teams;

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
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftChatMessage;
import org.bukkit.entity.Player;

/**
 * Packet-based scoreboard team implementation.
 *
 */
public final class PacketTeamsImpl implements PacketTeams {

    /**
     * The class holds no fields, so this one instance serves all callers.
     */
    public static final PacketTeamsImpl INSTANCE =
            new PacketTeamsImpl();

    private PacketTeamsImpl() {
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        // No viewers means no handle is built and nothing is sent.
        if (viewers.isEmpty()) return;

        ScoreboardTeam handle = build(team);
        // Only create fills the handle's g() collection with entries before the packet is built;
        // update skips this.
        handle.g().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) return;
        // The handle from build has no entries, so only the team's settings are resent.
        send(viewers, PacketPlayOutScoreboardTeam.a(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String name) {
        if (viewers.isEmpty()) return;
        // Only the name is set here; none of build's settings are needed for removal.
        send(viewers, PacketPlayOutScoreboardTeam.a(new ScoreboardTeam(new Scoreboard(), name)));
    }

    @Override
    public void addEntries(Collection<? extends Player> viewers, String name,
                           Collection<String> entries) {
        entries(viewers, name, entries, PacketPlayOutScoreboardTeam.a.a);
    }

    @Override
    public void removeEntries(Collection<? extends Player> viewers, String name,
                              Collection<String> entries) {
        entries(viewers, name, entries, PacketPlayOutScoreboardTeam.a.b);
    }

    private static void entries(Collection<? extends Player> viewers, String name,
                                Collection<String> entries,
                                PacketPlayOutScoreboardTeam.a action) {
        // No viewers, or a null or empty entry list, sends nothing.
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) return;

        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), name);
        // One packet per entry, built once and reused: 3 entries and 2 viewers give 3 packets and
        // 6 sends.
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
     * A null display name leaves the handle's own value; null prefix or suffix still go through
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
        // Only ChatColor values whose isColor() is true map by name; null or format codes like
        // BOLD get EnumChatFormat.v.
        handle.a(color != null && color.isColor()
                ? EnumChatFormat.valueOf(color.name())
                : EnumChatFormat.v);
    }

    private static IChatBaseComponent component(String text) {
        // Null, empty, or text that fromStringOrNull turns to null all yield
        // IChatBaseComponent.i().
        if (text == null || text.isEmpty()) return IChatBaseComponent.i();
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? IChatBaseComponent.i() : component;
    }

    /**
     * Maps by constant name, so a TeamVisibility name absent from EnumNameTagVisibility makes
     * valueOf throw IllegalArgumentException; null gives a.
     */
    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
        return visibility == null ? ScoreboardTeamBase.EnumNameTagVisibility.a
                : ScoreboardTeamBase.EnumNameTagVisibility.valueOf(visibility.name());
    }

    private static ScoreboardTeamBase.EnumTeamPush collision(TeamCollision collision) {
        // Same name-based mapping and null fallback as visibility().
        return collision == null ? ScoreboardTeamBase.EnumTeamPush.a
                : ScoreboardTeamBase.EnumTeamPush.valueOf(collision.name());
    }

    private static void send(Collection<? extends Player> viewers, Packet<?> packet) {
        for (Player viewer : viewers) {
            send(viewer, packet);
        }
    }

    private static void send(Player viewer, Packet<?> packet) {
        // Non-CraftPlayer or offline viewers are skipped without error, as is a handle whose c
        // field is null.
        if (viewer instanceof CraftPlayer && viewer.isOnline()) {
            EntityPlayer handle = ((CraftPlayer) viewer).getHandle();
            if (handle.c != null) {
                handle.c.b(packet);
            }
        }
    }
}
