/*
 * Sends scoreboard-team packets to a chosen set of players, so those viewers see team names,
 * prefixes, colours and members that exist only on their clients. Each call builds a throwaway
 * PlayerTeam on a new Scoreboard, fills it from a PacketTeam or just a name, and turns it into one
 * or more ClientboundSetPlayerTeamPacket values. The shared send helpers then deliver each packet
 * to every viewer. The class keeps no state between calls, and it is used through the single
 * INSTANCE.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.teams;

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
     * The private constructor below makes this the only instance.
     */
    public static final PacketTeamsImpl INSTANCE = new PacketTeamsImpl();

    private PacketTeamsImpl() {
    }

    @Override
    public boolean isSupported() {
        // This implementation reports support unconditionally.
        return true;
    }

    @Override
    public void create(Collection<? extends Player> viewers, PacketTeam team) {
        // With no viewers it returns before building anything.
        if (viewers.isEmpty()) {
            return;
        }
        PlayerTeam handle = build(team);
        // Copying the entries into the handle and passing true makes an add packet that carries
        // the full member list; update passes false, a modify packet that carries only the team's
        // settings.
        handle.getPlayers().addAll(team.getEntries());
        send(viewers, ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(handle, true));
    }

    @Override
    public void update(Collection<? extends Player> viewers, PacketTeam team) {
        if (viewers.isEmpty()) {
            return;
        }
        send(viewers, ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(build(team), false));
    }

    @Override
    public void remove(Collection<? extends Player> viewers, String name) {
        if (viewers.isEmpty()) {
            return;
        }
        // A removal packet needs only the team name, so a bare team on a new scoreboard is enough.
        send(viewers, ClientboundSetPlayerTeamPacket.createRemovePacket(new PlayerTeam(new Scoreboard(), name)));
    }

    @Override
    public void addEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {
        entries(viewers, name, entries, ClientboundSetPlayerTeamPacket.Action.ADD);
    }

    @Override
    public void removeEntries(Collection<? extends Player> viewers, String name, Collection<String> entries) {
        entries(viewers, name, entries, ClientboundSetPlayerTeamPacket.Action.REMOVE);
    }

    private static void entries(Collection<? extends Player> viewers, String name, Collection<String> entries,
                                ClientboundSetPlayerTeamPacket.Action action) {
        // A null or empty entry list sends nothing.
        if (viewers.isEmpty() || entries == null || entries.isEmpty()) {
            return;
        }
        PlayerTeam handle = new PlayerTeam(new Scoreboard(), name);
        // Each packet is built once and reused for every viewer, so 3 entries and 2 viewers means
        // 3 packets and 6 sends.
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
        // A new Scoreboard for each build means this handle is never placed on any live
        // scoreboard.
        PlayerTeam handle = new PlayerTeam(new Scoreboard(), team.getName());
        // The display name is set only when one is given; a null prefix or suffix becomes an empty
        // component.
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
        // ChatColor formats such as BOLD are not colours, so they, like null, clear the team
        // colour.
        if (color == null || !color.isColor()) {
            handle.setColor(Optional.empty());
            return;
        }
        // Colours are mapped to TeamColor by constant name.
        handle.setColor(Optional.of(TeamColor.valueOf(color.name())));
    }

    private static Component component(String text) {
        // Null, empty or unparsable text all become an empty component.
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        Component component = CraftChatMessage.fromStringOrNull(text);
        return component == null ? Component.empty() : component;
    }

    private static Team.Visibility visibility(TeamVisibility visibility) {
        // Null means ALWAYS; any other value is mapped by constant name.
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
        // Only online CraftPlayer viewers can be reached through a server handle.
        if (!(viewer instanceof CraftPlayer) || !viewer.isOnline()) {
            return;
        }
        ServerPlayer handle = ((CraftPlayer) viewer).getHandle();
        // The handle's connection can be null, so the packet is sent only when one exists.
        if (handle.connection != null) {
            handle.connection.send(packet);
        }
    }
}
