/*
 * Sends scoreboard team packets to chosen players without registering the teams on any live
 * scoreboard. Each operation builds a throwaway PlayerTeam on a fresh Scoreboard to act as the
 * packet source. The plugin's PacketTeam settings (text, color, visibility, collision, flags) are
 * converted into server types. The resulting packet goes straight to each viewer's connection. The
 * single shared INSTANCE holds no state.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.teams;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeam;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeams;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.TeamCollision;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.TeamVisibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraft.world.scores.TeamColor;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.util.CraftChatMessage;
import org.bukkit.entity.Player;

public final class PacketTeamsImpl implements PacketTeams {

    /**
     * The private constructor keeps this the only instance.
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
        // With no viewers, nothing is built or sent.
        if (viewers.isEmpty()) {
            return;
        }

        PlayerTeam handle = build(team);
        // Only the create packet attaches members, since the true flag marks it as an add.
        handle.getPlayers().addAll(team.getEntries());
        send(viewers, ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) {
            return;
        }

        // The false flag makes a modify packet that carries settings only, so membership changes
        // go through addEntries and removeEntries instead.
        send(viewers, ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String name) {
        if (viewers.isEmpty()) {
            return;
        }

        // Removal needs only the team name, so a bare team with that name is enough.
        send(viewers, ClientboundSetPlayerTeamPacket.createRemovePacket(new PlayerTeam(new Scoreboard(), name)));
    }

    @Override
    public void addEntries(Collection<? extends Player> viewers, String teamName, Collection<String> entries) {
        entries(viewers, teamName, entries, ClientboundSetPlayerTeamPacket.Action.ADD);
    }

    @Override
    public void removeEntries(Collection<? extends Player> viewers, String teamName, Collection<String> entries) {
        entries(viewers, teamName, entries, ClientboundSetPlayerTeamPacket.Action.REMOVE);
    }

    private static void entries(Collection<? extends Player> viewers, String teamName, Collection<String> entries, ClientboundSetPlayerTeamPacket.Action action) {
        // A null or empty entry list sends nothing.
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }

        PlayerTeam handle = new PlayerTeam(new Scoreboard(), teamName);
        // Packets are built once per entry and reused for every viewer. For example, 3 entries and
        // 2 viewers send 6 packets, with each viewer getting all 3.
        List<Packet<?>> packets = new ArrayList<>(entries.size());
        for (String entry : entries) {
            packets.add(ClientboundSetPlayerTeamPacket.createPlayerPacket(handle, entry, action));
        }
        for (Player viewer : viewers) {
            for (Packet<?> packet : packets) {
                send(viewer, packet);
            }
        }
    }

    private static PlayerTeam build(PacketTeam team) {
        // A new Scoreboard per call keeps the team out of every real scoreboard.
        PlayerTeam handle = new PlayerTeam(new Scoreboard(), team.getName());
        // A null display name keeps the PlayerTeam default. Prefix and suffix are always set, and
        // they become empty for null or empty text.
        if (team.getDisplayName() != null) {
            handle.setDisplayName(component(team.getDisplayName()));
        }
        handle.setPlayerPrefix(component(team.getPrefix()));
        handle.setPlayerSuffix(component(team.getSuffix()));
        color(handle, team.getColor());
        handle.setNameTagVisibility(visibility(team.getNameTagVisibility()));
        handle.setCollisionRule(collision(team.getCollisionRule()));
        handle.setAllowFriendlyFire(team.isFriendlyFire());
        handle.setSeeFriendlyInvisibles(team.isSeeFriendlyInvisibles());
        return handle;
    }

    private static void color(PlayerTeam handle, ChatColor color) {
        // Non-color formats such as BOLD clear the color, as null does. Other values are looked up
        // by constant name, and valueOf throws IllegalArgumentException if TeamColor lacks that
        // name.
        if (color == null || !color.isColor()) {
            handle.setColor(Optional.empty());
            return;
        }
        handle.setColor(Optional.of(TeamColor.valueOf(color.name())));
    }

    private static Component component(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        // Converts legacy formatted text. A null result falls back to an empty component.
        Component component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? Component.empty() : component;
    }

    private static Team.Visibility visibility(TeamVisibility visibility) {
        // Null maps to ALWAYS. Other values map by constant name, so the two enums' names must
        // line up.
        return visibility == null ? Team.Visibility.ALWAYS : Team.Visibility.valueOf(visibility.name());
    }

    private static Team.CollisionRule collision(TeamCollision collision) {
        return collision == null ? Team.CollisionRule.ALWAYS : Team.CollisionRule.valueOf(collision.name());
    }

    private static void send(Collection<? extends Player> viewers, Packet<?> packet) {
        for (Player viewer : viewers) {
            send(viewer, packet);
        }
    }

    private static void send(Player viewer, Packet<?> packet) {
        // Players that are not CraftPlayer instances, and players who are offline, are skipped
        // silently.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) {
            return;
        }
        ServerPlayer handle = ((CraftPlayer) viewer).getHandle();
        // A server player with no connection is skipped rather than dereferenced.
        if (handle.connection == null) {
            return;
        }
        handle.connection.send(packet);
    }
}
