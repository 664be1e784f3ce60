/*
 * Builds scoreboard team packets and sends them to chosen players. Each call uses a ScoreboardTeam
 * on a fresh Scoreboard, so no team state lasts between calls. The public methods turn a
 * PacketTeam or a team name into such a team, wrap it with a PacketPlayOutScoreboardTeam factory,
 * and fan it out through the send helpers, which skip viewers they cannot reach.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.teams;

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

    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) return;
        ScoreboardTeam handle = build(team);
        // Only create copies the team's entries into h() before the packet is made. Update and
        // remove send a team with no entries.
        handle.h().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) return;
        // Passes false where create passes true, and adds no entries.
        send(viewers, PacketPlayOutScoreboardTeam.a(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String teamName) {
        if (viewers.isEmpty()) return;
        // Builds a bare team holding just the name, with none of build's settings applied.
        send(viewers, PacketPlayOutScoreboardTeam.a(new ScoreboardTeam(new Scoreboard(), teamName)));
    }

    @Override
    public void addEntries(Collection<? extends Player> viewers, String teamName, Collection<String> entries) {
        entries(viewers, teamName, entries, PacketPlayOutScoreboardTeam.a.a);
    }

    @Override
    public void removeEntries(Collection<? extends Player> viewers, String teamName, Collection<String> entries) {
        entries(viewers, teamName, entries, PacketPlayOutScoreboardTeam.a.b);
    }

    /**
     * Builds one packet per entry once and reuses it for every viewer. For example, with 2 viewers
     * and 3 entries, 3 packets are made and 6 sends happen, and each viewer gets the entries in
     * iteration order. A null or empty entry collection sends nothing.
     */
    private static void entries(Collection<? extends Player> viewers, String teamName, Collection<String> entries, PacketPlayOutScoreboardTeam.a mode) {
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) return;
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), teamName);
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
     * Copies the PacketTeam's settings onto a new ScoreboardTeam. The display name is set only
     * when it is non-null, while prefix and suffix are always set, with null becoming the fallback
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

    /**
     * Maps a ChatColor to EnumChatFormat by constant name, falling back to EnumChatFormat.v for
     * null or non-color values. For example, BOLD has isColor() false, so it takes the fallback. A
     * color name with no matching constant makes valueOf throw IllegalArgumentException.
     */
    private static void color(ScoreboardTeam handle, ChatColor color) {
        handle.a(color != null && color.isColor()
                ? EnumChatFormat.valueOf(color.name())
                : EnumChatFormat.v);
    }

    /**
     * Never returns null: null text, empty text, or text that CraftChatMessage cannot convert all
     * yield IChatBaseComponent.i().
     */
    private static IChatBaseComponent component(String text) {
        if (text == null || text.isEmpty()) return IChatBaseComponent.i();
        IChatBaseComponent result = CraftChatMessage.fromStringOrNull(text);
        return result != null ? result : IChatBaseComponent.i();
    }

    /**
     * Null selects constant a. Otherwise the TeamVisibility name must exist in
     * EnumNameTagVisibility, or valueOf throws IllegalArgumentException.
     */
    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
        return visibility == null
                ? ScoreboardTeamBase.EnumNameTagVisibility.a
                : ScoreboardTeamBase.EnumNameTagVisibility.valueOf(visibility.name());
    }

    /**
     * Uses the same name mapping as visibility(), with null falling back to EnumTeamPush.a.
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
        // Skips, without error, any viewer that is not a CraftPlayer, is offline, or whose handle
        // has a null g.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) return;
        EntityPlayer handle = ((CraftPlayer) viewer).getHandle();
        if (handle.g != null) handle.g.b(packet);
    }

}
