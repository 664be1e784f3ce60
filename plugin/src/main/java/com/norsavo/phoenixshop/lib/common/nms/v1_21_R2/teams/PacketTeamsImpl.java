/*
 * Sends scoreboard-team packets straight to chosen viewers without registering teams on the server
 * scoreboard. Each public call builds a throwaway ScoreboardTeam on a fresh Scoreboard and turns
 * it into a PacketPlayOutScoreboardTeam. The private send helpers then push it to each viewer,
 * skipping any viewer that is not an online CraftPlayer. build copies a PacketTeam's display
 * fields into the handle, and the small mapping helpers supply fallbacks for null values. The
 * class keeps no state between calls, so the single INSTANCE can serve any caller.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.teams;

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
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftChatMessage;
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
        // An empty viewer collection returns before any team object is built, so no work is done
        // when no one would receive the packet.
        if (viewers.isEmpty()) {
            return;
        }

        ScoreboardTeam handle = build(team);
        // Only create copies team.getEntries() into the handle's g() collection before the packet
        // is built. Update passes false instead of true and adds no entries, so membership changes
        // go through addEntries and removeEntries.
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

        // Removal needs only the team name, so a bare team with default settings is enough to
        // build the packet.
        send(viewers, PacketPlayOutScoreboardTeam.a(new ScoreboardTeam(new Scoreboard(), name)));
    }

    @Override
    public void addEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {
        // addEntries and removeEntries differ only in the action constant they pass to entries.
        entries(viewers, name, entries, PacketPlayOutScoreboardTeam.a.a);
    }

    @Override
    public void removeEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {
        entries(viewers, name, entries, PacketPlayOutScoreboardTeam.a.b);
    }

    private static void entries(Collection<? extends Player> viewers, String name, Collection<String> entries,
                                PacketPlayOutScoreboardTeam.a action) {
        // A null or empty entry collection sends nothing, just like an empty viewer collection.
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }

        ScoreboardTeam handle = new ScoreboardTeam(new Scoreboard(), name);
        // One packet is built per entry and reused for every viewer. With 2 viewers and 3 entries,
        // 3 packets are built and 6 sends are made, each viewer getting them in entry order.
        // Duplicate entries produce duplicate packets.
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
        // A null display name leaves the handle's default untouched. Prefix and suffix are always
        // set, and a null or empty value becomes the IChatBaseComponent.i() value.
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
        // Only a ChatColor whose isColor() is true is mapped, by constant name. Null or a format
        // code such as BOLD or RESET falls back to EnumChatFormat.v.
        handle.a(color != null && color.isColor()
                ? EnumChatFormat.valueOf(color.name())
                : EnumChatFormat.v);
    }

    private static IChatBaseComponent component(String text) {
        if (text == null || text.isEmpty()) {
            return IChatBaseComponent.i();
        }

        // Text that CraftChatMessage cannot turn into a component also falls back to
        // IChatBaseComponent.i().
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? IChatBaseComponent.i() : component;
    }

    private static ScoreboardTeamBase.EnumNameTagVisibility visibility(TeamVisibility visibility) {
        // Mapping is by constant name, so each TeamVisibility name must exist in
        // EnumNameTagVisibility or valueOf throws IllegalArgumentException; null uses constant a.
        // collision follows the same rule for TeamCollision.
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
        // Viewers that are not CraftPlayer instances or are offline are skipped silently. A packet
        // is handed on only when the player handle's c field is non-null.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) {
            return;
        }
        EntityPlayer handle = ((CraftPlayer) viewer).getHandle();
        if (handle.c != null) {
            handle.c.b(packet);
        }
    }
}
