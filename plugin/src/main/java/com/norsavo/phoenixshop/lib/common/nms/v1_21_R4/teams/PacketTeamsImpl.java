/*
 * Sends scoreboard-team packets to chosen players without registering teams on any real server
 * scoreboard. Each call builds a throwaway ScoreboardTeam on a new Scoreboard, turns it into a
 * team packet and delivers it to each viewer. create, update and remove send whole-team packets
 * from a PacketTeam or a name, while addEntries and removeEntries send one packet per entry. The
 * shared instance holds no state, so the caller must track which teams each viewer has been sent.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.teams;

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

public final class PacketTeamsImpl implements PacketTeams {

    /**
     * Single shared instance with no fields, so sharing it carries no state between calls.
     */
    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {}

    @Override
    public boolean isSupported() {
        // This implementation always reports support; callers need no fallback.
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        // No viewers means nothing is built or sent.
        if(viewers.isEmpty())
            return;

        ScoreboardTeam handle = build(team);
        // Entries are added to handle.g() only here, so the update below builds its packet from a
        // team with no entries added.
        handle.g().addAll(team.getEntries());
        send(viewers, PacketPlayOutScoreboardTeam.a(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if(viewers.isEmpty())
            return;

        // The team is rebuilt afresh from the PacketTeam, and false is passed where create passes
        // true.
        send(viewers, PacketPlayOutScoreboardTeam.a(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String name) {
        if(viewers.isEmpty())
            return;

        // Removal reads none of the PacketTeam settings; a new team carrying only the name is
        // enough to build the packet.
        send(viewers, PacketPlayOutScoreboardTeam.a(new ScoreboardTeam(new Scoreboard(), name)));
    }

    @Override
    public void addEntries(Collection<? extends Player> viewers, String teamName, Collection<String> entries) {
        // Adding and removing share entries() and differ only in the mode constant: a.a here, a.b
        // for removal.
        entries(viewers, teamName, entries, PacketPlayOutScoreboardTeam.a.a);
    }

    @Override
    public void removeEntries(Collection<? extends Player> viewers, String teamName, Collection<String> entries) {
        entries(viewers, teamName, entries, PacketPlayOutScoreboardTeam.a.b);
    }

    private static void entries(Collection<? extends Player> viewers, String teamName, Collection<String> entries, PacketPlayOutScoreboardTeam.a mode) {
        // Null or empty entries send nothing, as do empty viewers.
        if(viewers.isEmpty() || entries == null || entries.isEmpty())
            return;

        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), teamName);
        // Packets are built once per entry and reused for every viewer. For example, 3 entries and
        // 4 viewers build 3 packets and make 12 sends.
        List<Packet<?>> packets = new ArrayList<>(entries.size());
        for(String entry : entries)
            packets.add(PacketPlayOutScoreboardTeam.a(handle, entry, mode));

        // Each viewer receives all entry packets before the next viewer gets any.
        for(Player viewer : viewers)
            for(Packet<?> packet : packets)
                send(viewer, packet);
    }

    private static ScoreboardTeam build(PacketTeam pt) {
        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), pt.getName());
        // A null display name leaves whatever the new ScoreboardTeam starts with. Prefix and
        // suffix are always set, falling back to IChatBaseComponent.i().
        if(pt.getDisplayName() != null)
            handle.a(component(pt.getDisplayName()));
        handle.b(component(pt.getPrefix()));
        handle.c(component(pt.getSuffix()));
        color(handle, pt.getColor());
        handle.a(visibility(pt.getNameTagVisibility()));
        handle.a(collision(pt.getCollisionRule()));
        handle.a(pt.isFriendlyFire());
        handle.b(pt.isSeeFriendlyInvisibles());
        return handle;
    }

    private static void color(ScoreboardTeam handle, ChatColor color) {
        // Null, or a ChatColor for which isColor is false, maps to EnumChatFormat.v. Otherwise the
        // name is looked up, so ChatColor.RED becomes EnumChatFormat.valueOf("RED").
        handle.a(color == null || !color.isColor() ? EnumChatFormat.v : EnumChatFormat.valueOf(color.name()));
    }

    private static IChatBaseComponent component(String text) {
        // Null or empty text, and text that CraftChatMessage turns into null, all yield
        // IChatBaseComponent.i(), so this never returns null.
        if(text == null || text.isEmpty())
            return IChatBaseComponent.i();
        IChatBaseComponent c = CraftChatMessage.fromStringOrNull(text);
        return c == null ? IChatBaseComponent.i() : c;
    }

    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility v) {
        // Null maps to constant a. Otherwise the TeamVisibility name must match an
        // EnumNameTagVisibility name, or valueOf throws IllegalArgumentException.
        return v == null ? ScoreboardTeamBase.EnumNameTagVisibility.a : ScoreboardTeamBase.EnumNameTagVisibility.valueOf(v.name());
    }

    private static ScoreboardTeamBase.EnumTeamPush collision(TeamCollision c) {
        // Same rule as visibility: null gives constant a, and any other name must match an
        // EnumTeamPush constant.
        return c == null ? ScoreboardTeamBase.EnumTeamPush.a : ScoreboardTeamBase.EnumTeamPush.valueOf(c.name());
    }

    private static void send(Collection<? extends Player> viewers, Packet<?> packet) {
        for(Player p : viewers)
            send(p, packet);
    }

    private static void send(Player player, Packet<?> packet) {
        // Non-CraftPlayer or offline viewers are skipped silently, so one logged-out viewer does
        // not stop delivery to the rest.
        if(!(player instanceof CraftPlayer) || !player.isOnline())
            return;
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        // A null f is skipped too, so a handle without that field set receives nothing rather than
        // throwing.
        if(handle.f != null)
            handle.f.b(packet);
    }
}
