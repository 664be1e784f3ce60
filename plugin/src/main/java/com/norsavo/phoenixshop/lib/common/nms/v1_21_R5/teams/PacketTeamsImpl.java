/*
 * Sends scoreboard team state to chosen players as clientbound team packets, without registering
 * anything on a server scoreboard. Each public operation builds a short-lived ScoreboardTeam on a
 * new Scoreboard, turns it into one packet, or one per entry, and hands it to each viewer through
 * send. The class keeps no state, so INSTANCE serves every caller.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.teams;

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
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R4.util.CraftChatMessage;
import org.bukkit.entity.Player;

public final class PacketTeamsImpl implements PacketTeams {
    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {}

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        // An empty viewer collection returns before any team is built; a null one throws
        // NullPointerException here, as in each public method taking viewers.
        if (viewers.isEmpty()) return;

        ScoreboardTeam handle = build(team);
        // Only create copies team.getEntries() into the handle's h() collection; update builds the
        // team without them and passes false instead of true.
        handle.h().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) return;

        ScoreboardTeam handle = build(team);
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String name) {
        if (viewers.isEmpty()) return;

        // Removal needs only the team name, so a bare team on a new, empty Scoreboard is enough to
        // build the packet.
        Scoreboard scoreboard = new Scoreboard();

        ScoreboardTeam handle = new ScoreboardTeam(scoreboard, name);
        send(viewers, PacketPlayOutScoreboardTeam.a(handle));
    }

    @Override
    public void addEntries(
            Collection<? extends Player> viewers,
            String teamName,
            Collection<String> entries
    ) {
        // addEntries and removeEntries differ only in the constant, a or b, passed to entries as
        // method.
        entries(viewers, teamName, entries, PacketPlayOutScoreboardTeam.a.a);
    }

    @Override
    public void removeEntries(
            Collection<? extends Player> viewers,
            String teamName,
            Collection<String> entries
    ) {
        entries(viewers, teamName, entries, PacketPlayOutScoreboardTeam.a.b);
    }

    private static void entries(
            Collection<? extends Player> viewers,
            String teamName,
            Collection<String> entries,
            PacketPlayOutScoreboardTeam.a method
    ) {
        // Null or empty entries also return early, with no packet built.
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) return;

        Scoreboard scoreboard = new Scoreboard();

        ScoreboardTeam handle = new ScoreboardTeam(scoreboard, teamName);
        // Packets are built once and reused for each viewer: 3 entries and 2 viewers create 3
        // packets and make 6 send calls.
        List<Packet<?>> packets = new ArrayList<>(entries.size());
        for (String entry : entries) {
            packets.add(PacketPlayOutScoreboardTeam.a(handle, entry, method));
        }

        for (Player viewer : viewers) {
            for (Packet<?> packet : packets) {
                send(viewer, packet);
            }
        }
    }

    /**
     * Copies each team setting except entries onto a ScoreboardTeam tied to a new Scoreboard, not
     * a server one.
     */
    private static ScoreboardTeam build(PacketTeam data) {
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), data.getName());

        // A null display name leaves the handle's default, while prefix and suffix are always set.
        if (data.getDisplayName() != null) {
            handle.a(component(data.getDisplayName()));
        }

        handle.b(component(data.getPrefix()));
        handle.c(component(data.getSuffix()));

        color(handle, data.getColor());

        handle.a(visibility(data.getNameTagVisibility()));
        handle.a(collision(data.getCollisionRule()));
        handle.a(data.isFriendlyFire());
        handle.b(data.isSeeFriendlyInvisibles());

        return handle;
    }

    private static void color(ScoreboardTeam handle, ChatColor color) {
        // Null or non-color values such as BOLD fall back to EnumChatFormat.v; colors are looked
        // up by their Bukkit name.
        handle.a(color != null && color.isColor() ? EnumChatFormat.valueOf(color.name()) : EnumChatFormat.v);
    }

    private static IChatBaseComponent component(String text) {
        // Null, empty or unparsable text all yield IChatBaseComponent.i(), so the setters never
        // receive null.
        if (text == null || text.isEmpty()) return IChatBaseComponent.i();

        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component != null ? component : IChatBaseComponent.i();
    }

    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
        // Null gives constant a; otherwise valueOf looks the constant up by the TeamVisibility
        // name and throws IllegalArgumentException if none matches. The collision mapping below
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
        // Non-CraftPlayer viewers are skipped rather than cast, unlike WrappedPacket.sendPacket,
        // and offline players get nothing.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) return;

        EntityPlayer handle = ((CraftPlayer) viewer).getHandle();
        // When the handle's f field is null, the packet is dropped for that viewer.
        if (handle.f != null) {
            handle.f.b(packet);
        }
    }
}
