/*
 * Sends scoreboard team packets to chosen players without registering a team on a live server
 * scoreboard. Each call builds a throwaway ScoreboardTeam on a new Scoreboard, turns it into a
 * PacketPlayOutScoreboardTeam and delivers it per viewer. create and update copy every PacketTeam
 * setting through build(), while remove and the entry methods need only the name. Nothing is kept
 * between calls, so the shared INSTANCE holds no state.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.teams;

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
        // No viewers means nothing is built; a null collection would throw here.
        if (viewers.isEmpty())
            return;
        ScoreboardTeam handle = build(team);
        // Only create puts the team's entries into the packet, via the handle's h() collection;
        // update sends settings alone, so members change through addEntries and removeEntries.
        handle.h().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty())
            return;
        send(viewers, PacketPlayOutScoreboardTeam.a(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String teamName) {
        if (viewers.isEmpty())
            return;
        // Removal needs only the name, so a bare team on a fresh Scoreboard is enough.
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
     * Shared by addEntries and removeEntries, which differ only in the mode constant; no viewers,
     * or null or empty entries, send nothing.
     */
    private static void entries(Collection<? extends Player> viewers, String teamName, Collection<String> entries, PacketPlayOutScoreboardTeam.a mode) {
        if (viewers.isEmpty() || entries == null || entries.isEmpty())
            return;

        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), teamName);
        // Packets are built once, one per entry, then reused for each viewer: 2 viewers and 3
        // entries give 3 packets and 6 sends, each viewer receiving all 3 in entry order.
        List<Packet<?>> packets = new ArrayList<>(entries.size());
        for (String entry : entries)
            packets.add(PacketPlayOutScoreboardTeam.a(handle, entry, mode));

        for (Player player : viewers)
            for (Packet<?> packet : packets)
                send(player, packet);
    }

    private static ScoreboardTeam build(PacketTeam team) {
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), team.getName());
        // A null display name skips the setter, leaving whatever the new handle starts with.
        if (team.getDisplayName() != null)
            handle.a(component(team.getDisplayName()));
        // Prefix and suffix are always set; null or empty text becomes IChatBaseComponent.i()
        // through component().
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
        // A null color, or a ChatColor whose isColor() is false such as BOLD or RESET, maps to
        // EnumChatFormat.v; others go by constant name, so ChatColor.RED becomes
        // EnumChatFormat.valueOf("RED"), and an unmatched name throws IllegalArgumentException.
        handle.a(color == null || !color.isColor()
                ? EnumChatFormat.v
                : EnumChatFormat.valueOf(color.name()));
    }

    private static IChatBaseComponent component(String text) {
        if (text == null || text.isEmpty())
            return IChatBaseComponent.i();
        // fromStringOrNull may return null, which falls back to the same value as empty text.
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? IChatBaseComponent.i() : component;
    }

    /**
     * Null maps to constant a; otherwise the TeamVisibility name must exist in
     * EnumNameTagVisibility or valueOf throws. collision() follows the same rule.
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
        for (Player player : viewers)
            send(player, packet);
    }

    private static void send(Player player, Packet<?> packet) {
        // Non-CraftPlayer or offline viewers are skipped quietly, as is a handle whose g is null.
        if (!(player instanceof CraftPlayer) || !player.isOnline())
            return;
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        if (handle.g != null)
            handle.g.b(packet);
    }
}
