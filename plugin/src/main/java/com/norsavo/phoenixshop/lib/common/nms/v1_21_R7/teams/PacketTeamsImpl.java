/*
 * Sends scoreboard team packets straight to chosen players without registering a team on any
 * server scoreboard. Each call builds a new ScoreboardTeam on a fresh Scoreboard, fills it from a
 * PacketTeam or just a name, and turns it into PacketPlayOutScoreboardTeam packets. All sending
 * goes through the single-player send, which skips players that are not CraftPlayer or are
 * offline.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.teams;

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
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftChatMessage;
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
        // An empty viewer collection returns before any team object is built, so nothing is
        // allocated or sent.
        if (viewers.isEmpty()) return;

        ScoreboardTeam handle = build(team);
        // The entries are added to the collection from handle.h() before the packet is made and
        // true is passed as the flag; update does neither, so only create includes entries.
        handle.h().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) return;
        send(viewers, PacketPlayOutScoreboardTeam.a(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String teamName) {
        if (viewers.isEmpty()) return;
        // Only teamName is supplied; the team object is built bare on a new Scoreboard with no
        // settings copied from a PacketTeam.
        send(viewers, PacketPlayOutScoreboardTeam.a(new ScoreboardTeam(new Scoreboard(), teamName)));
    }

    @Override
    public void addEntries(
            Collection<? extends Player> viewers,
            String teamName,
            Collection<String> entries
    ) {
        // Delegates to entries with action constant a; removeEntries is the same path with
        // constant b.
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

    /**
     * Builds one packet per entry against a bare team carrying only teamName, then sends each
     * packet to each viewer in entry order; for example, 3 viewers and 2 entries make 2 packets
     * and 6 sends.
     */
    private static void entries(
            Collection<? extends Player> viewers,
            String teamName,
            Collection<String> entries,
            PacketPlayOutScoreboardTeam.a action
    ) {
        // Null or empty entries also return early, unlike create, update and remove, which check
        // only viewers.
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) return;

        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), teamName);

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
     * A null display name is left unset, while prefix and suffix always receive a component, an
     * empty one when null.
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

    /**
     * Only ChatColor values whose isColor() is true map to EnumChatFormat by identical name; null
     * or a format such as BOLD falls back to constant v.
     */
    private static void color(ScoreboardTeam handle, ChatColor color) {
        handle.a(color != null && color.isColor()
                ? EnumChatFormat.valueOf(color.name())
                : EnumChatFormat.v
        );
    }

    /**
     * Null, empty or unparsable text all fall back to IChatBaseComponent.i(), so a null from
     * fromStringOrNull never reaches the handle.
     */
    private static IChatBaseComponent component(String text) {
        if (text == null || text.isEmpty()) return IChatBaseComponent.i();
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component != null ? component : IChatBaseComponent.i();
    }

    /**
     * Null maps to constant a; otherwise both enums must keep matching constant names or valueOf
     * throws IllegalArgumentException, the same rule as collision.
     */
    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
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
        // Non-CraftPlayer and offline viewers are skipped silently, so stale players in a viewer
        // collection raise no error.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) return;

        EntityPlayer handle = ((CraftPlayer) viewer).getHandle();
        // A null field g on the handle also skips the send rather than throwing.
        if (handle.g != null) {
            handle.g.b(packet);
        }
    }
}
